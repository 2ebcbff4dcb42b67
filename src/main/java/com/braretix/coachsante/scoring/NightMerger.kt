package com.braretix.coachsante.scoring

/**
 * Regroupe les sessions de sommeil proches en une seule nuit.
 * Les chevauchements ne comptent qu'une fois : la saisie la plus récente domine sur ses
 * heures, et les trous entre sessions deviennent de l'éveil. Une nuit amalgamée de
 * plusieurs sessions porte les ids de ses membres joints par « + ».
 */
object NightMerger {

    /** Deux sessions à moins de [gapMin] minutes l'une de l'autre sont fusionnées. */
    fun merge(sessions: List<RawSleep>, gapMin: Int = 90, maxSpanH: Int = 13): List<RawSleep> {
        val sorted = sessions.sortedBy { it.start }
        val clusters = mutableListOf<MutableList<RawSleep>>()
        for (s in sorted) {
            val cluster = clusters.lastOrNull()
            // The gap is measured from the latest end in the cluster so far, not from the previous
            // session's end. A gap of exactly gapMin (90 min = 5,400,000 ms) starts a new night.
            if (cluster == null || s.start - cluster.maxOf { it.end } >= gapMin * 60_000L) {
                clusters += mutableListOf(s)
            } else cluster += s
        }
        val out = mutableListOf<RawSleep>()
        for (c in clusters) {
            // Passé [maxSpanH] heures, la session la plus ancienne est détachée et le groupe
            // est réévalué.
            val detached = mutableListOf<RawSleep>()
            // With the default, 13 h = 46,800,000 ms. Detached sessions go out alone and are never
            // regrouped. A single session is kept however long it is.
            while (c.size > 1 && c.maxOf { it.end } - c.first().start > maxSpanH * 3_600_000L) {
                detached += c.removeAt(0)
            }
            out += detached
            out += if (c.size == 1) c.first() else combine(c)
        }
        // Detached sessions were added before their group, so the output is sorted again.
        return out.sortedBy { it.start }
    }

    private fun combine(c: List<RawSleep>): RawSleep {
        val stages = mutableListOf<Stage>()
        // Du plus récent au plus ancien : une tranche déjà occupée ne revient pas au plus ancien.
        for (s in c.sortedByDescending { it.lastModified }) {
            // A session without stages counts as asleep over its whole span.
            val own = s.stages.ifEmpty { listOf(Stage(s.start, s.end, StageType.ASLEEP)) }
            stages += subtract(own, stages)
        }
        // Les trous entre sessions deviennent des phases d'éveil.
        var cursor = c.sortedBy { it.start }.first().end
        for (s in c.sortedBy { it.start }.drop(1)) {
            if (s.start > cursor) stages += Stage(cursor, s.start, StageType.AWAKE)
            // The cursor keeps the furthest end reached, so overlapping sessions leave no awake
            // gap.
            cursor = maxOf(cursor, s.end)
        }
        val ids = c.sortedBy { it.start }.map { it.id }
        // Here c always holds at least two sessions.
        val newest = c.maxByOrNull { it.lastModified }!!
        return RawSleep(
            id = ids.joinToString("+"), origin = newest.origin,
            start = c.minOf { it.start }, end = c.maxOf { it.end },
            stages = stages.sortedBy { it.start },
            lastModified = c.maxOf { it.lastModified },
        )
    }

    /** [stages] privées de leur partie recouverte par [taken] (déjà réglé, priorité). */
    private fun subtract(stages: List<Stage>, taken: List<Stage>): List<Stage> {
        if (taken.isEmpty()) return stages
        val busy = taken.sortedBy { it.start }
        val result = mutableListOf<Stage>()
        for (st in stages) {
            var pieces = listOf(st.start to st.end)
            for (b in busy) {
                pieces = pieces.flatMap { (s, e) ->
                    if (b.end <= s || b.start >= e) listOf(s to e)
                    else listOfNotNull(
                        if (b.start > s) s to b.start else null,
                        if (b.end < e) b.end to e else null,
                    )
                }
            }
            // Zero-length leftovers are dropped.
            result += pieces.filter { it.second > it.first }.map { (s, e) -> Stage(s, e, st.type) }
        }
        return result
    }

    /** Nombre de sessions amalgamées dans [merged]. */
    fun pieces(merged: RawSleep): Int = merged.id.count { it == '+' } + 1
}
