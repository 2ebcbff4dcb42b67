package com.braretix.coachsante.ui.screens

import com.braretix.coachsante.data.db.KvDao
import com.braretix.coachsante.data.db.KvEntity
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Confirmation de l'état de la montre (cœur, sommeil, pas), gardée
 * dans le KV au format « at;heart;sleep;steps ».
 */
object WatchCheck {
    private const val KEY = "watch.confirmed"

    /**
     * Null means unconfirmed; a worrying gap then keeps the card shown.
     */
    val confirmed = MutableStateFlow<Confirmed?>(null)

    suspend fun load(kv: KvDao) {
        confirmed.value = decode(kv.get(KEY))
    }

    suspend fun confirm(kv: KvDao, gap: MissingData.Gap) {
        // Each flag records a source seen working at confirmation: heart and steps when absent
        // from the gap, sleep when nights exist.
        val c = Confirmed(System.currentTimeMillis(), !gap.heart, gap.nights > 0, !gap.steps)
        confirmed.value = c
        kv.put(KvEntity(KEY, "${c.at};${c.heart};${c.sleep};${c.steps}"))
    }

    suspend fun reset(kv: KvDao) {
        confirmed.value = null
        // An empty value splits into one piece, so a later load decodes it to null.
        kv.put(KvEntity(KEY, ""))
    }

    /** Relit « at;heart;sleep;steps » ; tout autre contenu ne donne rien. */
    private fun decode(s: String?): Confirmed? =
        s?.split(';')
            ?.takeIf { it.size == 4 }
            ?.let { p ->
                p[0].toLongOrNull()?.let { at ->
                    Confirmed(at, p[1] == "true", p[2] == "true", p[3] == "true")
                }
            }

    /** La fiche « la montre » reste montrée ? */
    fun showCard(gap: MissingData.Gap, c: Confirmed?): Boolean =
        gap.worrying && (c == null || c.heart && gap.heart || c.sleep && gap.nights == 0 || c.steps && gap.steps)

    /** Section « Sommeil » masquée ? */
    fun hideSleep(gap: MissingData.Gap, c: Confirmed?): Boolean = c != null && gap.nights == 0

    /** Section « Corps en action » masquée ? */
    fun hideEffort(gap: MissingData.Gap, c: Confirmed?): Boolean = c != null && gap.heart && gap.steps

    data class Confirmed(
        val at: Long,
        val heart: Boolean,
        val sleep: Boolean,
        val steps: Boolean,
    )
}
