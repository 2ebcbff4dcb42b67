package com.braretix.coachsante.ui.screens

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

internal object Fmt2 {
    /**
     * Libellé de jour : la veille devient « Hier · d MMMM », les autres jours suivent [kickerFmt].
     */
    fun dayKicker(date: LocalDate, today: LocalDate): String =
        if (date == today.minusDays(1)) {
            "Hier \u00b7 " + date.format(DateTimeFormatter.ofPattern("d MMMM", Locale.FRENCH))
        } else {
            kickerFmt.format(date)
        }
}
