/*
 * A serializable record of minutes for a date string, with an optional note.
 */
package com.braretix.coachsante.data.prefs

import kotlinx.serialization.Serializable

@Serializable
data class Overtime(val date: String, val minutes: Int, val note: String = "")
