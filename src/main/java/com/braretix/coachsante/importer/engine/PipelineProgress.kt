package com.braretix.coachsante.importer.engine

import com.braretix.coachsante.importer.mapping.DataType

/** Instantané de la progression du pipeline d'import. */
data class PipelineProgress(
    val bytesRead: Long,
    val totalBytes: Long,
    val itemsRead: Long,
    val currentType: DataType?,
    val planned: Long,
    val written: Long,
    val skipped: Long,
    val errors: Long,
)
