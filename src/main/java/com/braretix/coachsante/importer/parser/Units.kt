package com.braretix.coachsante.importer.parser

/**
 * Unit normalizers bringing HealthKit units to the app's canonical units.
 * Units come raw from the export's attributes, never canonicalised — we trim them here.
 * Unknown or missing units yield null.
 */
object Units {

    /** Body mass → kg. */
    fun toKilograms(value: Double, unit: String?): Double? = when (unit?.trim()) {
        "kg" -> value
        "lb" -> value * 0.45359237
        "g" -> value / 1000.0
        "st" -> value * 6.35029318
        "oz" -> value * 0.0283495231250
        else -> null
    }

    /** Length → meters. */
    fun toMeters(value: Double, unit: String?): Double? = when (unit?.trim()) {
        "m" -> value
        "cm" -> value / 100.0
        "mm" -> value / 1000.0
        "km" -> value * 1000.0
        "in" -> value * 0.0254
        "ft" -> value * 0.3048
        "yd" -> value * 0.9144
        "mi" -> value * 1609.344
        else -> null
    }

    /** Energy → kilocalories. */
    fun toKilocalories(value: Double, unit: String?): Double? = when (unit?.trim()) {
        "kcal", "Cal" -> value
        "cal" -> value / 1000.0
        "kJ" -> value / 4.184
        "J" -> value / 4184.0
        else -> null
    }

    /** Temperature → degrees Celsius. */
    fun toCelsius(value: Double, unit: String?): Double? = when (unit?.trim()) {
        "degC" -> value
        "degF" -> (value - 32.0) * 5.0 / 9.0
        "K" -> value - 273.15
        else -> null
    }

    /** Rates → per minute. */
    fun toPerMinute(value: Double, unit: String?): Double? = when (unit?.trim()) {
        "/min", "count/min", "bpm" -> value
        "/s", "count/s" -> value * 60.0
        "/hr", "count/hr" -> value / 60.0
        else -> null
    }

    /** Percentage → 0..100; fractions (≤ 1.0) are scaled up. */
    fun toPercent(value: Double, unit: String?): Double? = when (unit?.trim()) {
        "%" -> if (value <= 1.0) value * 100.0 else value
        else -> null
    }

    /** Durations → milliseconds. */
    fun toMillis(value: Double, unit: String?): Double? = when (unit?.trim()) {
        "ms" -> value
        "s" -> value * 1000.0
        else -> null
    }

    /**
     * A missing or blank unit is accepted as a plain count. Any other unit yields null.
     */
    fun toCount(value: Double, unit: String?): Double? = when (unit?.trim()) {
        "count", null, "" -> value
        else -> null
    }

    /** VO2max canonical unit is mL/min·kg. */
    fun toVo2MaxMlPerKgMin(value: Double, unit: String?): Double? {
        // Lowercasing and removing spaces let spellings like "mL/min·kg" or "ml / (kg·min)" all
        // match. A null unit yields null.
        val u = unit?.lowercase()?.replace(" ", "") ?: return null
        return when {
            // Any unit containing "ml", "kg" and "min", in any order, passes through unscaled. No
            // other unit is converted.
            u.contains("ml") && u.contains("kg") && u.contains("min") -> value
            else -> null
        }
    }
}
