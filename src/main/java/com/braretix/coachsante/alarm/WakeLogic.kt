package com.braretix.coachsante.alarm

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Logique PURE du réveil intelligent — aucun import Android.
 *
 * PRINCIPE : seul le MOUVEMENT engendré par une présence réelle fait foi pour
 * constater un réveil.
 */
object WakeLogic {

    /** Annulation possible jusqu'à CANCEL_AHEAD_MIN avant / après la sonnerie. */
    const val CANCEL_AHEAD_MIN = 180
    /** Sommeil minimal constaté depuis l'endormissement avant de clore la nuit. */
    const val MIN_SLEEP_BEFORE_END_MIN = 180
    /** Sans sonnerie, la nuit ne se clôt pas plus tôt que cet écart avant le réveil prévu. */
    const val END_BEFORE_RING_MIN = 60
    /** Écart toléré entre l'heure armée sur la montre et l'occurrence visée. */
    const val ARMED_TOLERANCE_MIN = 2

    const val WATCH_NORMAL_LEAD_MIN = 2
    const val WATCH_MAX_LEAD_MIN = 20
    /** Fraîcheur maximale du dernier signe de vie de la montre. */
    const val WATCH_SEEN_MAX_MIN = 3

    /** Dernière minute active au plus tard il y a RECENT_MIN pour parler d'éveil en cours. */
    const val RECENT_MIN = 3
    /** Trou maximal (en minutes) toléré dans une série d'activité. */
    const val GAP_MIN = 3
    /** Durée minimale d'une série d'activité soutenue. */
    const val SUSTAINED_MIN = 10
    /** Part minimale de minutes actives dans la série. */
    const val DENSITY = 0.6
    /** Délai après la sonnerie avant de renforcer faute de preuve d'éveil. */
    const val REINFORCE_MIN = 7
    const val STRONG_MOVE = 5.0f

    private const val MIN = 60_000L
    private const val STEPS_PER_MIN = 8
    private const val USE_PER_MIN_MS = 20_000L
    private const val USE_PROOF_MS = 30_000L
    private const val PHONE_STEPS_PROOF = 20
    private const val MOVES_PROOF = 4
    private const val WATCH_STEPS_PROOF = 30.0

    /** Avance de l'alarme-montre : la fenêtre (bornée) pour un SMART, sinon l'avance normale. */
    fun watchLeadMin(type: AlarmType, windowMin: Int): Int =
        if (type == AlarmType.SMART)
            /**
             * Example: a 30-minute window gives 20, and 0 gives 2.
             */
            windowMin.coerceIn(WATCH_NORMAL_LEAD_MIN, WATCH_MAX_LEAD_MIN)
        else WATCH_NORMAL_LEAD_MIN

    /** La montre est armée pour cette occurrence, vivante dans la fenêtre et vue récemment. */
    fun watchReliable(now: Long, target: Long, link: WatchLink): Boolean {
        val armed = link.armedFor ?: return false
        if (abs(armed - target) > ARMED_TOLERANCE_MIN * MIN) return false
        val live = link.liveAt ?: return false
        // Liveness must fall between 25 minutes before the target and one minute after now.
        if (live < target - 25 * MIN || live > now + MIN) return false
        val seen = link.lastSeen ?: return false
        return now - seen <= WATCH_SEEN_MAX_MIN * MIN
    }

    /** Débuts des minutes actives (usage écran, pas téléphone, pas montre, mouvements forts) entre [from] et [to]. */
    fun activeMinutes(s: WakeSignals, from: Long, to: Long): List<Long> {
        val first = from / MIN
        val last = to / MIN
        if (last < first) return emptyList()
        val n = (last - first + 1).toInt()
        val used = LongArray(n)
        val steps = IntArray(n)
        val active = BooleanArray(n)
        fun idx(t: Long): Int = (t / MIN - first).toInt()

        for (sp in s.usage) {
            var t = max(sp.start, from)
            val end = min(sp.end, to)
            while (t < end) {
                // Split at minute boundaries: 10:00:40 to 10:01:30 gives 20 s to 10:00 and 30 s to
                // 10:01.
                val next = min(end, (t / MIN + 1) * MIN)
                idx(t).takeIf { it in 0 until n }?.let { used[it] += next - t }
                t = next
            }
        }
        for (t in s.phoneSteps) {
            idx(t).takeIf { it in 0 until n }?.let { steps[it]++ }
        }
        for (w in s.watchSteps) {
            // At least 1 minute avoids dividing by zero for short samples; 40 steps over 5 minutes
            // gives 8 per minute, which is enough.
            val minutes = ((w.end - w.start) / MIN).coerceAtLeast(1L)
            if (w.steps / minutes < STEPS_PER_MIN) continue
            for (m in max(w.start, from) / MIN..min(w.end, to) / MIN) {
                (m - first).toInt().takeIf { it in 0 until n }?.let { active[it] = true }
            }
        }
        for (t in s.strongMoves) {
            // A strong move is booked to the minute holding t minus 15 s, so a move in the first
            // 15 s of a minute marks the previous minute.
            idx(t - 15_000L).takeIf { it in 0 until n }?.let { active[it] = true }
        }
        val out = ArrayList<Long>()
        for (i in 0 until n) {
            if (active[i] || used[i] >= USE_PER_MIN_MS || steps[i] >= STEPS_PER_MIN) {
                out.add((i + first) * MIN)
            }
        }
        return out
    }

    /** Début de l'activité soutenue en cours (assez longue, assez dense, encore récente), sinon null. */
    fun sustainedSince(s: WakeSignals, now: Long, lookbackMin: Int = 180): Long? {
        val mins = activeMinutes(s, now - lookbackMin * MIN, now)
        if (mins.isEmpty()) return null
        val lastActive = mins.last()
        // now is truncated to its minute start before being compared with the last active minute
        // start.
        if (now / MIN * MIN - lastActive > RECENT_MIN * MIN) return null
        var start = lastActive
        var count = 1
        var i = mins.size - 2
        // Walk back while neighbouring active minutes are at most GAP_MIN + 1 minutes apart, so up
        // to three idle minutes may sit between them.
        while (i >= 0 && start - mins[i] <= (GAP_MIN + 1) * MIN) {
            start = mins[i]
            count++
            i--
        }
        val spanMin = (lastActive - start) / MIN + 1
        if (spanMin < SUSTAINED_MIN) return null
        // Example: a 10-minute span needs at least 6 active minutes (10 × 0.6).
        if (count < spanMin * DENSITY) return null
        return start
    }

    /** Instant de la plus ancienne preuve d'éveil depuis [since], sinon null. */
    fun proofSince(s: WakeSignals, since: Long, now: Long): Long? {
        val c = ArrayList<Long>()
        // Watch stops may precede the ring by 2 minutes, while phone stops may not; awakeAt is
        // taken up to 180 minutes early and clamped to since.
        s.watchStopAt?.takeIf { it >= since - 2 * MIN }?.let { c.add(it) }
        s.phoneStopAt?.takeIf { it >= since }?.let { c.add(it) }
        s.awakeAt?.takeIf { it >= since - 180 * MIN }?.let { c.add(max(it, since)) }
        // Premier déverrouillage suivi d'un usage suffisant de l'écran.
        s.unlocks.filter { it >= since }.firstOrNull { u ->
            s.usage.sumOf { (min(it.end, now) - max(it.start, u)).coerceAtLeast(0L) } >= USE_PROOF_MS
        }?.let { c.add(it) }
        if (s.inUseNow) c.add(now)

        // Rafale de pas téléphone resserrée dans le temps.
        val ps = s.phoneSteps.filter { it >= since }.sorted()
        // With fewer than PHONE_STEPS_PROOF steps the range is empty; otherwise the proof time is
        // the 20th step of the first 20 that fit within 2 minutes.
        for (i in 0..ps.size - PHONE_STEPS_PROOF) {
            if (ps[i + PHONE_STEPS_PROOF - 1] - ps[i] <= 2 * MIN) {
                c.add(ps[i + PHONE_STEPS_PROOF - 1])
                break
            }
        }

        // Cumul des pas montre.
        var sum = 0.0
        for (w in s.watchSteps.filter { it.start >= since - MIN }.sortedBy { it.end }) {
            sum += w.steps
            if (sum >= WATCH_STEPS_PROOF) {
                c.add(w.end)
                break
            }
        }

        // Série de mouvements forts resserrée dans le temps.
        val mv = s.strongMoves.filter { it >= since }.sorted()
        for (i in 0..mv.size - MOVES_PROOF) {
            if (mv[i + MOVES_PROOF - 1] - mv[i] <= 3 * MIN) {
                c.add(mv[i + MOVES_PROOF - 1])
                break
            }
        }

        s.watchSleepEnd?.takeIf { it in since - 30 * MIN..now }?.let { c.add(max(it, since)) }
        // Candidates more than a minute ahead of now are dropped, then the earliest one is kept.
        return c.filter { it <= now + MIN }.minOrNull()
    }

    fun decideRing(now: Long, target: Long, link: WatchLink, s: WakeSignals): RingDecision {
        // Order matters: recent awakeAt, then sustained activity, then a reliable watch, and the
        // phone last.
        s.awakeAt?.takeIf { it in now - 180 * MIN..now }?.let { return RingDecision.AlreadyAwake(it) }
        sustainedSince(s, now)?.let { return RingDecision.AlreadyAwake(it) }
        if (watchReliable(now, target, link)) return RingDecision.WatchFirst(now + REINFORCE_MIN * MIN)
        return RingDecision.Phone
    }

    /**
     * This turns true from 5 s before the 7-minute mark, and only while no proof has appeared
     * since the ring.
     */
    fun shouldReinforce(now: Long, rangAt: Long, s: WakeSignals): Boolean =
        now >= rangAt + REINFORCE_MIN * MIN - 5_000L && proofSince(s, rangAt, now) == null

    /** Fin de nuit : preuve d'éveil après la sonnerie, sinon activité soutenue assez loin de l'endormissement. */
    fun nightEnd(now: Long, onset: Long?, plannedRing: Long?, ringAt: Long?, s: WakeSignals): Long? {
        if (ringAt != null && ringAt <= now) {
            proofSince(s, ringAt, now)?.let { return it }
        }
        if (onset == null) return null
        val since = sustainedSince(s, now) ?: return null
        if (since < onset + MIN_SLEEP_BEFORE_END_MIN * MIN) return null
        // Without a ring yet, the night cannot close earlier than 60 minutes before the planned
        // ring.
        if (plannedRing != null && ringAt == null && now < plannedRing - END_BEFORE_RING_MIN * MIN) return null
        return since
    }

    fun occurrenceToCancel(now: Long, decidedFor: Long?, ringAt: Long?, upcoming: Long?): Long? {
        // A decided occurrence stays cancellable until 180 minutes after it rang; otherwise the
        // next one counts if it lies within 180 minutes, or at most 5 minutes past.
        if (decidedFor != null && ringAt != null && now - ringAt < CANCEL_AHEAD_MIN * MIN) return decidedFor
        return upcoming?.takeIf { it > now - 5 * MIN && it - now <= CANCEL_AHEAD_MIN * MIN }
    }

    fun cancelled(target: Long, doneFor: Long?): Boolean =
        doneFor != null && sameOccurrence(target, doneFor)

    fun sameOccurrence(a: Long, b: Long): Boolean = abs(a - b) <= ARMED_TOLERANCE_MIN * MIN
}
