/*
 * Groups a list of Band entries with one numeric value and a note.
 */
package com.braretix.coachsante.ui.screens.activity

data class IntervalSpec(
    val bands: List<Band>,
    val value: Double,
    val note: String,
)
