package com.braretix.coachsante.ui

import com.braretix.coachsante.scoring.AppClock
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs

/** Formatage français (espaces comme séparateur de milliers, virgules décimales, unités). */
object F {
    /**
     * The grouping separator is forced to a plain space, so 1098 gives "1 098".
     */
    private val symbols = DecimalFormatSymbols(Locale.FRENCH).apply { groupingSeparator = ' ' }
    private val wholeFormat = DecimalFormat("#,##0", symbols)
    private val oneDecimalFormat = DecimalFormat("#,##0.0", symbols)

    /** "1 098" — entier, avec séparateur de milliers. */
    fun n0(v: Number): String = wholeFormat.format(v.toDouble())

    /** "840,3" — un chiffre après la virgule. */
    fun n1(v: Number): String = oneDecimalFormat.format(v.toDouble())

    /** "+4,2" / "−3,0" — avec signe. */
    fun signed1(v: Double): String {
        // The minus is U+2212, not a hyphen. -0.0 passes `>= 0` and gives "+0,0", while -0.04
        // gives "−0,0".
        val sign = if (v >= 0) "+" else "−"
        return sign + oneDecimalFormat.format(abs(v))
    }

    // HH:mm : dans le fuseau paramètre s'il est fourni, sinon via AppClock.
    private val timeFormat = DateTimeFormatter.ofPattern("HH:mm", Locale.FRENCH)

    /** "HH:mm" (24 h) d'un instant — selon le fuseau paramètre, sinon heure locale d'AppClock. */
    fun time(ms: Long, zone: ZoneId? = null): String =
        if (zone != null) timeFormat.format(Instant.ofEpochMilli(ms).atZone(zone))
        else timeFormat.format(AppClock.clock.localDateTime(ms))

    /** "8 h 52" / "42 min" / "−10 min" — durée formatée en heures/minutes. */
    fun hm(minutes: Int): String {
        // Sign is set apart, then added back. 125 gives "2 h 05" and -10 gives "−10 min". Minutes
        // are zero-padded only after hours.
        val m = abs(minutes)
        val body = if (m >= 60) "${m / 60} h ${String.format("%02d", m % 60)}" else "$m min"
        return if (minutes < 0) "−$body" else body
    }

    /** "23:10" — heure (24 h) depuis des minutes depuis minuit. */
    fun clock(minutes: Int): String = String.format("%02d:%02d", minutes / 60, minutes % 60)

    /**
     * Minutes écoulées depuis minuit d'un instant. null → heure du jour d'AppClock ;
     * fuseau paramètre → heure de cet instant dans ce fuseau.
     */
    fun minuteOfDay(ms: Long, zone: ZoneId? = null): Int =
        if (zone != null) Instant.ofEpochMilli(ms).atZone(zone).toLocalTime().let { it.hour * 60 + it.minute }
        else AppClock.clock.minuteOfDay(ms)
}
