package com.braretix.coachsante.importer.mapping

/** Résultat d'un mapping : sortie prête ou motif de skip. */
sealed interface MapResult {

    /** Sortie mappée. */
    data class Ok(val output: MappedOutput) : MapResult

    /** Élément non importable, avec son motif. */
    data class Skip(
        val dataType: DataType,
        val reason: SkipReason,
        val detail: String,
        val count: Int = 1,
    ) : MapResult
}
