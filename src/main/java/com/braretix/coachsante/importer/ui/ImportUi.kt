/*
 * Holds the import progress and counters shown while the background work runs.
 */
package com.braretix.coachsante.importer.ui

import androidx.work.WorkInfo

/** État affiché pour l'import. */
data class ImportUi(
    val state: WorkInfo.State? = null,
    val bytes: Long = 0,
    val total: Long = -1,
    val typeLabel: String = "",
    val written: Long = 0,
    val skipped: Long = 0,
    val errors: Long = 0,
    val backoffMillis: Long = 0,
) {
    /**
     * Null when total is unknown (-1) or zero; 50 of 200 bytes gives 0.25.
     */
    val progress: Float? get() = if (total > 0) (bytes.toFloat() / total).coerceIn(0f, 1f) else null
}
