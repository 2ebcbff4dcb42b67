/*
 * One screen row: measure label, Availability status and detail text.
 */
package com.braretix.coachsante.ui.screens

import com.braretix.coachsante.scoring.Availability

internal data class WatchLine(val label: String, val status: Availability, val detail: String)
