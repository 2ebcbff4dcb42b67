package com.braretix.coachsante.strength

/** Attente des données de la montre après une séance, avant de les
 *  demander à l'utilisateur. */
object WatchWait {
    /** Délai avant la première invite, puis entre deux invites. */
    const val ASK_AFTER_MS = 30 * 60_000L
    /** Au-delà de 12 h après la fin, la séance n'est plus en attente. */
    const val GIVE_UP_MS = 12 * 3_600_000L

    /**
     * A future endedAt gives negative elapsed time, so the session is not pending.
     */
    fun pending(s: WorkoutSession, now: Long): Boolean {
        val e = s.endedAt ?: return false
        return s.status == SessionStatus.FINISHED && s.linkedWorkout == null &&
            !s.noWatch && s.exercises.isNotEmpty() &&
            (now - e) in 0 until GIVE_UP_MS
    }

    /** Une invite est à lever maintenant (≥ 30 min après la fin et
     *  30 min depuis la dernière invite). */
    fun shouldAsk(s: WorkoutSession, now: Long): Boolean {
        if (!pending(s, now)) return false
        // pending already returned false when endedAt is null, so this cannot throw.
        val e = s.endedAt!!
        val asked = s.watchAskedAt
        // Example: ended at 0, asked at 40 min; the next invite comes at 70 min.
        return now - e >= ASK_AFTER_MS &&
            (asked == null || now - asked >= ASK_AFTER_MS)
    }

    /** Séances utilisables par l'IA : exclut celles encore en attente
     *  de la montre. */
    fun forAi(sessions: List<WorkoutSession>, now: Long): List<WorkoutSession> =
        sessions.filterNot { pending(it, now) }
}
