package com.braretix.coachsante.data.prefs

import kotlinx.serialization.Serializable

/** Semaine de travail : lundi de référence, jours travaillés et date d'enregistrement. */
@Serializable
data class WorkWeek(
    val monday: String,
    val days: List<WorkDay>,
    val recordedAt: Long = 0L,
)
