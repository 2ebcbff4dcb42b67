package com.braretix.coachsante.importer.engine

import com.braretix.coachsante.importer.mapping.MappedOutput

/**
 * Buffered writer contract. The engine fills batches in memory and hands
 * them over in one piece.
 */
interface BatchWriter {
    /**
     * Writes one batch. Throws to abort the whole import (e.g. a Health
     * Connect failure still recoverable after all retries); per-record
     * failures that can be isolated are recorded in [stats] instead of throwing.
     */
    suspend fun write(batch: List<MappedOutput>, stats: ImportStats)
}
