package com.braretix.coachsante.alarm

/**
 * La décision du réveil, en pur.
 */
object AlarmDecision {
    /**
     * Heure de réveil *résolue* : la plus tôt parmi l'heure de besoin, la borne `latest` et la borne optionnelle
     * `calendar`. L'heure de besoin vient de l'onset observé plus le besoin (`needMin`) ; à défaut d'onset, de
     * l'estimation `estimate`, retenue seulement quand une borne `latest` existe. `null` si rien n'est connu.
     */
    fun sleepNeedTime(
        onset: Long?, needMin: Int, estimate: Long,
        latest: Long?, calendar: Long? = null,
    ): Long? {
        // Minutes are converted to milliseconds in Long, so 480 min gives 28_800_000. With no
        // onset and no latest, the estimate is dropped.
        val needTime = if (onset != null) onset + needMin * 60_000L else estimate.takeIf { latest != null }
        return listOfNotNull(needTime, latest, calendar).minOrNull()
    }

    /**
     * Sonner maintenant, ou attendre ? À l'heure dure (`target`), on sonne quoi qu'il en soit ; avant
     * `target − windowMin`, jamais ; entre les deux, seulement si `light` vaut `true`.
     */
    fun smartShouldRing(now: Long, target: Long, windowMin: Int, light: Boolean?): Boolean {
        if (now >= target) return true
        val windowStart = target - windowMin * 60_000L
        if (now < windowStart) return false
        // Inside the window, an unknown light (null) counts as false, so ringing waits until
        // target.
        return light == true
    }
}
