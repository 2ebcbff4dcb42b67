package com.braretix.coachsante.ui.screens

import com.braretix.coachsante.bio.MedicalStore
import com.braretix.coachsante.bio.Medication

/**
 * Deletes the form's own medication row, then dismisses the sheet.
 */
internal suspend fun deleteMedicationAndDismiss(
    store: MedicalStore,
    initial: Medication,
    onDismiss: () -> Unit,
) {
    // A failed delete throws before onDismiss, leaving the sheet open.
    store.deleteMedication(initial.id)
    onDismiss()
}
