package com.braretix.coachsante.scoring

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Définit une « journée » non pas minuit→minuit mais **réveil→réveil** :
 * un coucher à minuit de samedi doit compter comme samedi, pas dimanche.
 * Avant [CUTOFF_HOUR], la frontière est le réveil enregistré dans
 * [lastSleepEnd].
 *
 * La valeur est gardée en mémoire seulement : elle ne survit pas à la
 * mort du processus.
 */
object LogicalDay {

    /** Heure avant laquelle on considère encore le soir la veille. */
    const val CUTOFF_HOUR = 4

    /** Fin du dernier sommeil (epoch ms), null si inconnue. */
    @Volatile
    var lastSleepEnd: Long? = null

    /**
     * Le jour J d'un log pris à [now].
     *
     * - à partir de [CUTOFF_HOUR] → ce jour-là ;
     * - avant [CUTOFF_HOUR] → jour courant si [lastWake] se situe entre
     *   minuit et [now], veille sinon.
     */
    fun today(
        now: Long = System.currentTimeMillis(),
        zone: ZoneId = ZoneId.systemDefault(),
        lastWake: Long? = lastSleepEnd,
    ): LocalDate {
        val t = Instant.ofEpochMilli(now).atZone(zone)
        // From 04:00 onward the calendar date applies and lastWake is ignored.
        if (t.hour >= CUTOFF_HOUR) return t.toLocalDate()
        val midnight = t.toLocalDate().atStartOfDay(zone).toInstant().toEpochMilli()
        // A null lastWake is never in range, so before 04:00 it gives the previous day. Example:
        // at 02:30, a wake at 01:00 gives today; a wake yesterday at 07:00 gives yesterday.
        return if (lastWake in midnight..now) t.toLocalDate()
        else t.toLocalDate().minusDays(1)
    }
}
