package com.braretix.coachsante.strength

import com.braretix.coachsante.ui.components.MuscleGroup

/**
 * Part musculaire réellement travaillée d'une séance : pondération RÉELLE
 * (volume qui a bougé dessus), attribution primaire/secondaire fournie par l'appelant, avec
 * repli sur les muscles de l'exercice (premier = primaire, suivants = secondaires).
 *
 *  - Charge stimulante = kg soulevé (lest + 60 % du poids du corps si bodyweight, 70 kg par
 *    défaut) × reps (ou secondes / 3) × effort ((10 − R.I.R.) / 8, borné entre 0,5 et 1,25 ;
 *    1 sans R.I.R.). Sans reps ni secondes, la série compte 0.
 *  - Primaire = poids plein ; secondaire = poids / 2 (un secondaire déjà primaire n'est compté
 *    qu'en primaire).
 *  - Seuls des groupes connus de [Muscles] entrent ; les autres valeurs sont ignorées.
 */
object MuscleBreakdown {

    /** Régions macro et les groupes qu'elles agrègent. */
    enum class Region(val label: String, val groups: Set<MuscleGroup>) {
        ARMS("Bras", setOf(MuscleGroup.BICEPS, MuscleGroup.TRICEPS, MuscleGroup.FOREARMS)),
        SHOULDERS("Épaules", setOf(MuscleGroup.SHOULDERS, MuscleGroup.TRAPS)),
        CHEST("Poitrine", setOf(MuscleGroup.CHEST)),
        BACK("Dos", setOf(MuscleGroup.BACK, MuscleGroup.LOWER_BACK)),
        CORE("Tronc", setOf(MuscleGroup.ABS)),
        LEGS("Jambes", setOf(MuscleGroup.GLUTES, MuscleGroup.QUADS, MuscleGroup.HAMSTRINGS, MuscleGroup.CALVES));

        companion object {
            /**
             * Throws if a group belongs to no region.
             */
            fun of(g: MuscleGroup): Region = entries.first { g in it.groups }
        }
    }

    // Résultat : groupes triés par part décroissante + régions agrégées, triées de même.
    data class Result(val groups: List<Pair<MuscleGroup, Double>>, val regions: List<Pair<Region, Double>>)

    /** Charge stimulante d'une série faite (voir doc de classe). */
    fun setWork(s: SetEntry, bodyweight: Boolean, bodyKg: Double?): Double {
        /**
         * Example: 80 kg body with 10 kg added gives 10 + 48 = 58 kg.
         */
        val load = (s.weight ?: 0.0) + (if (bodyweight) (bodyKg ?: 70.0) * 0.6 else 0.0)
        /**
         * Reps win over seconds when both are set; 45 s counts as 15 reps.
         */
        val reps = s.reps?.toDouble() ?: (s.seconds?.div(3.0) ?: 0.0)
        /**
         * Effort factor: RIR 2 gives 8/8 = 1.0, RIR 0 gives 1.25, and RIR 6 or more is floored at
         * 0.5.
         */
        val rpe = s.rir?.let { (10 - it).coerceIn(4, 10) / 8.0 } ?: 1.0
        /**
         * The floor of 1 keeps an unweighted, non-bodyweight set counting its reps: 12 reps gives
         * 12, not 0.
         */
        return load.coerceAtLeast(1.0) * reps * rpe
    }

    /** @param roles groupes primaire/secondaires par exerciseId — null = repli sur les muscles
     *  de l'exercice. @param bodyKg poids du corps (exercices bodyweight). */
    fun compute(
        exercises: List<SessionExercise>,
        roles: (exerciseId: String) -> Pair<List<String>, List<String>>?,
        bodyKg: Double?,
    ): Result {
        // Insertion order is kept, so groups with equal shares stay in first-seen order after the
        // stable sort.
        val acc = linkedMapOf<MuscleGroup, Double>()
        for (ex in exercises) {
            val (primary, secondary) = roles(ex.exerciseId)
                ?: (ex.muscles.take(1) to ex.muscles.drop(1))
            val pri = primary.mapNotNull { Muscles.group(it) }.toSet()
            // A group listed as both primary and secondary is credited only once, at full weight.
            val sec = secondary.mapNotNull { Muscles.group(it) }.toSet() - pri
            if (pri.isEmpty() && sec.isEmpty()) continue
            val done = ex.sets.filter { it.state == SetState.DONE }
            val w = done.sumOf { setWork(it, ex.bodyweight, bodyKg) }
            for (g in pri) acc[g] = (acc[g] ?: 0.0) + w
            for (g in sec) acc[g] = (acc[g] ?: 0.0) + w * 0.5
        }
        val total = acc.values.sum()
        // No done set with load means an empty result, and no division by zero below.
        if (total <= 0.0) return Result(emptyList(), emptyList())
        val groups = acc.entries.sortedByDescending { it.value }.map { it.key to it.value / total }
        val regions = groups.groupBy { Region.of(it.first) }
            .map { (r, l) -> r to l.sumOf { it.second } }
            .sortedByDescending { it.second }
        return Result(groups, regions)
    }
}
