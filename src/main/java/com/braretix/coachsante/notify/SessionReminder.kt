package com.braretix.coachsante.notify

import com.braretix.coachsante.scoring.ReadinessLevel
import com.braretix.coachsante.scoring.StatusKind

/**
 * Rappel de séance prévue non faite en fin de journée.
 * Premier rappel dès 17:30, dernier à partir de 19:30 si 90 min se sont écoulées depuis le
 * précédent ; rien à partir de 20:30, ni si une séance est notée ou en cours, ni si le statut
 * ou la récupération l'interdisent.
 */
object SessionReminder {

    /**
     * These values are minutes since midnight: 17:30 = 1050, 19:30 = 1170, 20:30 = 1230.
     */
    const val FIRST_MIN = 17 * 60 + 30   // 17:30 : premier rappel
    const val LAST_MIN = 19 * 60 + 30    // 19:30 : dernier rappel possible
    const val DEADLINE_MIN = 20 * 60 + 30 // 20:30 : fin du créneau utile
    const val MIN_GAP_MIN = 90           // marge entre les deux alarmes
    /**
     * This must name the same time as DEADLINE_MIN. SessionFacts uses it as its default deadline
     * text.
     */
    const val DEADLINE_LABEL = "20:30"

    enum class Kind { FIRST, LAST }

    /**
     * Alarme due maintenant ? sent = nombre de rappels déjà partis, lastSentMin = instant du dernier.
     */
    fun due(
        nowMin: Int,
        plannedCount: Int,
        doneToday: Boolean,
        inSession: Boolean,
        status: StatusKind,
        level: ReadinessLevel,
        sent: Int,
        lastSentMin: Int?
    ): Kind? {
        // Any one of these blocks both reminders, whatever sent is.
        if (plannedCount == 0 || doneToday || inSession) return null
        if (status == StatusKind.SICK || status == StatusKind.PAUSED) return null
        if (level == ReadinessLevel.INAPT) return null
        // The window is half-open: 1050 ≤ nowMin < 1230.
        if (nowMin < FIRST_MIN || nowMin >= DEADLINE_MIN) return null
        return when {
            sent == 0 -> Kind.FIRST
            // If the first reminder went out at 17:30, the last goes at 19:30. If it went at 18:45
            // (1125), the last goes at 20:15. A first sent after 19:00 leaves no time for a
            // second. A null lastSentMin, or sent ≥ 2, gives null.
            sent == 1 && nowMin >= LAST_MIN && lastSentMin != null && nowMin - lastSentMin >= MIN_GAP_MIN -> Kind.LAST
            else -> null
        }
    }
}
