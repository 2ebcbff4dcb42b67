/*
 * Vital holds one displayed health measure, with its target range and weekly values, and maps a
 * reading onto a gauge position.
 */
package com.braretix.coachsante.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector
import com.braretix.coachsante.ui.components.Status
import kotlin.ranges.ClosedFloatingPointRange

data class Vital(
    val label: String,
    val short: String,
    val icon: ImageVector,
    val value: String?,
    val unit: String,
    val status: Status,
    val range: ClosedFloatingPointRange<Float>?,
    val cur: Float?,
    val week: List<Float?>,
    val key: String,
    val manual: String?,
) {
    /** Position 0..1 sur la tranche de tendance (zone = 1/3 centrée). */
    fun pos(v: Float? = cur): Float? {
        val r = range ?: return null
        if (v == null) return null
        // A floor of 0.001 keeps an empty or reversed range from dividing by zero.
        val w = (r.endInclusive - r.start).coerceAtLeast(0.001f)
        val lo = r.start - w
        // The gauge spans three range widths, with the target range in the middle third. For
        // 60..80, a reading of 70 gives (70-40)/60 = 0.5.
        return ((v - lo) / (3f * w)).coerceIn(0f, 1f)
    }
}
