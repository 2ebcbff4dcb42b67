/*
 * Immutable description of one metric for display. It requires a headline, labels, a status color
 * and a dated series, and can also carry bands, bars, breakdowns, intervals, trends, weekly
 * entries and a second series.
 */
package com.braretix.coachsante.ui.screens.activity

import androidx.compose.ui.graphics.Color
import com.braretix.coachsante.ui.Better
import com.braretix.coachsante.ui.F
import java.time.LocalDate
import kotlin.ranges.ClosedFloatingPointRange

/**
 * Only headline, unit, dateLabel, statusLabel, statusColor, series and nudge have no default. The
 * format function defaults to F.n1 applied to each value, and zeroBased defaults to true.
 */
data class MetricData(
    val headline: String,
    val unit: String?,
    val dateLabel: String,
    val statusLabel: String?,
    val statusColor: Color,
    val statusNote: String? = null,
    val better: Better? = null,
    val series: List<Pair<LocalDate, Double>>,
    val cumulative: Boolean = false,
    val band: List<ClosedFloatingPointRange<Double>>? = null,
    val optimalLabel: String? = null,
    val bars: List<BarValue>? = null,
    val breakdown: List<Triple<String, String, Float>>? = null,
    val breakdownTitle: String? = null,
    val interval: IntervalSpec? = null,
    val explanation: Pair<String, String>? = null,
    val footnote: String? = null,
    val format: (Double) -> String = { F.n1(it) },
    val zeroBased: Boolean = true,
    val trends: List<Triple<Int, Double, List<Double>>>? = null,
    val week: List<Triple<String, Double, Boolean>>? = null,
    val nudge: String,
    val nudgeDetail: String? = null,
    val second: SecondSeries? = null,
)
