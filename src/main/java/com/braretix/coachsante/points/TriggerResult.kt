package com.braretix.coachsante.points

/** Ce que produit un déclencheur : des points à générer, et des points à marquer obsolètes. */
data class TriggerResult(
    /** Requêtes de nouveaux points. */
    val toGenerate: List<PointRequest> = emptyList(),
    /** Points existants devenus obsolètes, avec la requête de remplacement. */
    val nowStale: List<Pair<ExistingPoint, PointRequest>> = emptyList(),
) {
    /**
     * Concatenates in order, this result's entries first; duplicates are kept.
     */
    operator fun plus(o: TriggerResult) = TriggerResult(
        toGenerate + o.toGenerate,
        nowStale + o.nowStale,
    )
}
