/*
 * Saves a manually entered metric for one day as a health correction, then rescores and closes the
 * sheet.
 */
package com.braretix.coachsante.ui.screens

import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.data.HealthCorrections
import java.time.LocalDate

internal suspend fun saveManualMetric(container: AppContainer, date: LocalDate, metric: String, v: Double, onDismiss: () -> Unit) {
    // The day key is ISO text from LocalDate.toString.
    val day = date.toString()
    HealthCorrections.add(
        container.db, HealthCorrections.Correction(day, metric, v, null, System.currentTimeMillis())
    )
    // Rescoring after the insert lets the scores include the new value, and onDismiss runs only if
    // both calls succeed.
    container.health.rescore()
    onDismiss()
}
