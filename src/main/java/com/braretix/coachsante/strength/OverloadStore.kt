package com.braretix.coachsante.strength

import com.braretix.coachsante.data.db.AppDatabase
import com.braretix.coachsante.data.db.KvEntity
import java.time.LocalDate
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * State store for the overloads (accepted targets + pending suggestions), persisted as JSON in the
 * `kv` table. The coach writes suggestions, the user accepts/rejects them.
 *
 * The *decision* policy (accept/reject/base update) is in [decide]; the
 * accept/reject *sets* come from the coach or from the UI — that store is agnostic from the
 * decision source.
 */
class OverloadStore(private val db: AppDatabase) {

    /**
     * ignoreUnknownKeys lets stored JSON with extra fields still decode.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val tSer = ListSerializer(Progression.Target.serializer())
    private val pSer = ListSerializer(Progression.Proposal.serializer())

    /**
     * Unreadable or missing JSON gives an empty map rather than an error. If the stored list
     * repeats an exerciseId, the last entry wins.
     */
    suspend fun targets(): Map<String, Progression.Target> =
        db.kv().get(TARGETS)?.let { runCatching { json.decodeFromString(tSer, it) }.getOrNull() }
            .orEmpty().associateBy { it.exerciseId }

    suspend fun pending(): List<Progression.Proposal> =
        db.kv().get(PENDING)?.let { runCatching { json.decodeFromString(pSer, it) }.getOrNull() }.orEmpty()

    // Reactive variants of [targets] and [pending], re-emitted on every change of the stored value.
    fun observeTargets(): Flow<Map<String, Progression.Target>> =
        db.kv().observe(TARGETS).map { raw ->
            raw?.let { runCatching { json.decodeFromString(tSer, it) }.getOrNull() }
                .orEmpty().associateBy { it.exerciseId }
        }

    fun observePending(): Flow<List<Progression.Proposal>> =
        db.kv().observe(PENDING).map { raw ->
            raw?.let { runCatching { json.decodeFromString(pSer, it) }.getOrNull() }.orEmpty()
        }

    /** The coach suggests: adds proposals (replacing an existing one for the same exercise). */
    suspend fun propose(proposals: List<Progression.Proposal>) {
        // One proposal per exercise: a new one replaces the stored one for the same exerciseId.
        // Duplicates inside the incoming list are all kept.
        val merged = pending().filterNot { p -> proposals.any { it.exerciseId == p.exerciseId } } + proposals
        db.kv().put(KvEntity(PENDING, json.encodeToString(pSer, merged)))
    }

    /** User decision: validate [accepted] (write to targets), drop those rejected. */
    suspend fun decide(accepted: Set<String>, rejected: Set<String>, today: LocalDate = LocalDate.now()) {
        val pending = pending()
        val targets = targets().toMutableMap()
        // Base stays from the first accepted target: with base 60 kg and target 65, accepting 70
        // keeps base 60. A new target takes the proposal's currentKg as base. Reps without a
        // proposed value keep the previous target's. Accepted ids with no pending proposal are
        // ignored.
        pending.filter { it.exerciseId in accepted }.forEach { p ->
            targets[p.exerciseId] = Progression.Target(
                exerciseId = p.exerciseId, name = p.name,
                baseKg = targets[p.exerciseId]?.baseKg ?: p.currentKg,
                targetKg = p.proposedKg, since = today.toString(),
                reps = p.proposedReps ?: targets[p.exerciseId]?.reps
            )
        }
        db.kv().put(KvEntity(TARGETS, json.encodeToString(tSer, targets.values.toList())))
        // Pending kept while undecided; accept/reject removes the decided ones.
        val remaining = pending.filter { it.exerciseId !in accepted && it.exerciseId !in rejected }
        db.kv().put(KvEntity(PENDING, json.encodeToString(pSer, remaining)))
    }

    /** Removes an exercise's target, so it goes back to its base. */
    suspend fun clearTarget(exerciseId: String) {
        // Rewrites the list even when the exercise had no target.
        db.kv().put(KvEntity(TARGETS, json.encodeToString(tSer, targets().values.filterNot { it.exerciseId == exerciseId })))
    }

    /**
     * User confirmation *via chat*: turns the [accept]/[reject] sets (or [all]) into a decision on
     * the pending suggestions via [Progression.chatDecision] and, if there is one, applies it via
     * [decide]. Returns the accepted overloads (for announcement by the coach) — empty if there is
     * no decision: nothing is applied then.
     */
    suspend fun decideInChat(
        accept: Set<String>, reject: Set<String>, all: Boolean,
        today: LocalDate = LocalDate.now(),
    ): List<Progression.Proposal> {
        val proposals = pending()
        val (ok, ko) = Progression.chatDecision(proposals, accept, reject, all)
        // With no decision, neither targets nor pending are rewritten.
        if (ok.isEmpty() && ko.isEmpty()) return emptyList()
        decide(ok, ko, today)
        // Filters the snapshot read before decide, so the accepted proposals are still present
        // here.
        return proposals.filter { it.exerciseId in ok }
    }

    companion object {
        const val TARGETS = "overload.targets"
        const val PENDING = "overload.pending"
    }
}
