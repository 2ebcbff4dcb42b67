package com.braretix.coachsante.data.healthconnect

/**
 * Construit l'inventaire des sources : pour chaque fournisseur et chaque
 * type, la couverture observée, plus les types accordés mais sans données
 * et les types non accordés.
 */
object SourceInventory {

    /**
     * @param observations les mesures observées, rattachées à leur fournisseur.
     * @param readableTypes les types accordés en lecture par l'utilisateur.
     */
    fun build(
        observations: List<Observation>,
        readableTypes: Set<HcType>,
    ): InventoryResult {
        // groupBy never yields an empty group, so minOf/maxOf cannot throw; readings at 08:00 and
        // 09:00 from one origin give sampled 2, first 08:00, last 09:00.
        val byOriginType = observations
            .groupBy { it.origin to it.type }
            .map { (key, obs) ->
                OriginTypeSummary(
                    type = key.second,
                    origin = key.first,
                    sampled = obs.size,
                    first = obs.minOf { it.time },
                    last = obs.maxOf { it.time },
                )
            }

        val sources = byOriginType
            .groupBy { it.origin }
            .map { (origin, perType) ->
                SourceSummary(
                    origin = origin,
                    types = perType.sortedBy { it.type.ordinal },
                )
            }
            // Le plus récent en tête.
            .sortedByDescending { it.last }

        // Dernier horodatage par type, tous fournisseurs confondus.
        val maxTimeByType = observations
            .groupBy { it.type }
            .mapValues { (_, obs) -> obs.maxOf { it.time } }

        val covered = observations.map { it.type }.toSet()
        // Granted types that no origin observed, in HcType declaration order.
        val noData = HcType.entries.filter { it in readableTypes && it !in covered }
        // Depends only on the grant, so an observed type can still appear here.
        val unauthorized = HcType.entries.filter { it !in readableTypes }
        return InventoryResult(sources, noData, unauthorized, maxTimeByType)
    }
}
