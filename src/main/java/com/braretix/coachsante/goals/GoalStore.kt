/*
 * Keeps the user's goals as one JSON list under a single key in the app's key-value table, capped
 * at MAX entries. Reads decode the whole list and every change rewrites it in full. decode turns
 * missing or unparseable text into an empty list, while the mutators read through stored(), which
 * stops them when the text cannot be parsed.
 */
package com.braretix.coachsante.goals

import com.braretix.coachsante.data.db.AppDatabase
import com.braretix.coachsante.data.db.KvEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class GoalStore(private val db: AppDatabase) {
    /**
     * Extra fields in stored JSON are ignored when decoding, and default values are still written
     * out.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val ser = ListSerializer(Goal.serializer())

    internal fun decode(s: String?): List<Goal> =
        s?.let { runCatching { json.decodeFromString(ser, it) }.getOrNull() } ?: emptyList()

    fun observe(): Flow<List<Goal>> = db.kv().observe(KEY).map { decode(it) }

    suspend fun all(): List<Goal> = decode(db.kv().get(KEY))

    /**
     * No row gives an empty list, but unparseable text gives null.
     */
    private suspend fun stored(): List<Goal>? {
        val s = db.kv().get(KEY) ?: return emptyList()
        return runCatching { json.decodeFromString(ser, s) }.getOrNull()
    }

    private suspend fun write(l: List<Goal>) {
        db.kv().put(KvEntity(KEY, json.encodeToString(ser, l)))
    }

    /** Ajoute un objectif si < MAX. Retourne false si la limite est atteinte. */
    suspend fun add(kind: GoalKind, target: Int, custom: CustomGoal? = null, why: String = ""): Boolean {
        // A null from stored() makes add return false, just as a full list does.
        val cur = stored() ?: return false
        if (cur.size >= MAX) return false
        write(cur + Goal("goal_" + System.currentTimeMillis(), kind, target, System.currentTimeMillis(), custom, why))
        return true
    }

    /** Remplace un objectif existant par un nouvel objectif. Retourne false si l'id est introuvable. */
    suspend fun replace(id: String, kind: GoalKind, target: Int, custom: CustomGoal? = null, why: String = ""): Boolean {
        val cur = stored() ?: return false
        if (cur.none { it.id == id }) return false
        write(cur.map {
            // The replacement gets a fresh id and creation time, so the old id no longer exists
            // afterwards.
            if (it.id == id) Goal("goal_" + System.currentTimeMillis(), kind, target, System.currentTimeMillis(), custom, why)
            else it
        })
        return true
    }

    suspend fun update(g: Goal) {
        val cur = stored() ?: return
        // An unknown id leaves the list unchanged but still rewrites it.
        write(cur.map { if (it.id == g.id) g else it })
    }

    suspend fun delete(id: String) {
        val cur = stored() ?: return
        write(cur.filterNot { it.id == id })
    }

    companion object {
        const val KEY = "goals_v1"
        const val MAX = 3
    }
}
