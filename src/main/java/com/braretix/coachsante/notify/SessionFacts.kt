package com.braretix.coachsante.notify

/**
 * Rappel de séance prévue absente. deadline = fin du créneau utile du jour.
 */
data class SessionFacts(
    val names: String,        // "Footing", "Footing + Gainage"
    val last: Boolean,        // dernier rappel du jour
    val minutesLeft: Int,     // minutes restantes avant la deadline
    val deadline: String = SessionReminder.DEADLINE_LABEL
)
