package com.braretix.coachsante.bio

import kotlinx.serialization.Serializable

/** Dossier médical = les deux listes. */
@Serializable
data class MedicalRecord(
    val medications: List<Medication> = emptyList(),
    val conditions: List<Condition> = emptyList(),
) {
    /** Médicaments de la catégorie sommeil. */
    val sleepAids: List<Medication> get() = medications.filter { it.category == MedCategory.SLEEP }

    /**
     * True only when both lists are empty.
     */
    val isEmpty: Boolean get() = medications.isEmpty() && conditions.isEmpty()
}
