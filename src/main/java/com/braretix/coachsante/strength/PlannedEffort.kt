/*
 * The label joins routine names; for example, "A", "B" at 80 % gives "A + B · charges à 80 %".
 */
package com.braretix.coachsante.strength

data class PlannedEffort(
    val routines: List<Routine>,
    val effort: Int,
    val fromHistory: Boolean,
    val loadPct: Int = 100,
) {
    val label: String get() =
        routines.joinToString(" + ") { it.name } + if (loadPct < 100) " · charges à $loadPct %" else ""
}
