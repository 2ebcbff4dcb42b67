/*
 * Holds one strength workout session as an immutable serializable record and derives its timing
 * and progress figures. Elapsed and warmup times come from stored timestamps measured against a
 * clock value passed in by the caller. The set-level views flatten the exercises into exercise–set
 * pairs, which the running-set lookup, the done count and the volume sum all read.
 */
package com.braretix.coachsante.strength

import kotlinx.serialization.Serializable

/** Une séance (état live + résultats). */
@Serializable
data class WorkoutSession(
    val id: String = newId(),
    val name: String = "Séance",
    val routineId: String? = null,
    val startedAt: Long,
    val endedAt: Long? = null,
    val pausedAt: Long? = null,
    val pausedTotalMs: Long = 0,
    val exercises: List<SessionExercise> = emptyList(),
    val rest: RestState? = null,
    val status: SessionStatus = SessionStatus.ACTIVE,
    val defaultRestSec: Int = 120,
    val defaultAutoRest: Boolean = true,
    val linkedWorkout: String? = null,
    val rpe: Int? = null,
    val feeling: String? = null,
    val updatedAt: Long = 0,
    val warmupStartedAt: Long? = null,
    val warmupEndedAt: Long? = null,
    /** Séance sans montre. */
    val noWatch: Boolean = false,
    val watchAskedAt: Long? = null,
    val focusExUid: String? = null,
    val maxTest: Boolean = false,
    val maxAsked: Boolean = false,
    val sport: String? = null,
) {
    /**
     * The end point is endedAt, then pausedAt, then now; e.g. startedAt 0, now 600000 and
     * pausedTotalMs 60000 give 540000, clamped at zero.
     */
    fun elapsedMs(now: Long): Long =
        ((endedAt ?: pausedAt ?: now) - startedAt - pausedTotalMs).coerceAtLeast(0)

    /** Échauffement en cours. */
    val warmingUp: Boolean get() = warmupStartedAt != null && warmupEndedAt == null && status == SessionStatus.ACTIVE
    fun warmupMs(now: Long): Long {
        // A session with no warmup start reports 0.
        val a = warmupStartedAt ?: return 0
        // An open warmup stops at pausedAt before endedAt, the reverse of the order in elapsedMs,
        // and falls back to now.
        val b = warmupEndedAt ?: pausedAt ?: endedAt ?: now
        return (b - a).coerceAtLeast(0)
    }

    /**
     * Rebuilt on each access, in exercise order, then set order.
     */
    val allSets: List<Pair<SessionExercise, SetEntry>> get() =
        exercises.flatMap { ex -> ex.sets.map { ex to it } }

    /**
     * The first RUNNING set in allSets order, or null when none is running.
     */
    val running: Pair<SessionExercise, SetEntry>? get() =
        allSets.firstOrNull { it.second.state == SetState.RUNNING }

    val doneSets: Int get() = allSets.count { it.second.state == SetState.DONE }

    /** Volume total de la séance (somme charge × reps des séries validées).
     * La charge est calculée par BodyweightLoad selon le poids de corps. */
    fun volumeKg(bodyKg: Double?): Double = allSets
        .filter { it.second.state == SetState.DONE }
        .sumOf { (ex, s) -> (s.reps ?: 0) * com.braretix.coachsante.strength.BodyweightLoad.load(ex, s.weight, bodyKg) }
}
