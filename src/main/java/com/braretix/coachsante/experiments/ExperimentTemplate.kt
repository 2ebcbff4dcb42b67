package com.braretix.coachsante.experiments

/** Gabarit d'expérience proposé : action, description et journal lié éventuel. */
data class ExperimentTemplate(
    val key: String,
    val title: String,
    val description: String,
    val journalId: String? = null,     // journal lié, s'il existe
    val doneWhen: Int = 1,             // -1 = s'abstenir
)
