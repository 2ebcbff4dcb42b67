package com.braretix.coachsante.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Un événement de la timeline, avec son action au toucher.
 */
internal class TlOrbeEvent(
    val time: Long,
    val title: String,
    val icon: ImageVector,
    val tint: TlTint,
    val pct: Int?,
    val detail: String,
    val onClick: () -> Unit,
)
