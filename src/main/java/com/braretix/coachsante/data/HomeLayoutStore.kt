package com.braretix.coachsante.data

import com.braretix.coachsante.data.db.AppDatabase
import com.braretix.coachsante.data.db.KvEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Store de l'ordre + visibilité des tuiles de la Home. Persiste un « layout »
 * (liste ordonnée id:visible) dans la table KV Room, clé [KEY].
 *
 * **Evolutif** : les tuiles présentes dans [all] mais absentes du layout sauvé
 * sont ajoutées en fin, visibles. Les ids sauvés inconnus sont ignorés.
 */
class HomeLayoutStore(private val db: AppDatabase) {

    companion object {
        const val KEY = "home_layout"

        /** Décode le layout sauvé contre la liste officielle [all] : ordre sauvé (ids inconnus
         *  filtrés) + tuiles nouvelles ajoutées en fin, visibles. Pur → testable. */
        fun decode(raw: String?, all: List<String>): List<Pair<String, Boolean>> {
            // Null raw yields every tile in all order, visible.
            val saved = raw?.split(',')
                ?.mapNotNull { part ->
                    val f = part.split(':')
                    // Only "1" means visible; a part without exactly one ':' is dropped.
                    if (f.size != 2) null else f[0].takeIf { it in all }?.let { it to (f[1] == "1") }
                }
                ?: emptyList()
            // New tiles keep their order from all and are visible, e.g. saved "b:0,x:1" with all
            // [a,b] gives [(b,false),(a,true)].
            return saved + all.filter { id -> saved.none { it.first == id } }.map { it to true }
        }
    }

    /** Flux de l'ordre + visibilité, décodé contre la liste officielle [all]. */
    fun observe(all: List<String>): Flow<List<Pair<String, Boolean>>> =
        db.kv().observe(KEY).map { decode(it, all) }

    suspend fun save(layout: List<Pair<String, Boolean>>) {
        // Ids must not contain ',' or ':', or decode splits them wrongly.
        db.kv().put(KvEntity(KEY, layout.joinToString(",") { it.first + ":" + if (it.second) 1 else 0 }))
    }
}
