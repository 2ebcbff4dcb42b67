@file:JvmName("TriggersKt")

package com.braretix.coachsante.points

import kotlin.math.max

/** Version d'une séance : la plus récente entre la montre et les détails locaux. */
fun workoutVersion(watchModified: Long, detailsModified: Long?) =
    max(watchModified, detailsModified ?: 0L)

/**
 * Nouveau point si aucun n'existe pour la clé ; sinon, le point existant est
 * marqué obsolète quand la source est plus récente et qu'il ne l'est pas déjà.
 */
internal fun freshOrStale(ctx: TriggerContext, req: PointRequest): TriggerResult {
    val existing = ctx.existing(req.sourceKey)
    return when {
        existing == null -> TriggerResult(toGenerate = listOf(req))
        // Only a strictly newer version flags the point, and a point already stale is not flagged
        // twice; equal versions yield nothing.
        req.sourceModified > existing.sourceModified && !existing.stale ->
            TriggerResult(nowStale = listOf(existing to req))
        else -> TriggerResult()
    }
}
