package com.braretix.coachsante.strength

import kotlinx.serialization.Serializable

/** Un réglage de machine mémorisé pour un exercice (ex. « Siège » → « 4 »). */
@Serializable
data class MachineSetting(val label: String, val value: String)
