package com.braretix.coachsante.strength

/**
 * Moteur pur de la séance : état courant (suivant à faire, superset, transitions, repos).
 * 100% sans état interne.
 *
 * Les mutations ne modifient jamais la WorkoutSession reçue.
 */
object SessionEngine {

    // ─── Création depuis une routine ───

    fun fromRoutine(r: Routine, now: Long, defaultRestSec: Int, defaultAutoRest: Boolean): WorkoutSession {
        val exs = r.exercises.map { re ->
            SessionExercise(
                exerciseId = re.exerciseId, name = re.name, muscles = re.muscles,
                restSec = re.restSec, autoRest = re.autoRest, supersetGroup = re.supersetGroup,
                bodyweight = re.bodyweight, timed = re.timed,
                sets = re.sets.map { t ->
                    SetEntry(type = t.type, targetReps = t.reps, targetWeight = t.weight,
                        targetRir = t.rir, restSec = t.restSec, seconds = t.seconds)
                }
            )
        }
        return WorkoutSession(name = r.name, routineId = r.id, startedAt = now, exercises = exs,
            defaultRestSec = defaultRestSec, defaultAutoRest = defaultAutoRest)
    }

    // ─── État courant ───

    /** Prochaine série à exécuter, avec son exercice. Null si tout est fait/ignoré. */
    fun next(s: WorkoutSession): Pair<SessionExercise, SetEntry>? {
        // A running set always takes precedence over focus and superset order.
        s.running?.let { return it }
        // L'exercice en focus prime s'il lui reste une série à faire.
        s.focusExUid?.let { uid ->
            s.exercises.firstOrNull { it.uid == uid }
                ?.sets?.firstOrNull { it.state == SetState.TODO }
                ?.let { return s.exercises.first { e -> e.uid == uid } to it }
        }
        // Supersets : respect de l'ordonnancement A1,B1,A2,B2 avec fallback gracieux si les séries divergent.
        val groups = s.exercises.groupBy { it.supersetGroup ?: it.uid }
        for (ex in s.exercises) {
            val grp = groups[ex.supersetGroup ?: ex.uid]!!
            if (grp.size > 1) {
                // alternance : on attaque les "tours" dans l'ordre, à l'intérieur d'un tour on suit l'ordre des exos
                val minDone = grp.minOf { e -> e.sets.count { it.state == SetState.DONE } }
                // tour courant = minDone ; on cherche la première série TODO qui a atteint ce tour
                for (e in grp) {
                    val todo = e.sets.firstOrNull { it.state == SetState.TODO }
                    if (todo != null && e.sets.count { it.state == SetState.DONE } == minDone) {
                        return e to todo
                    }
                }
            }
            // exercice non-superset (ou groupe épuisé) : série TODO suivante
            val todo = ex.sets.firstOrNull { it.state == SetState.TODO }
            if (todo != null) return ex to todo
        }
        return null // toutes les séries traitées
    }

    // ─── Helpers de mutation (par uid d'exercice / de série) ───

    private fun WorkoutSession.mapSet(uid: String, f: (SetEntry) -> SetEntry): WorkoutSession =
        copy(exercises = exercises.map { ex -> ex.copy(sets = ex.sets.map { if (it.uid == uid) f(it) else it }) })

    private fun WorkoutSession.mapEx(uid: String, f: (SessionExercise) -> SessionExercise): WorkoutSession =
        copy(exercises = exercises.map { if (it.uid == uid) f(it) else it })

    /**
     * Throws NoSuchElementException when no exercise holds this set uid.
     */
    fun exerciseOf(s: WorkoutSession, setUid: String): SessionExercise =
        s.exercises.first { ex -> ex.sets.any { it.uid == setUid } }

    // ─── Échauffement ───

    fun endWarmup(s: WorkoutSession, at: Long) =
        if (s.warmingUp) s.copy(warmupEndedAt = at.coerceAtLeast(s.warmupStartedAt!!)) else s

    /** Reprend un échauffement terminé tant qu'aucune série n'a été validée. */
    fun resumeWarmup(s: WorkoutSession): WorkoutSession =
        if (s.warmupStartedAt != null && s.warmupEndedAt != null && s.doneSets == 0) {
            // Resuming is allowed only while doneSets is 0.
            s.copy(warmupEndedAt = null)
        } else s

    // ─── Promotion (l'utilisateur passe sur un autre exercice) ───

    fun promote(s: WorkoutSession, exUid: String): WorkoutSession {
        val idx = s.exercises.indexOfFirst { it.uid == exUid }
        if (idx < 0) return s
        val ex = s.exercises[idx]
        // Superset members and exercises with a finished set are never moved.
        if (ex.supersetGroup != null) return s
        if (ex.sets.any { it.state == SetState.DONE }) return s
        // Dernier bloc déjà commencé (série faite ou en cours) ; on insère juste après. Un bloc déjà commencé me bloque ;
        // un futur bloc NON commencé ne doit pas m'empêcher de remonter avant lui.
        val anchorIdx = s.exercises.indexOfLast {
            // The exercise itself is excluded so that its own RUNNING set cannot act as the
            // anchor.
            it.uid != exUid && it.sets.any { it.state == SetState.DONE || it.state == SetState.RUNNING }
        }
        val insertAt = anchorIdx + 1
        // The exercise already sits at or before the slot after the last started block, so the
        // order is left unchanged.
        if (insertAt >= idx) return s
        val anchor = s.exercises[insertAt]
        // When the slot belongs to a superset, insert at that group's first member so the moved
        // exercise lands ahead of the group rather than among its members. If that group is the
        // last started block, insert after its last member instead.
        val target = if (anchor.supersetGroup != null) {
            if (anchorIdx >= 0 && s.exercises[anchorIdx].supersetGroup == anchor.supersetGroup) {
                minOf(s.exercises.indexOfLast { it.supersetGroup == anchor.supersetGroup } + 1, idx)
            } else {
                s.exercises.indexOfFirst { it.supersetGroup == anchor.supersetGroup }
            }
        } else {
            insertAt
        }
        val list = s.exercises.toMutableList()
        // target is never above idx, so removing at idx first does not shift the insertion index.
        list.add(target, list.removeAt(idx))
        return s.copy(exercises = list)
    }

    // ─── Transitions de série ───

    fun startSet(s: WorkoutSession, setUid: String, now: Long): WorkoutSession {
        // Promotion de l'exercice, puis fin de l'échauffement et du repos en cours.
        val exUid = exerciseOf(s, setUid).uid
        // Promotion runs on the incoming state, and only then do the warm-up and any pending rest
        // end at now.
        val promoted = endRest(endWarmup(promote(s, exUid), now), now)
        // une seule en cours à la fois : on repasse les autres RUNNING en TODO
        val cleared = promoted.copy(
            exercises = promoted.exercises.map { ex ->
                ex.copy(sets = ex.sets.map { if (it.state == SetState.RUNNING) it.copy(state = SetState.TODO) else it })
            }
        )
        // startedAt is reset on every start, so restarting a set discards its earlier start time.
        return cleared.mapSet(setUid) { it.copy(state = SetState.RUNNING, startedAt = now) }
    }

    fun finishSet(
        s: WorkoutSession, setUid: String, reps: Int, weight: Double, rir: Int?, now: Long
    ): WorkoutSession {
        // Promotion de l'exercice avant de valider la série.
        val exUid = exerciseOf(s, setUid).uid
        val promoted = endRest(promote(s, exUid), now)
        val endedWarm = if (promoted.warmingUp) {
            // The warm-up is back-dated by 3 s per rep, clamped to 15–120 s. For example, 10 reps
            // end it 30 s before now, 2 reps give 15 s and 50 reps give 120 s. endWarmup still
            // keeps the end at or after warmupStartedAt.
            val duration = (reps.coerceAtLeast(1) * 3_000L).coerceIn(15_000L, 120_000L)
            endWarmup(promoted, now - duration)
        } else promoted
        val endedSet = endedWarm.mapSet(setUid) {
            // A set validated without being started keeps startedAt == endedAt, which means zero
            // duration.
            it.copy(state = SetState.DONE, startedAt = it.startedAt ?: now, endedAt = now, reps = reps, weight = weight, rir = rir)
        }
        val doneEx = exerciseOf(endedSet, setUid)
        // Rest starts automatically only when auto-rest applies and the superset round is
        // complete. Otherwise the session is returned without rest.
        if (autoRest(endedSet, doneEx) && restAllowedAfter(endedSet, doneEx)) {
            return startRest(endedSet, setUid, now)
        }
        // pas de repos auto → l'utilisateur déclenche manuellement (start rest)
        return endedSet
    }

    // ─── Auto-repos ───

    fun autoRest(s: WorkoutSession, ex: SessionExercise): Boolean = ex.autoRest ?: s.defaultAutoRest

    /** En superset, on ne repose qu'entre les tours (quand tous les exos du groupe ont même nb de DONE). */
    fun restAllowedAfter(s: WorkoutSession, ex: SessionExercise): Boolean {
        val grp = ex.supersetGroup ?: return true
        val members = s.exercises.filter { it.supersetGroup == grp }
        val counts = members.map { m -> m.sets.count { it.state == SetState.DONE } }
        // True only when all members have the same DONE count. For example, A 2 and B 2 is true,
        // while A 2 and B 1 is false.
        return counts.distinct().size == 1
    }

    fun restSecFor(s: WorkoutSession, setUid: String): Int {
        val ex = exerciseOf(s, setUid)
        val set = ex.sets.first { it.uid == setUid }
        // Priority is set, then exercise, then the session default.
        return set.restSec ?: ex.restSec ?: s.defaultRestSec
    }

    fun startRest(s: WorkoutSession, afterSetUid: String, now: Long): WorkoutSession {
        // Le repos est rattaché à la série qui le précède.
        val withStart = s.mapSet(afterSetUid) { it.copy(restStartedAt = now) }
        return withStart.copy(
            rest = RestState(afterSetUid = afterSetUid, startedAt = now, plannedSec = restSecFor(s, afterSetUid))
        )
    }

    /** Ajuste la cible. La durée totale ne descend jamais sous le temps déjà écoulé. */
    fun adjustRest(s: WorkoutSession, deltaSec: Int, now: Long): WorkoutSession {
        val rest = s.rest ?: return s
        // The lowest allowed adjustSec keeps plannedSec + adjustSec at or above the elapsed time,
        // rounded up to whole seconds. With 90 s planned and 30.2 s elapsed, that is -90 + 31 =
        // -59.
        val minAdjust = -rest.plannedSec + ((rest.elapsedMs(now) + 999L) / 1000).toInt()
        return s.copy(
            rest = rest.copy(adjustSec = (rest.adjustSec + deltaSec).coerceAtLeast(minAdjust))
        )
    }

    /** Fige le temps de repos jusqu'à la reprise. */
    fun pauseRest(s: WorkoutSession, now: Long): WorkoutSession {
        val rest = s.rest ?: return s
        if (rest.pausedAt != null) return s
        return s.copy(rest = rest.copy(pausedAt = now))
    }

    /** Reprend le chrono sans perdre le temps déjà consommé. */
    fun resumeRest(s: WorkoutSession, now: Long): WorkoutSession {
        val rest = s.rest ?: return s
        val pausedAt = rest.pausedAt ?: return s
        return s.copy(
            rest = rest.copy(pausedAt = null, pausedTotalMs = rest.pausedTotalMs + (now - pausedAt))
        )
    }

    fun endRest(s: WorkoutSession, now: Long): WorkoutSession {
        val rest = s.rest ?: return s
        // The clamp keeps restEndedAt from being earlier than the rest start.
        val clamped = now.coerceAtLeast(rest.startedAt)
        val withEnd = s.mapSet(rest.afterSetUid) { it.copy(restEndedAt = clamped) }
        return withEnd.copy(rest = null)
    }

    // ─── Contrôle de séance ───

    fun pauseSession(s: WorkoutSession, now: Long): WorkoutSession {
        if (s.pausedAt != null) return s
        // La pause de séance fige aussi le repos.
        return pauseRest(s, now).copy(pausedAt = now)
    }

    fun resumeSession(s: WorkoutSession, now: Long): WorkoutSession {
        // Resuming the session also resumes the rest, even one paused before the session pause.
        val pausedAt = s.pausedAt ?: return s
        return resumeRest(s, now).copy(
            pausedAt = null,
            pausedTotalMs = s.pausedTotalMs + (now - pausedAt)
        )
    }

    fun finish(s: WorkoutSession, now: Long): WorkoutSession {
        val withoutRest = endRest(s, now)
        // The rest is closed first and any open pause is folded into pausedTotalMs before endedAt
        // is set.
        val finalized = resumeSession(withoutRest, now)
        // test de max "fait" si la séance est un test de max OU si une série MAX a été faite
        val maxDone = finalized.maxTest || finalized.allSets.any { (_, st) -> st.type == SetType.MAX && st.state == SetState.DONE }
        // Aucune série ne reste en cours : les séries RUNNING repassent à faire.
        val normalized = finalized.copy(
            exercises = finalized.exercises.map { ex ->
                ex.copy(sets = ex.sets.map {
                    if (it.state == SetState.RUNNING) it.copy(state = SetState.TODO) else it
                })
            }
        )
        return normalized.copy(endedAt = now, status = SessionStatus.FINISHED, maxTest = maxDone)
    }

    // ─── Ajustements ponctuels ───

    fun addSet(s: WorkoutSession, exUid: String): WorkoutSession = s.mapEx(exUid) { ex ->
        val last = ex.sets.lastOrNull()
        ex.copy(sets = ex.sets + SetEntry(
            type = last?.type ?: SetType.NORMAL,
            targetReps = last?.reps ?: last?.targetReps ?: 10,
            targetWeight = last?.weight ?: last?.targetWeight ?: 0.0,
            targetRir = last?.targetRir, restSec = last?.restSec
        ))
    }

    fun duplicateSet(s: WorkoutSession, setUid: String): WorkoutSession {
        val ex = exerciseOf(s, setUid)
        val i = ex.sets.indexOfFirst { it.uid == setUid }
        val src = ex.sets[i]
        // Performed reps and weight become the targets of the copy, which is inserted right after
        // the source set.
        val copy = SetEntry(type = src.type, targetReps = src.reps ?: src.targetReps,
            targetWeight = src.weight ?: src.targetWeight, targetRir = src.targetRir,
            restSec = src.restSec, tempo = src.tempo)
        return s.mapEx(ex.uid) { e ->
            val list = e.sets.toMutableList(); list.add(i + 1, copy); e.copy(sets = list)
        }
    }

    fun removeSet(s: WorkoutSession, setUid: String): WorkoutSession {
        // Supprime la série. Le repos lié à cette série est annulé.
        var next = s.copy(exercises = s.exercises.map { ex -> ex.copy(sets = ex.sets.filterNot { it.uid == setUid }) })
        // A rest tied to the removed set is dropped with it.
        if (next.rest?.afterSetUid == setUid) next = next.copy(rest = null)
        return next
    }

    fun editSet(s: WorkoutSession, setUid: String, f: (SetEntry) -> SetEntry): WorkoutSession = s.mapSet(setUid, f)
    fun editExercise(s: WorkoutSession, exUid: String, f: (SessionExercise) -> SessionExercise): WorkoutSession = s.mapEx(exUid, f)

    // ─── Édition d'exercices (ajout/retrait/remplacement/réordonnancement) ───
    fun addExercise(s: WorkoutSession, exerciseId: String, name: String, muscles: List<String>, sets: Int = 3, bodyweight: Boolean = false): WorkoutSession {
        val ex = SessionExercise(exerciseId = exerciseId, name = name, muscles = muscles,
            bodyweight = bodyweight, sets = List(sets) { SetEntry() })
        return s.copy(exercises = s.exercises + ex)
    }
    fun replaceExercise(s: WorkoutSession, exUid: String, exerciseId: String, name: String, muscles: List<String>, bodyweight: Boolean = false): WorkoutSession =
        s.mapEx(exUid) { it.copy(exerciseId = exerciseId, name = name, muscles = muscles, bodyweight = bodyweight) }
    fun removeExercise(s: WorkoutSession, exUid: String): WorkoutSession =
        s.copy(exercises = s.exercises.filterNot { it.uid == exUid })
    fun moveExercise(s: WorkoutSession, exUid: String, delta: Int): WorkoutSession {
        val i = s.exercises.indexOfFirst { it.uid == exUid }
        // delta is clamped to the list bounds, so a large move stops at the first or last
        // position.
        val j = (i + delta).coerceIn(0, s.exercises.lastIndex)
        if (i < 0 || i == j) return s
        val list = s.exercises.toMutableList(); list.add(j, list.removeAt(i)); return s.copy(exercises = list)
    }
    /** Lie/délie cet exercice avec le voisin suivant en superset (groupe partagé). */
    fun toggleSupersetWithNext(s: WorkoutSession, exUid: String): WorkoutSession {
        val i = s.exercises.indexOfFirst { it.uid == exUid }
        if (i < 0 || i >= s.exercises.lastIndex) return s
        val a = s.exercises[i]; val b = s.exercises[i + 1]
        // If both already share a group, only these two are unlinked and other members keep the
        // group. Otherwise b joins a's group, or both get a new one.
        return if (a.supersetGroup != null && a.supersetGroup == b.supersetGroup) {
            s.mapEx(b.uid) { it.copy(supersetGroup = null) }.mapEx(a.uid) { it.copy(supersetGroup = null) }
        } else {
            val g = a.supersetGroup ?: newId()
            s.mapEx(a.uid) { it.copy(supersetGroup = g) }.mapEx(b.uid) { it.copy(supersetGroup = g) }
        }
    }
}
