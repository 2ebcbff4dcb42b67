package com.braretix.coachsante.data.healthconnect

import java.time.Instant

/** Couverture d'un fournisseur, agrégée sur tous ses types. */
data class SourceSummary(
    val origin: String,
    val types: List<OriginTypeSummary>,
) {
    /**
     * Throws if types is empty; SourceInventory only builds summaries from non-empty groups.
     */
    val last: Instant get() = types.maxOf { it.last }
    val first: Instant get() = types.minOf { it.first }
}
