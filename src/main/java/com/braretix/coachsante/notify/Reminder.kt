package com.braretix.coachsante.notify

import java.time.LocalDate

import kotlinx.serialization.Serializable

/**
 * Un rappel défini par l'utilisateur.
 * [days] : jours de la semaine 1=lun … 7=dim ([1..7] = tous les jours).
 * [minute] : minutes depuis minuit. [date] != null = rappel ponctuel (YYYY-MM-DD).
 */
@Serializable
data class Reminder(
    val id: String,
    val title: String,
    val message: String = "",
    val days: Set<Int> = (1..7).toSet(),
    val minute: Int,
    val date: String? = null,
    val enabled: Boolean = true,
    val createdAt: Long = 0,
) {
    val once: Boolean get() = date != null

    /** Libellé lisible, ex. « Tous les jours à 7:00 ». */
    fun schedule(): String {
        // Example: 425 gives "7:05". Hours are not wrapped, so values past 1439 print 24 or more.
        val hh = minute / 60
        val mm = minute % 60
        val hm = "%d:%02d".format(hh, mm)
        date?.let {
            val d = runCatching { LocalDate.parse(it) }.getOrNull()
            // An unparseable date still yields a label, just without the day, e.g. "À 7:00".
            return d?.let { d -> "Le %02d/%02d à %s".format(d.dayOfMonth, d.monthValue, hm) }
                ?: "À $hm"
        }
        // Each day must lie in 1..7, or the index lookup below throws.
        val joursNoms = listOf("lun", "mar", "mer", "jeu", "ven", "sam", "dim")
        return when {
            days.size == 7 -> "Tous les jours à $hm"
            days == setOf(1, 2, 3, 4, 5) -> "En semaine à $hm"
            days == setOf(6, 7) -> "Le week-end à $hm"
            else -> days.sorted().joinToString(", ") { joursNoms[it - 1] }
                .replaceFirstChar { it.uppercase() } + " à $hm"
        }
    }
}
