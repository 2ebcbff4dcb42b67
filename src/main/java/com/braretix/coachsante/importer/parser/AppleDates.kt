package com.braretix.coachsante.importer.parser

import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.Locale

/**
 * Parses Apple Health's date strings: `yyyy-MM-dd HH:mm:ss Z`. The recorded
 * offset is kept as-is rather than normalized.
 */
object AppleDates {

    /**
     * Locale.ROOT keeps parsing independent of the device locale. Z expects offsets like +0100.
     */
    private val FORMAT =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss Z", Locale.ROOT)

    fun parse(text: String?): OffsetDateTime? {
        if (text.isNullOrBlank()) return null
        return try {
            // Trimmed so surrounding whitespace still parses.
            OffsetDateTime.parse(text.trim(), FORMAT)
        } catch (_: DateTimeParseException) {
            // Malformed input returns null instead of throwing, as blank input does.
            null
        }
    }
}
