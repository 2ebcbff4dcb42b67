package com.braretix.coachsante.data.healthconnect

import java.time.Instant

/**
 * Result of an inventory: source summaries plus types found empty or unreadable.
 */
data class InventoryResult(
    val sources: List<SourceSummary>,
    val emptyTypes: List<HcType>,
    val unreadableTypes: List<HcType>,
    /** Type → instant de la donnée la plus récente. */
    val lastByType: Map<HcType, Instant>,
)
