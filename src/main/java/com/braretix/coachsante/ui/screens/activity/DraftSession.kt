/*
 * Serializable holder of a Routine and an isNew flag, so Routine must itself be serializable.
 */
package com.braretix.coachsante.ui.screens.activity

import com.braretix.coachsante.strength.Routine
import kotlinx.serialization.Serializable

@Serializable
data class DraftSession(
    val routine: Routine,
    val isNew: Boolean,
)
