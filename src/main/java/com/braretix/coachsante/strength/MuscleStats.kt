/*
 * Computes per-muscle-group training volume and load from workout history, with each exercise's
 * primary muscles weighted 1.0 and secondary muscles 0.5. The weights function turns an exercise
 * into group weights, and sets and volume apply those weights to work-set counts or to weight×reps
 * over a date range. sessionShares splits one session's training load across groups using the
 * breakdown shares. load builds on sessionShares to compare a 7-day acute sum with a 28-day weekly
 * average and pick a status.
 */
package com.braretix.coachsante.strength

import com.braretix.coachsante.scoring.TrainingLoad
import com.braretix.coachsante.ui.components.MuscleGroup
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** Volume musculaire PAR séries × activation (exercice composé → muscles secondaires à ×0,5). */
object MuscleStats {

    fun weights(
        e: SessionExercise,
        roles: (String) -> Pair<List<String>, List<String>>?,
    ): Map<MuscleGroup, Double> {
        // When the roles lookup returns null, the first listed muscle becomes primary and the rest
        // secondary.
        val (primary, secondary) = roles(e.exerciseId) ?: (e.muscles.take(1) to e.muscles.drop(1))
        val p = primary.mapNotNull { Muscles.group(it) }.toSet()
        // Removing primary groups from the secondary set means a group named in both roles is
        // weighted once, at 1.0.
        val s = (secondary.mapNotNull { Muscles.group(it) }.toSet() - p)
        return p.associateWith { 1.0 } + s.associateWith { 0.5 }
    }

    /** Séries effectives (poids de travail — les échauffements n'entrent pas dans la volumétrie)
     *  par groupe musculaire, sur une période locale (dates ISO incluses). */
    fun sets(
        history: List<WorkoutSession>,
        from: LocalDate,
        to: LocalDate,
        zone: ZoneId,
        roles: (String) -> Pair<List<String>, List<String>>?,
    ): Map<MuscleGroup, Double> {
        val out = HashMap<MuscleGroup, Double>()
        history.filter {
            // Each session is dated by its start time in the given zone, and both ends of the
            // range are included.
            val d = Instant.ofEpochMilli(it.startedAt).atZone(zone).toLocalDate()
            !d.isBefore(from) && !d.isAfter(to)
        }.forEach { s ->
            s.exercises.forEach { e ->
                val work = Progression.workSets(e).size.toDouble()
                // Exercises with no work sets add nothing.
                if (work <= 0) return@forEach
                // For example, 3 work sets with chest primary and triceps secondary add 3.0 to
                // chest and 1.5 to triceps.
                weights(e, roles).forEach { (g, w) -> out[g] = (out[g] ?: 0.0) + work * w }
            }
        }
        return out
    }

    /** Volumétrie musculaire PONDÉRÉE (kg) sur une période : Σ poids×reps × activation. */
    fun volume(
        history: List<WorkoutSession>,
        from: LocalDate,
        to: LocalDate,
        zone: ZoneId,
        roles: (String) -> Pair<List<String>, List<String>>?,
        bodyKg: Double?,
    ): Map<MuscleGroup, Double> {
        val out = HashMap<MuscleGroup, Double>()
        history.filter {
            val d = Instant.ofEpochMilli(it.startedAt).atZone(zone).toLocalDate()
            !d.isBefore(from) && !d.isAfter(to)
        }.forEach { s ->
            s.exercises.forEach { e ->
                var vol = 0.0
                // Bodyweight exercises add 60% of body mass, using 70 kg if unknown, so 10 reps
                // with no added weight give 42×10 = 420. Null reps count as zero.
                Progression.workSets(e).forEach { st ->
                    vol += ((st.weight ?: 0.0) +
                        (if (e.bodyweight) (bodyKg ?: 70.0) * 0.6 else 0.0)) * (st.reps ?: 0)
                }
                if (vol <= 0) return@forEach
                weights(e, roles).forEach { (g, w) -> out[g] = (out[g] ?: 0.0) + vol * w }
            }
        }
        return out
    }

    /** Parts musculaires d'UNE séance : charge de séance × part de chaque groupe musculaire. */
    fun sessionShares(
        s: WorkoutSession,
        roles: (String) -> Pair<List<String>, List<String>>?,
        bodyKg: Double?,
    ): Map<MuscleGroup, Double> {
        val sum = StrengthStats.summary(s, bodyKg)
        // Intensity is the session RPE, or else 10 minus the average RIR, and stays null if
        // neither is set.
        val intensity = s.rpe?.toDouble() ?: sum.avgRir?.let { 10.0 - it }
        val load = TrainingLoad.strengthLoad(sum.volumeKg, intensity)
        val breakdown = MuscleBreakdown.compute(s.exercises, roles, bodyKg).groups
        return breakdown.associate { (g, share) -> g to load * share }
    }

    enum class LoadStatus(val label: String) {
        LOW("Manque d'entraînement"), OPTIMAL("Optimal"), MAINTAIN("Maintien"),
        PRODUCTIVE("Productif(ve)"), OVER("Surentraînement"), CALIBRATING("Étalonnage")
    }
    data class MuscleLoad(val acute: Double, val weeklyAvg: Double, val status: LoadStatus)

    /**
     * État de charge par muscle jusqu'au jour donné : aigu = somme des parts sur 7 jours,
     * chronique = somme sur 28 jours / 4. Tant que le muscle n'a pas 28 jours d'historique,
     * le statut reste CALIBRATING.
     */
    fun load(
        history: List<WorkoutSession>,
        day: LocalDate,
        zone: ZoneId,
        roles: (String) -> Pair<List<String>, List<String>>?,
        bodyKg: Double?,
    ): Map<MuscleGroup, MuscleLoad> {
        /**
         * Sessions after the target day are dropped. There is no lower bound, so earlier sessions
         * stay available for the first-activity check.
         */
        val dated = history.map { Instant.ofEpochMilli(it.startedAt).atZone(zone).toLocalDate() to it }
            .filter { !it.first.isAfter(day) }
        val shares = dated.map { (date, s) -> date to sessionShares(s, roles, bodyKg) }
        return MuscleGroup.entries.associateWith { g ->
            val acute = shares.filter { it.first > day.minusDays(7) }
                .sumOf { it.second[g] ?: 0.0 }
            val win28 = shares.filter { it.first > day.minusDays(28) }
                .sumOf { it.second[g] ?: 0.0 }
            val chronic = win28 / 4.0
            val firstAt = shares.filter { (it.second[g] ?: 0.0) > 0.0 }.minOfOrNull { it.first }
            // A status is given only if the group first had a positive share at least 28 days
            // before the target day and the chronic value is above zero.
            val status = if (firstAt != null && firstAt <= day.minusDays(28) && !(chronic <= 0.0)) {
                // For example, acute 120 and chronic 100 give a ratio of 1.2, which falls in
                // PRODUCTIVE.
                val ratio = acute / chronic
                when {
                    ratio < 0.6 -> LoadStatus.LOW
                    ratio < 0.8 -> LoadStatus.MAINTAIN
                    ratio <= 1.1 -> LoadStatus.OPTIMAL
                    ratio <= 1.5 -> LoadStatus.PRODUCTIVE
                    else -> LoadStatus.OVER
                }
            } else {
                LoadStatus.CALIBRATING
            }
            MuscleLoad(acute, chronic, status)
        }
    }
}
