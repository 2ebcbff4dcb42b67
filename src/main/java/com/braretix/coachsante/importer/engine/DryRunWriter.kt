package com.braretix.coachsante.importer.engine

import com.braretix.coachsante.importer.mapping.MappedOutput

/** No-op writer for dry-run: full streaming and mapping, nothing persisted. */
object DryRunWriter : BatchWriter {
    /**
     * Counters stay untouched, so a dry run reports nothing written.
     */
    override suspend fun write(batch: List<MappedOutput>, stats: ImportStats) = Unit
}
