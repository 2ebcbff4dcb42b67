/*
 * Immutable key and label pair with an optional colour that may be null.
 */
package com.braretix.coachsante.ui.screens.activity

import androidx.compose.ui.graphics.Color

data class MFilter(
    val key: String,
    val label: String,
    val color: Color?,
)
