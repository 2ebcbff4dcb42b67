package com.braretix.coachsante.ui.orbe

/**
 * Insight à une ligne : un titre, un `detail` facultatif, l'état `thinking` et une action
 * `onClick` facultative.
 */
data class InsightEcho(
    val title: String,
    val detail: String?,
    val thinking: Boolean,
    val onClick: (() -> Unit)?,
)
