/*
 * Formats counts, dates and byte sizes as French-locale text for the import screens; null dates
 * become a dash.
 */
package com.braretix.coachsante.importer.ui

import java.text.NumberFormat
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Formatage des nombres et dates pour les écrans. */
object Fmt {
    private val fr = Locale.FRANCE
    private val dateTimeFmt = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm", fr)
    private val dateFmt = DateTimeFormatter.ofPattern("dd/MM/yyyy", fr)
    private val numbers = NumberFormat.getIntegerInstance(fr)

    fun n(v: Long): String = numbers.format(v)

    fun date(d: LocalDate?): String = d?.format(dateFmt) ?: "—"

    /**
     * Instants are shown in the device's default time zone, so the day can differ from the UTC
     * date.
     */
    fun date(i: Instant?): String = i?.atZone(ZoneId.systemDefault())?.format(dateFmt) ?: "—"

    fun dateTime(d: OffsetDateTime?): String =
        d?.atZoneSameInstant(ZoneId.systemDefault())?.format(dateTimeFmt) ?: "—"

    /**
     * Binary thresholds: 1_073_741_824 bytes gives "1,00 Go", 1_048_576 gives "1,0 Mo"; smaller
     * sizes use integer division, so 1023 bytes shows "0 Ko".
     */
    fun bytes(b: Long): String = when {
        b < 0 -> "?"
        b >= 1_073_741_824L -> String.format(fr, "%.2f Go", b / 1_073_741_824.0)
        b >= 1_048_576L -> String.format(fr, "%.1f Mo", b / 1_048_576.0)
        else -> String.format(fr, "%d Ko", b / 1024)
    }
}
