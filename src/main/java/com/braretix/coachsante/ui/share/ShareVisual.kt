package com.braretix.coachsante.ui.share

import androidx.compose.ui.graphics.Color
import com.braretix.coachsante.sport.GeoPoint
import java.time.LocalDate

/** Visual shown on a share card.
 *   • [Grid]  heatmap starting at a date, one color per cell
 *   • [Rings] a set of labelled rings
 *   • [Dial]  age compared with calendar age
 *   • [Lines] text rows (label / value / accent color)
 *   • [Route] GPS path */
sealed interface ShareVisual {
    /** Heatmap: [from] start date + one color per cell (null: a cell left empty). */
    data class Grid(val from: LocalDate, val colors: List<Color?>) : ShareVisual

    /** One ring: [label], optional [value] and its [colors]. */
    data class Ring(val label: String, val value: Int?, val colors: List<Color>)
    /**
     * Ring does not implement ShareVisual, so a ring can only be shown through Rings. An empty
     * list is accepted here.
     */
    data class Rings(val rings: List<Ring>) : ShareVisual

    /** [age] compared with [realAge]. */
    data class Dial(val age: Double, val realAge: Double) : ShareVisual

    /** Text rows (label / value / accent color). */
    data class Lines(val rows: List<Triple<String, String, Color>>) : ShareVisual

    /** GPS path as a list of points. */
    data class Route(val points: List<GeoPoint>) : ShareVisual
}
