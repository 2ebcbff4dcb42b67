package com.braretix.coachsante.ui.screens

import com.braretix.coachsante.data.db.JournalDefEntity
import com.braretix.coachsante.data.db.JournalEntryEntity
import com.braretix.coachsante.journal.JournalRules
import java.time.LocalDate
import kotlin.ranges.IntRange

/**
 * Rappel de la fiche « nuit » (carnet) au réveil, tant que quelque chose
 * reste à remplir.
 */
object WakeJournalAuto {
    /** Indice (KV) du jour déjà rappelé : un rappel par jour. */
    const val SHOWN_KEY = "journal.wake_prompt_shown"
    /** Fenêtre d'éveil plausible (heures) où le rappel a du sens. */
    val HOURS = 4..13

    /**
     * Nombre d'entrées « nuit » visibles encore vides pour la nuit
     * [yesterday]. Une entrée vaut sa valeur saisie (≠ 0), -1 si elle
     * est marquée « jamais », sinon 0 (vide).
     */
    fun pending(
        defs: List<JournalDefEntity>,
        entries: List<JournalEntryEntity>,
        never: Set<String>,
        yesterday: LocalDate,
        relationship: String?,
    ): Int {
        fun valueOf(id: String): Int {
            // Dates are matched as LocalDate.toString() text (yyyy-MM-dd), so stored entry dates
            // must use that form.
            val v = entries.firstOrNull { it.date == yesterday.toString() && it.defId == id }?.value
            // A stored 0 counts as empty, and entries marked "never" give -1, so neither is
            // counted as pending.
            return if (v != null && v != 0) v else if (id in never) -1 else 0
        }
        // The same valueOf drives the visibility rules, so entries hidden by other answers are
        // never counted.
        return defs.filter { it.section == "NIGHT" && !it.hidden }
            .filter { JournalRules.visible(it.id, ::valueOf, relationship) }
            .count { valueOf(it.id) == 0 }
    }

    /** Sonner ? Fenêtre d'éveil + nuit présente + reste à remplir + 1ère fois du jour. */
    fun due(hour: Int, pending: Int, shownDay: String?, today: LocalDate, hasNight: Boolean): Boolean =
        hour in HOURS && pending > 0 && shownDay != today.toString() && hasNight
}
