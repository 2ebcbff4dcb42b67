package com.braretix.coachsante.ai

import com.braretix.coachsante.data.db.AppDatabase
import com.braretix.coachsante.data.db.KvEntity

/**
 * La réflexion approfondie (modèle [ClaudeModel.OPUS]) est bornée à [LIMIT]
 * utilisations par fenêtre glissante de [WINDOW_MS] (7 jours). Les utilisations
 * sont horodatées et stockées sous [KEY] ; [nextFree] donne le moment où le
 * quota redevient disponible.
 */
object ReflexionQuota {
    const val LIMIT = 5
    private const val WINDOW_MS = 7L * 24 * 60 * 60 * 1000
    private const val KEY = "reflexion.uses"

    private fun parse(s: String?): List<Long> =
        s?.split(',')?.mapNotNull { it.trim().toLongOrNull() } ?: emptyList()

    /** Utilisations encore disponibles dans la fenêtre (jamais négatif). */
    suspend fun remaining(db: AppDatabase): Int = remaining(uses(db))

    /** Pure : utilisations encore disponibles dans la fenêtre glissante. */
    fun remaining(uses: List<Long>, now: Long = System.currentTimeMillis()): Int {
        val recent = uses.count { now - it < WINDOW_MS }
        return (LIMIT - recent).coerceAtLeast(0)
    }

    /** Date à laquelle le quota de la réflexion redevient disponible, ou null
     *  si [remaining] est encore > 0. Pure. */
    fun nextFree(uses: List<Long>, now: Long = System.currentTimeMillis()): Long? {
        if (remaining(uses, now) > 0) return null
        // L'utilisation la plus ancienne encore dans la fenêtre est la première
        // à en sortir : c'est elle qu'il faut attendre.
        return uses.filter { now - it < WINDOW_MS }.minOrNull()?.plus(WINDOW_MS)
    }

    /** Historique stocké des utilisations (horodatages ms). */
    suspend fun uses(db: AppDatabase): List<Long> = parse(db.kv().get(KEY))

    /** Enregistre une utilisation, en ne gardant que la fenêtre (taille bornée). */
    suspend fun record(db: AppDatabase, now: Long = System.currentTimeMillis()) {
        val kept = uses(db).filter { now - it < WINDOW_MS } + now
        db.kv().put(KvEntity(KEY, kept.joinToString(",")))
    }

    /**
     * Pure : décide du (modèle, mode) effectifs. La réflexion approfondie (Opus)
     * n'est accordée que s'il reste du quota ; sinon on passe au chat adaptatif
     * avec le modèle par défaut. Les autres modes gardent le modèle par défaut.
     */
    fun resolve(mode: ChatMode, remaining: Int): Pair<ClaudeModel, ChatMode> =
        when {
            mode == ChatMode.REFLEXION && remaining > 0 -> ClaudeModel.OPUS to ChatMode.REFLEXION
            // Quota épuisé : repli sur le mode adaptatif.
            mode == ChatMode.REFLEXION -> ModelUsage.CHAT.default to ChatMode.ADAPTIVE
            else -> ModelUsage.CHAT.default to mode
        }
}
