package com.braretix.coachsante.scoring

/**
 * Ramène une stratification éventuellement chevauchante (les `Stage` peuvent se
 * recouvrir) à une séquence non chevauchante, triée, sans stades vides.
 * Sans aucun chevauchement, les stades valides sont simplement renvoyés triés.
 *
 * À l'intérieur de toute zone couverte par plusieurs stades, on garde le stade de
 * plus haute priorité :
 *   DEEP > REM > LIGHT > AWAKE > ASLEEP > OUT_OF_BED.
 * Les segments contigus de même type sont fusionnés.
 */
object SleepStages {

    private val PRIORITY = listOf(
        StageType.DEEP, StageType.REM, StageType.LIGHT,
        StageType.AWAKE, StageType.ASLEEP, StageType.OUT_OF_BED,
    )

    fun flatten(stages: List<Stage>): List<Stage> {
        val valid = stages.filter { it.end > it.start }.sortedBy { it.start }
        // Touching stages, where the next start equals the previous end, are not overlap, so they
        // come back unmerged even if the same type.
        if (valid.zipWithNext().none { (a, b) -> b.start < a.end }) return valid

        val cuts = valid.flatMap { listOf(it.start, it.end) }.distinct().sorted()
        val out = mutableListOf<Stage>()
        for (i in 0 until cuts.size - 1) {
            val a = cuts[i]
            val b = cuts[i + 1]
            // Each cut interval lies wholly inside or outside every stage; one no stage covers is
            // a gap and is skipped.
            val best = valid.filter { it.start <= a && it.end >= b }
                .minByOrNull { PRIORITY.indexOf(it.type) }
                ?: continue
            val last = out.lastOrNull()
            // Checking last.end == a keeps same-type segments split by a gap apart.
            if (last != null && last.type == best.type && last.end == a) {
                out[out.lastIndex] = last.copy(end = b)
            } else {
                out.add(Stage(a, b, best.type))
            }
        }
        return out
    }
}
