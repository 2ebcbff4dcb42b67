/*
 * Builds the display model of the live workout card from a WorkoutSession and a wall-clock time,
 * and turns the card's buttons back into new sessions through SessionEngine. of() picks the
 * focused set (the running set, otherwise SessionEngine.next), ranks the session into a Phase,
 * then fills the title, text, chrono and actions for that phase. apply() maps each Action onto one
 * SessionEngine call. The time is always passed in, so rest text and restLeft only reflect the
 * moment of the call and the caller must rebuild the model as time passes and after each apply.
 */
package com.braretix.coachsante.strength

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * Modèle + machine d'état pures de la carte de séance EN DIRECT. Aucune dépendance
 * Android (aucun Context/Notification).
 *
 * Pas de minuterie ici : les étapes DÉFINISSENT les échéances en timestamps wall-clock
 * (chrono.base = startedAt + pausedTotalMs ; fin de repos = rest.endsAt()).
 */
object LiveCard {

    /**
     * Chosen in of() by a fixed priority: session pause, then running set, then paused rest, then
     * rest, then next set, otherwise ALL_DONE.
     */
    enum class Phase { SET, REST, REST_PAUSED, READY, PAUSED, ALL_DONE }

    /**
     * One value per set of the focused exercise, in set order.
     */
    enum class Seg { DONE, RUNNING, NEXT, TODO }

    enum class Action { START, FINISH, PAUSE, RESUME, SKIP_REST }

    /**
     * Chronomètre de la carte. [countDown] vrai : décompte jusqu'à [base] (repos en
     * cours) ; sinon le chiffre monte depuis [base] (durée de série / de séance écoulée).
     */
    data class Chrono(val base: Long, val countDown: Boolean)

    /**
     * Built only by of(); for REST and REST_PAUSED, title carries the rest time and text names the
     * upcoming set.
     */
    data class Model(
        val phase: Phase,
        val title: String,
        /** Ligne de détail, ex. "Série 3 · 70 kg × 8 · ♥ 140" ; sens selon la phase. */
        val text: String,
        val sub: String,
        val setIndex: Int,
        val setCount: Int,
        val segments: List<Seg>,
        val chrono: Chrono?,
        val chip: String?,
        val actions: List<Action>,
        val heartRate: Int?,
        /** Fraction 0..1 du repos restant ; non-null pendant REST/REST_PAUSED. */
        val restLeft: Float? = null,
    )

    /** Kilos lisibles sans décimale inutile : 70.0→"70", 62.5→"62,5" (virgule FR). */
    private val kg = DecimalFormat(
        "0.#", DecimalFormatSymbols(Locale.FRANCE),
    )

    /** Charge lisible : "kg × reps", poids du corps, ou "N s" pour un exercice chronométré. */
    fun load(ex: SessionExercise, set: SetEntry): String {
        /**
         * With no recorded weight, the target weight is shown.
         */
        val w = set.weight ?: set.targetWeight
        /**
         * Example with 8 reps: bodyweight at 0.0 gives "Poids du corps × 8", bodyweight at 10.0
         * gives "+10 kg × 8", and a 62.5 load gives "62,5 kg × 8"; timed exercises fall back to
         * targetReps as seconds.
         */
        return if (ex.timed) "${set.seconds ?: set.targetReps} s"
        else "${if (BodyweightLoad.isBodyweight(ex) && w <= 0.0) "Poids du corps" else
            "${if (BodyweightLoad.isBodyweight(ex)) "+" else ""}${kg.format(w)} kg"} × ${set.reps ?: set.targetReps}"
    }

    /** Durée en m:ss (jamais ss > 59, jamais négatif). */
    fun mmss(ms: Long): String {
        // Example: 125999 ms gives 125 s and "2:05"; a negative span gives "0:00".
        val total = (ms.coerceAtLeast(0L) / 1000L)
        return "%d:%02d".format(total / 60L, total % 60L)
    }

    fun of(s: WorkoutSession, now: Long, heartRate: Int? = null): Model {
        val running = s.running
        val next = SessionEngine.next(s)
        val rest = s.rest
        val focus = running ?: next
        val ex = focus?.first
        val set = focus?.second
        // The set number is 1-based; it is 0 when nothing is focused.
        val idx = if (ex != null && set != null) ex.sets.indexOfFirst { it.uid == set.uid } + 1 else 0
        // DONE and RUNNING are tested before the uid match, so a running focused set shows
        // RUNNING, not NEXT.
        val segs = ex?.sets?.map {
            when {
                it.state == SetState.DONE -> Seg.DONE
                it.state == SetState.RUNNING -> Seg.RUNNING
                it.uid == set?.uid -> Seg.NEXT
                else -> Seg.TODO
            }
        } ?: emptyList()
        val setCount = ex?.sets?.size ?: 0
        val sub = "${s.name} · ${s.doneSets}/${s.allSets.size} séries"
        // Fréquence cardiaque gardée uniquement dans la plage 30..230.
        val hr = heartRate?.takeIf { it in 30..230 }
        val hrTxt = hr?.let { " · ♥ $it" } ?: ""

        // A paused session wins over everything, even a running set.
        val phase = when {
            s.pausedAt != null -> Phase.PAUSED
            running != null -> Phase.SET
            rest?.pausedAt != null -> Phase.REST_PAUSED
            rest != null -> Phase.REST
            next != null -> Phase.READY
            else -> Phase.ALL_DONE
        }
        return when (phase) {
            // The !! hold here because running is non-null, so the focus is the running set; a
            // missing startedAt makes the chrono start at now.
            Phase.SET -> Model(
                phase, title = ex!!.name,
                text = "Série $idx · ${load(ex, set!!)}$hrTxt",
                sub = sub, setIndex = idx, setCount = setCount, segments = segs,
                chrono = Chrono(running!!.second.startedAt ?: now, countDown = false),
                chip = null, actions = listOf(Action.FINISH, Action.PAUSE),
                heartRate = hr,
            )
            Phase.REST -> {
                // A missing rest end falls back to now, which makes the rest count as already
                // over.
                val end = rest!!.endsAt() ?: now
                val over = now >= end
                // Example: 5 s past the end gives "Repos terminé +0:05"; 90 s before it gives
                // "Repos 1:30".
                val body = if (over) "Repos terminé +${mmss(now - end)}" else "Repos ${mmss(end - now)}"
                val target = if (set != null)
                    "Ensuite : ${ex!!.name} · Série $idx · ${load(ex, set)}" else "Dernière série faite"
                Model(
                    phase, title = body, text = "$target$hrTxt",
                    sub = sub, setIndex = idx, setCount = setCount, segments = segs,
                    chrono = if (over) Chrono(base = end, countDown = false)
                    else Chrono(base = end, countDown = true),
                    chip = null,
                    actions = listOfNotNull(
                        if (set != null) Action.START else null,
                        Action.SKIP_REST, Action.PAUSE,
                    ),
                    heartRate = hr,
                    restLeft = (rest.remainingMs(now).toFloat() /
                        rest.totalMs().coerceAtLeast(1L)).coerceIn(0f, 1f),
                )
            }
            Phase.REST_PAUSED -> {
                val rp = rest!!
                // No chrono while the rest is paused, and no PAUSE action is offered.
                Model(
                    phase, title = "Repos en pause ${mmss(rp.remainingMs(now))}",
                    text = (if (set != null)
                        "Ensuite : ${ex!!.name} · Série $idx · ${load(ex, set)}" else "Dernière série faite") + hrTxt,
                    sub = sub, setIndex = idx, setCount = setCount, segments = segs,
                    chrono = null, chip = "Pause",
                    actions = listOfNotNull(if (set != null) Action.START else null, Action.SKIP_REST),
                    heartRate = hr,
                    restLeft = (rp.remainingMs(now).toFloat() /
                        rp.totalMs().coerceAtLeast(1L)).coerceIn(0f, 1f),
                )
            }
            // running and rest are null here and next is non-null, so the !! hold; the chrono
            // counts session time from startedAt shifted by pausedTotalMs.
            Phase.READY -> Model(
                phase, title = ex!!.name,
                text = "Série $idx · ${load(ex, set!!)}$hrTxt",
                sub = sub, setIndex = idx, setCount = setCount, segments = segs,
                chrono = Chrono(s.startedAt + s.pausedTotalMs, countDown = false),
                chip = "Série $idx", actions = listOf(Action.START, Action.PAUSE),
                heartRate = hr,
            )
            // ex may be null here, so the title falls back to the session name; RESUME is the only
            // action.
            Phase.PAUSED -> Model(
                phase, title = ex?.name ?: s.name,
                text = "Séance en pause" +
                    (if (set != null) " · Série $idx · ${load(ex!!, set)}" else ""),
                sub = sub, setIndex = idx, setCount = setCount, segments = segs,
                chrono = null, chip = "Pause", actions = listOf(Action.RESUME),
                heartRate = hr,
            )
            // No focus here, so idx is 0 and segments is empty.
            Phase.ALL_DONE -> Model(
                phase, title = s.name,
                text = "Toutes les séries sont faites · ouvre Halyn pour terminer",
                sub = sub, setIndex = idx, setCount = setCount, segments = segs,
                chrono = Chrono(s.startedAt + s.pausedTotalMs, countDown = false),
                chip = "Fini", actions = emptyList(), heartRate = hr,
            )
        }
    }

    /** Points de progression : une série faite vaut 2, la série en cours 1. */
    fun progress(segments: List<Seg>): Int =
        segments.sumOf { if (it == Seg.DONE) 2 else if (it == Seg.RUNNING) 1 else 0 }

    /**
     * Applique une action et rend la nouvelle séance. Si SessionEngine refuse un
     * START ou un FINISH, la séance est renvoyée inchangée.
     */
    fun apply(s: WorkoutSession, action: Action, now: Long): WorkoutSession {
        when (action) {
            Action.START -> {
                // A START on a paused session falls through and returns the session unchanged.
                if (s.pausedAt == null) {
                    val next = SessionEngine.next(s)
                    // A null from startSet also leaves the session unchanged.
                    if (next != null) SessionEngine.startSet(s, next.second.uid, now)?.let { return it }
                }
            }
            Action.FINISH -> {
                val run = s.running
                if (run != null) {
                    val set = run.second
                    // The set is finished with its entered reps, weight and rir, each falling back
                    // to its target.
                    SessionEngine.finishSet(
                        s, set.uid, set.reps ?: set.targetReps, set.weight ?: set.targetWeight,
                        set.rir ?: set.targetRir, now,
                    )?.let { return it }
                }
            }
            // These three return the engine result directly, with no unchanged fallback.
            Action.PAUSE -> return SessionEngine.pauseSession(s, now)
            Action.RESUME -> return SessionEngine.resumeSession(s, now)
            Action.SKIP_REST -> return SessionEngine.endRest(s, now)
        }
        return s
    }
}
