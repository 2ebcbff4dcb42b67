package com.braretix.coachsante.strength

import com.braretix.coachsante.scoring.HrSample
import com.braretix.coachsante.scoring.TrainingLoad
import com.braretix.coachsante.sport.EnduranceFatigue
import com.braretix.coachsante.ui.components.MuscleGroup
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.exp

/**
 * Pure derivations from a [WorkoutSession] (and history) — recovery,
 * summary. No Android deps.
 */
object StrengthStats {

    data class Summary(
        val sets: Int,
        val volumeKg: Double,
        /** Somme des durées effectives des séries validées. */
        val workMs: Long,
        /** Somme des repos mesurés entre séries validées. */
        val restMs: Long,
        val avgRir: Double?,
    )

    /**
     * Résumé d'une séance : uniquement les séries validées comptent.
     *
     * Volume ([bodyKg] = poids du corps), RIR moyen.
     */
    fun summary(s: WorkoutSession, bodyKg: Double? = null): Summary {
        val done = s.allSets.map { it.second }.filter { it.state == SetState.DONE }
        /**
         * A set with an end but no start counts 0; a set with neither counts 0.
         */
        val workMs = done.sumOf {
            ((it.endedAt ?: 0L) - (it.startedAt ?: it.endedAt ?: 0L)).coerceAtLeast(0)
        }
        val restMs = done.sumOf { set ->
            val rs = set.restStartedAt
            val re = set.restEndedAt
            // Rest counts only when both ends were recorded.
            if (rs != null && re != null) (re - rs).coerceAtLeast(0) else 0L
        }
        val rirs = done.mapNotNull { it.rir }
        return Summary(
            sets = done.size,
            volumeKg = s.volumeKg(bodyKg),
            workMs = workMs,
            restMs = restMs,
            avgRir = if (rirs.isEmpty()) null else rirs.average(),
        )
    }

    // MET ~5,0 : renforcement musculaire.
    const val STRENGTH_MET = 5.0

    /**
     * Dépense musculation = MET 5,0 × poids × heures écoulées de la
     * séance. null si poids non renseigné ou résultat nul.
     */
    fun estimatedKcal(s: WorkoutSession, bodyKg: Double?): Double? {
        if (bodyKg == null) return null
        // For example, 80 kg over 1 h gives 5 × 80 × 1 = 400 kcal.
        val h = s.elapsedMs(s.endedAt ?: s.startedAt) / 3_600_000.0
        return (STRENGTH_MET * bodyKg * h).takeIf { it > 0 }
    }

    /**
     * Charge quotidienne : pour chaque jour, somme des charges de force
     * des séances commencées ce jour-là, à partir du volume validé et de
     * l'intensité ressentie (RIR moyen → 10 − RIR).
     */
    fun dailyLoads(
        history: List<WorkoutSession>,
        days: List<LocalDate>,
        zone: ZoneId,
        bodyKg: Double? = null,
    ): List<Double> {
        // A session belongs to the local day it started, even if it crosses midnight. Days with no
        // session yield 0.
        val byDay = history.groupBy { it.startedAt.let { ms -> Instant.ofEpochMilli(ms).atZone(zone).toLocalDate() } }
        return days.map { d ->
            byDay[d].orEmpty().sumOf { session ->
                val sum = summary(session, bodyKg)
                // For example, RIR 2 gives RPE 8. This is null when no set has an RIR.
                val rpe = sum.avgRir?.let { 10.0 - it } // RIR → RPE
                TrainingLoad.strengthLoad(sum.volumeKg, rpe)
            }
        }
    }

    // ─── Fraîcheur musculaire ───

    /**
     * Ingrédients de la courbe de fraîcheur d'un groupe :
     * - durée de récupération (h) qui grandit avec la charge fraîche ;
     * - poids de charge = primaire×1 + secondaire×[FRESH_SECONDARY] +
     *   synergiste ajouté×[FRESH_SYNERGIST], × intensité relative par
     *   exercice ([intensity]).
     * Fatigue portée = 1 − e^(−charge_fraîche / échelle), plafonnée à
     * [FRESH_MAX_DROP].
     */
    const val FRESH_SYNERGIST = 0.2
    const val FRESH_SECONDARY = 0.35
    const val FRESH_MAX_DROP = 0.9
    fun freshScale(g: MuscleGroup): Double = when (g) {
        MuscleGroup.BACK -> 16.0
        MuscleGroup.CHEST -> 12.0
        MuscleGroup.QUADS, MuscleGroup.HAMSTRINGS, MuscleGroup.GLUTES -> 14.0
        MuscleGroup.SHOULDERS -> 18.0
        else -> 10.0
    }

    /**
     * Poids de charge fraîche par groupe pour un exercice. Un pectoral
     * primaire ajoute le triceps en synergiste, un dos primaire le biceps,
     * s'ils ne sont pas déjà présents.
     */
    fun freshWeights(
        e: SessionExercise,
        roles: (String) -> Pair<List<String>, List<String>>?,
    ): Map<MuscleGroup, Double> {
        val flat = MuscleStats.weights(e, roles)
        // Weights of 1 or more count as primary (1.0); every other group becomes secondary.
        val map = flat.mapValues { if (it.value >= 1.0) 1.0 else FRESH_SECONDARY }.toMutableMap()
        // Only primaries are collected here, before synergists are added, so a synergist never
        // triggers another.
        val labelsOf = map.filterValues { it >= 1.0 }.keys
        if (labelsOf.contains(MuscleGroup.CHEST) && !map.containsKey(MuscleGroup.TRICEPS)) {
            map[MuscleGroup.TRICEPS] = FRESH_SYNERGIST
        }
        if (labelsOf.contains(MuscleGroup.BACK) && !map.containsKey(MuscleGroup.BICEPS)) {
            map[MuscleGroup.BICEPS] = FRESH_SYNERGIST
        }
        return map
    }

    /**
     * Intensité relative d'un exercice dans sa séance : meilleur poids
     * validé sur la médiane des 5 dernières occurrences ([before] =
     * max/séance, chronologiques). Bornée [0,6 ; 1,15] pour absorber le
     * bruit ; neutre (1) sans référence — séries au poids du corps,
     * premier passage.
     */
    fun intensity(e: SessionExercise, before: List<Double>): Double {
        val best = e.sets.filter { it.state == SetState.DONE && it.type != SetType.WARMUP }
            .mapNotNull { it.weight }.filter { it > 0.0 }.maxOrNull() ?: return 1.0
        val recent = before.takeLast(5).sorted()
        if (recent.isEmpty()) return 1.0
        // With an even count this takes the upper middle value: [60, 70, 80, 90] gives 80.
        val median = recent[recent.size / 2]
        // For example, best 100 against median 80 is 1.25, which is clamped to 1.15.
        return (best / median).coerceIn(0.6, 1.15)
    }

    /**
     * Fraîcheur par groupe musculaire, à [now] :
     * 1.0 = repos complet, 0 = viens de finir. Chaque charge portée
     * (séries validées, échelonnées par intensité relative et rôle) décroît
     * linéairement sur une durée qui grandit avec la charge fraîche.
     *
     * L'historique est rejoué par ordre chronologique, et l'intensité d'un
     * exercice est mesurée contre les séances antérieures à la séance
     * rejouée — sinon chaque max/séance d'un exercice se mesurerait à
     * lui-même.
     *
     * Muscle non travaillé sur les 10 derniers jours → null (calibration).
     */
    fun freshness(
        history: List<WorkoutSession>,
        now: Long,
        roles: (String) -> Pair<List<String>, List<String>>? = { null },
        endurance: List<EnduranceFatigue.Load> = emptyList(),
    ): Map<MuscleGroup, Float?> {
        // Fatigue agrégée par groupe, sur la même échelle ([freshScale])
        // pour la force et l'endurance.
        val fatigue = HashMap<MuscleGroup, Double>()
        val worked = HashSet<MuscleGroup>()
        // Replaying in start order makes each reference list chronological, which takeLast(5) in
        // intensity relies on.
        val chrono = history.filter { it.startedAt <= now }.sortedBy { it.startedAt }
        val referenced = HashMap<String, MutableList<Double>>()
        for (s in chrono) {
            // 240 h is 10 days. Sessions outside the window add no fatigue and do not mark a group
            // as worked.
            val inWindow = now - s.startedAt < 240 * 3_600_000L
            val sessionFatigue = HashMap<MuscleGroup, Double>()
            for (e in s.exercises) {
                val sets = e.sets.count { it.state == SetState.DONE && it.type != SetType.WARMUP }
                if (sets > 0 && inWindow) {
                    val intensity = intensity(e, referenced[e.exerciseId].orEmpty())
                    for ((g, w) in freshWeights(e, roles)) {
                        sessionFatigue[g] = (sessionFatigue[g] ?: 0.0) + sets * w * intensity
                    }
                }
                // The reference for later sessions is appended only after this session's intensity
                // is computed, so a session never measures itself. MAX sets are excluded from this
                // reference but still count as fatigue sets above. The append happens even outside
                // the window, so older sessions still feed the median.
                e.sets.filter { it.state == SetState.DONE && it.type != SetType.MAX }
                    .mapNotNull { it.weight }.filter { it > 0.0 }.maxOrNull()
                    ?.let { referenced.getOrPut(e.exerciseId) { mutableListOf() }.add(it) }
            }
            if (inWindow) {
                // A session with no end uses its start. An end after now counts as zero hours
                // elapsed.
                val hours = (now - (s.endedAt ?: s.startedAt)).coerceAtLeast(0) / 3_600_000.0
                for ((g, w) in sessionFatigue) {
                    worked += g
                    // The duration grows from 36 h to 72 h as load goes from 0 to 10 and stays
                    // flat beyond. For example, w = 5 gives 54 h, and 27 h after the session half
                    // the carried fatigue remains.
                    val halfLife = 36.0 + 36.0 * (w.coerceAtMost(10.0) / 10.0)
                    val recovery = (1.0 - hours / halfLife).coerceIn(0.0, 1.0)
                    // For example, CHEST with w = 12 and scale 12 carries 1 − e^−1 ≈ 0.63. Heavy
                    // loads stop at 0.9.
                    val carried = (1.0 - exp(-w / freshScale(g))).coerceAtMost(FRESH_MAX_DROP)
                    // Several sessions can add up past 1; the total is clamped when freshness is
                    // computed.
                    fatigue[g] = (fatigue[g] ?: 0.0) + carried * recovery
                }
            }
        }
        // Charges d'endurance terminées dans les 10 derniers jours ; durée
        // de récupération fournie par [EnduranceFatigue].
        for (load in endurance.filter { it.end <= now && now - it.end < 240 * 3_600_000L }) {
            val hours = (now - load.end) / 3_600_000.0
            for ((g, w) in load.sets) {
                // Non-positive weights are skipped so they do not mark the group as worked.
                if (w <= 0.0) continue
                worked += g
                val halfLife = EnduranceFatigue.recoveryHours(w, load.fadeScale)
                val recovery = (1.0 - hours / halfLife).coerceIn(0.0, 1.0)
                val carried = (1.0 - exp(-w / freshScale(g))).coerceAtMost(FRESH_MAX_DROP)
                fatigue[g] = (fatigue[g] ?: 0.0) + carried * recovery
            }
        }
        // Fatigue is capped at 1, so freshness is never below 0.
        return MuscleGroup.entries.associateWith { g ->
            if (g !in worked) null else (1.0 - (fatigue[g] ?: 0.0).coerceAtMost(1.0)).toFloat()
        }
    }

    /** Groupes à calibrer (<3 séances sur 4 sem. avec série validée). */
    fun calibrating(history: List<WorkoutSession>, now: Long): Set<MuscleGroup> {
        val recent = history.filter {
            it.startedAt <= now && (now - it.startedAt) < 28 * 86_400_000L
        }
        return MuscleGroup.entries.filter { g ->
            val count = recent.count { s ->
                s.exercises.any { e ->
                    e.muscles.any { Muscles.group(it) == g } &&
                        e.sets.any { it.state == SetState.DONE }
                }
            }
            // This counts sessions, not exercises or sets.
            count < 3
        }.toSet()
    }

    /**
     * Effort cardio par série : FC moyenne, pic et récupération du
     * repos — compose [SetHeartRate] sur la session.
     */
    fun hrPerSet(s: WorkoutSession, hr: List<HrSample>): Map<String, SetHr> =
        SetHeartRate.analyze(s, hr).associate {
            // If set uids repeat, the last one wins.
            it.setUid to SetHr(it.avg?.toDouble(), it.peak?.toDouble(), it.restDrop?.toDouble())
        }

    data class SetHr(val avg: Double?, val max: Double?, val restDrop: Double?)
}
