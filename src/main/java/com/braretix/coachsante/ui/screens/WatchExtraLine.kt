/*
 * Holds an icon, a label, a value and a hint for one line.
 */
package com.braretix.coachsante.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

data class WatchExtraLine(val icon: ImageVector, val label: String, val value: String, val hint: String)
