/*
 * Pairs a display title with a string URI identifying an alarm sound.
 */
package com.braretix.coachsante.ui.components

internal data class AlarmTone(val title: String, val uri: String)
