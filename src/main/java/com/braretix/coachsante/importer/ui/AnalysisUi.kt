package com.braretix.coachsante.importer.ui

import com.braretix.coachsante.importer.engine.ImportStats
import com.braretix.coachsante.importer.mapping.DataType
import com.braretix.coachsante.importer.mapping.ImportSettings

/**
 * État de l’analyse.
 */
data class AnalysisUi(
    val running: Boolean = false,
    val progress: Float = 0f,
    val itemsRead: Long = 0,
    val currentType: DataType? = null,
    val stats: ImportStats? = null,
    val settingsUsed: ImportSettings? = null,
    val error: String? = null,
)
