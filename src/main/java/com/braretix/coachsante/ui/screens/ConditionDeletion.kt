package com.braretix.coachsante.ui.screens

import com.braretix.coachsante.bio.Condition
import com.braretix.coachsante.bio.MedicalStore

/** Supprime la fiche, puis ferme la feuille. */
internal suspend fun deleteConditionAndDismiss(
    store: MedicalStore,
    initial: Condition,
    onDismiss: () -> Unit,
) {
    // Dismissal follows the completed delete; an exception skips onDismiss.
    store.deleteCondition(initial.id)
    onDismiss()
}
