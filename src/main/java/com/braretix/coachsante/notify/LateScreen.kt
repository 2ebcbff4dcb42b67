package com.braretix.coachsante.notify

import com.braretix.coachsante.screen.ScreenEvent
import com.braretix.coachsante.screen.ScreenLogic

/**
 * Le pur de l'écran tard le soir.
 *
 * On regarde le téléphone allumé alors qu'il devrait dormir depuis longtemps,
 * et on le nomme quand ça s'installe. Tout ici est pur (aucun téléphone) :
 * [ScreenLogic] découpe les sessions, et c'est ici qu'on décide de parler.
 */
object LateScreen {

    /** Avant cette heure (après minuit), c'est toujours tard. */
    const val END_HOUR = 5

    /** Minutes après l'heure de coucher à partir desquelles c'est tard. */
    const val AFTER_BED_MIN = 30

    /** Le bruit d'un passage, pas une soirée. */
    const val MIN_USE_MIN = 15

    /** Assez pour qu'un rappel n'arrive pas deux fois sur la même histoire. */
    const val SPACING_MIN = 45

    /** Au plus deux rappels par nuit. */
    const val MAX_PER_NIGHT = 2

    /** Écart maximal entre deux sessions fusionnées, et fraîcheur de la dernière. */
    private const val JOIN_MS = 60_000L

    /**
     * Est-il tard maintenant ?
     *
     * Toujours vrai avant [END_HOUR] ; sinon seulement avec une heure de coucher
     * du soir (dès 19 h), une fois [AFTER_BED_MIN] minutes passées.
     */
    fun lateNow(nowMin: Int, bedMin: Int?): Boolean {
        // Before 300 (05:00) it is always late, with or without a bedtime.
        if (nowMin < END_HOUR * 60) return true // après minuit, le jour a tourné
        // mod keeps the result in 0..1439 even for negative input: -60 becomes 1380 (23:00).
        val bed = bedMin?.mod(1440) ?: return false
        // A bedtime after midnight, such as 30 (00:30), fails here and counts only through the
        // 05:00 check.
        if (bed < 19 * 60) return false // un coucher avant le soir ne compte pas
        // From a 23:30 bedtime on, bed + 30 reaches 1440, which nowMin never does, so only the
        // before-05:00 rule applies.
        return nowMin >= bed + AFTER_BED_MIN
    }

    data class Current(val pkg: String, val since: Long, val minutes: Int)

    /**
     * Ce à quoi on en est maintenant, s'il y a quelque chose à nommer.
     *
     * On ne cite que l'écran **allumé maintenant** : un rappel à trois heures
     * pour quelque chose qui s'est terminé à minuit n'aide personne.
     */
    fun current(events: List<ScreenEvent>, now: Long, ownPkg: String): Current? {
        // Fenêtre des trois dernières heures.
        val n = ScreenLogic.usage(events, now - 10_800_000L, now)
        /**
         * Keeps the app whose last merged span ended within the last minute; if several, the one
         * that ended latest wins.
         */
        return n.perApp.entries
            .asSequence()
            .filter { it.key != ownPkg && !ScreenLogic.isLauncher(it.key) }
            .mapNotNull { (pkg, spans) ->
                ScreenLogic.union(spans, JOIN_MS).lastOrNull()?.let { pkg to it }
            }
            .filter { (_, span) -> span.end >= now - JOIN_MS }
            .maxByOrNull { (_, span) -> span.end }
            ?.let { (pkg, span) ->
                val minutes = ((now - span.start) / 60_000L).toInt()
                // Minutes run from the span start to now: a span started 20 minutes ago gives 20,
                // enough to name.
                if (minutes >= MIN_USE_MIN) Current(pkg, span.start, minutes) else null
            }
    }

    /** Ai-je encore le droit de parler, cette nuit ? */
    fun allow(sentThisNight: Int, lastSentAt: Long?, now: Long): Boolean {
        if (sentThisNight >= MAX_PER_NIGHT) return false
        // 45 minutes is 2,700,000 ms; exactly that gap is allowed again.
        return lastSentAt == null || now - lastSentAt >= SPACING_MIN * 60_000L
    }
}
