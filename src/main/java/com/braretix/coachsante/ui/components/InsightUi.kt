/*
 * Immutable bundle of text, advice lines, labels and a staleness flag.
 */
package com.braretix.coachsante.ui.components

data class InsightUi(
    val title: String,
    val summary: String,
    val advice: List<String>,
    val kindLabel: String,
    val whenLabel: String,
    val stale: Boolean,
)
