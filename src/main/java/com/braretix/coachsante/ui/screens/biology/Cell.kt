/*
 * Holds one labelled value and an optional note, each with its own color.
 */
package com.braretix.coachsante.ui.screens.biology

import androidx.compose.ui.graphics.Color

internal class Cell(val label: String, val value: String, val valueColor: Color, val note: String?, val noteColor: Color)
