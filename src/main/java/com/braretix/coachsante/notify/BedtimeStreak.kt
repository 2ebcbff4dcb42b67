package com.braretix.coachsante.notify

import kotlin.math.min

/** Régularité du coucher : N soirs consécutifs à l'heure conseillée. */
object BedtimeStreak {
    /** Tolérance autour de l'heure conseillée (minutes). */
    const val TOLERANCE_MIN = 30

    /** Jalons célébrés (longueurs de série). */
    val MILESTONES = listOf(5, 10, 21, 30)

    /** Le coucher est-il « à l'heure » ? (écart circulaire ≤ tolérance) */
    fun onTime(actualMin: Int, advisedMin: Int): Boolean {
        // Kotlin's % keeps the sign of the dividend, so adding 1440 brings negative differences
        // into 0..1439.
        val diff = ((actualMin - advisedMin) % 1440 + 1440) % 1440
        // The gap wraps round midnight: actual 1430 and advised 10 give diff 1420, so d = 20,
        // which is on time.
        val d = min(diff, 1440 - diff)
        return d <= TOLERANCE_MIN
    }

    /** Longueur de la série de soirs à l'heure qui finit à la dernière nuit.
     *  `nights` = réussite par soir, dernier soir en tête. */
    fun length(nights: List<Boolean>): Int = nights.takeWhile { it }.size

    /** Jalon à célébrer ce soir (si tout juste atteint) : plus grand jalon
     *  franchi il y a au plus une nuit et jamais célébré. */
    fun milestone(length: Int, alreadySent: Set<Int>): Int? =
        MILESTONES.filter { it <= length && length - it <= 1 && it !in alreadySent }
            .maxOrNull()
}
