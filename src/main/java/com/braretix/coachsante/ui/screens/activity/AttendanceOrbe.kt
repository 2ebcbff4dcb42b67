package com.braretix.coachsante.ui.screens.activity

import androidx.compose.ui.graphics.Color
import com.braretix.coachsante.strength.Attendance
import com.braretix.coachsante.ui.orbe.O

/**
 * Seven entries, Monday first; the letter "M" appears twice, so only the index identifies a day.
 */
private val weekLetters = listOf("L", "M", "M", "J", "V", "S", "D")

// Maps an attendance kind to its display colour.
fun kindColor(k: Attendance.Kind): Color = when (k) {
    Attendance.Kind.DONE -> O.normal
    Attendance.Kind.MISSED -> O.alert
    Attendance.Kind.REST -> O.above.copy(alpha = 0.75f)
    Attendance.Kind.EXTRA -> O.accent(0xFFFF8A3D)
    // Days not yet due share the neutral track colour with NO_DATA.
    Attendance.Kind.UPCOMING, Attendance.Kind.FUTURE -> O.track
    Attendance.Kind.NO_DATA -> O.track
}
