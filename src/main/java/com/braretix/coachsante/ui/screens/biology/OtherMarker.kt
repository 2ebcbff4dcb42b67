/*
 * Describes a set of body markers, each with a key, label, unit, colour and display precision.
 * points turns a HealthState into a dated series, using pointsLt for long-term timestamped samples
 * and pointsRolling for daily metrics. bands gives age- and sex-dependent thresholds for three of
 * the markers, and of maps a stored key back to a constant.
 */
package com.braretix.coachsante.ui.screens.biology

import androidx.compose.ui.graphics.Color
import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.scoring.BioAge
import com.braretix.coachsante.scoring.DayMetrics
import com.braretix.coachsante.ui.F
import com.braretix.coachsante.ui.screens.activity.Band
import com.braretix.coachsante.ui.theme.CoachColors
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.max

enum class OtherMarker(
    val key: String,
    val label: String,
    val unit: String,
    private val colorOf: () -> Color,
    val decimals: Int = 1,
) {
    WEIGHT("weight", "Poids", "kg", { CoachColors.sleepEnd }),
    HRV("hrv", "Référence (VFC)", "ms", { CoachColors.recoveryStart }, decimals = 0),
    RHR("rhr", "Référence (FCR)", "bpm", { CoachColors.alert }, decimals = 0),
    FAT("fat", "Gras corporel", "%", { CoachColors.effortEnd }),
    LEAN("lean", "Masse maigre", "kg", { CoachColors.above }),
    VO2("vo2", "VO₂ max", "", { CoachColors.effortStart });

    /**
     * The lambda runs on every read, so the colour is not fixed when the enum is initialised.
     */
    val color: Color get() = colorOf()

    fun points(state: HealthState): List<Pair<LocalDate, Double>> {
        val zone = ZoneId.systemDefault()
        return when (this) {
            WEIGHT -> pointsLt(zone, state.longTerm.weight)
            FAT -> pointsLt(zone, state.longTerm.bodyFat)
            LEAN -> pointsLt(zone, state.longTerm.leanMass)
            // When there are no long-term VO₂ samples, this falls back to each day's own vo2max in
            // the order of state.days, skipping days that have none.
            VO2 -> pointsLt(zone, state.longTerm.vo2max)
                .ifEmpty { state.days.mapNotNull { d -> d.vo2max?.let { d.localDate to it } } }
            // Valeurs de référence : moyenne mobile sur 7 jours.
            HRV -> pointsRolling(state) { it.hrv }
            RHR -> pointsRolling(state) { it.restingHr }
        }
    }

    /** Paliers du repère selon l'âge et le sexe (null = aucun palier). */
    fun bands(age: Int, female: Boolean): List<Band>? = when (this) {
        FAT -> if (female) listOf(
            Band(21.0, "Athlétique", CoachColors.above),
            Band(25.0, "En forme", CoachColors.normal),
            Band(32.0, "Acceptable", CoachColors.warn),
            Band(Double.MAX_VALUE, "Élevé", CoachColors.alert),
        ) else listOf(
            Band(6.0, "Très bas", CoachColors.warn),
            Band(14.0, "Athlétique", CoachColors.above),
            Band(18.0, "En forme", CoachColors.normal),
            Band(25.0, "Acceptable", CoachColors.warn),
            Band(Double.MAX_VALUE, "Élevé", CoachColors.alert),
        )
        // Thresholds scale with the age and sex norm: with a norm of 40 they are 32, 36.8, 41.2
        // and 46, and any higher value falls in the last band.
        VO2 -> {
            val n = BioAge.vo2Norm(age, female)
            listOf(
                Band(n * 0.80, "Faible", CoachColors.alert),
                Band(n * 0.92, "Médiocre", CoachColors.warn),
                Band(n * 1.03, "Moyen", CoachColors.textSecondary),
                Band(n * 1.15, "Bon", CoachColors.normal),
                Band(Double.MAX_VALUE, "Excellent", CoachColors.above),
            )
        }
        // Seuils FC repos.
        RHR -> listOf(
            Band(50.0, "Athlétique", CoachColors.above),
            Band(60.0, "Excellent", CoachColors.normal),
            Band(70.0, "Bon", CoachColors.normal),
            Band(80.0, "Acceptable", CoachColors.warn),
            Band(Double.MAX_VALUE, "Élevée", CoachColors.alert),
        )
        else -> null
    }

    fun format(v: Double): String =
        if (decimals == 0) F.n0(v) else F.n1(v)

    companion object {
        // Matches the first constant with an equal key, so an unknown key yields WEIGHT instead of
        // failing.
        fun of(key: String): OtherMarker = entries.firstOrNull { it.key == key } ?: WEIGHT
    }
}

/**
 * Converts epoch-millisecond samples to local dates in zone, keeps the last sample of each date in
 * input order, and sorts the result by date.
 */
private fun pointsLt(
    zone: ZoneId,
    l: List<Pair<Long, Double>>,
): List<Pair<LocalDate, Double>> = l.map { (t, v) ->
    Instant.ofEpochMilli(t).atZone(zone).toLocalDate() to v
}.groupBy { it.first }.map { (d, v) -> d to v.last().second }
    .sortedBy { it.first }

private fun pointsRolling(
    state: HealthState, f: (DayMetrics) -> Double?,
): List<Pair<LocalDate, Double>> {
    val days = state.days.sortedBy { it.date }
    return buildList {
        days.forEachIndexed { i, d ->
            val today = f(d) ?: return@forEachIndexed
            // The window holds up to seven entries by position in the sorted list, not by
            // calendar, and nulls are dropped: for values 60, null, 62, the third day averages 61.
            val week = days.subList(max(0, i - 6), i + 1).mapNotNull(f)
            add(d.localDate to week.average())
        }
    }
}
