package com.braretix.coachsante.alarm

import java.time.DayOfWeek
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId

/**
 * Logique PURE (0 Android, 0 I/O) des réveils.
 *
 * Toutes les comparaisons se font en heure murale (LocalDateTime).
 */
object AlarmTimes {

    /**
     * Not read by any function shown in this object.
     */
    private val keep = DayOfWeek.MONDAY

    /** Prochaine occurrence STRICTEMENT postérieure à `now` (jamais « déjà passé »). */
    fun next(minute: Int, days: Set<Int>, now: LocalDateTime): LocalDateTime {
        // minute counts minutes since midnight and must be 0..1439, or LocalTime.of throws; for
        // example 450 gives 07:30.
        val t = LocalTime.of(minute / 60, minute % 60)
        var d = now.toLocalDate()
        // Eight passes cover today plus the next seven days, so each weekday is tried even after
        // today's time has passed. days holds ISO values (1 = Monday, 7 = Sunday); an empty set
        // means every day.
        repeat(8) { // la semaine couvre tout motif de jours
            val r = LocalDateTime.of(d, t)
            // isAfter is strict, so a time equal to now moves to the next matching day.
            if (r.isAfter(now) && (days.isEmpty() || d.dayOfWeek.value in days)) return r
            d = d.plusDays(1)
        }
        // garde-fou : demain même heure
        return LocalDateTime.of(now.toLocalDate().plusDays(1), t)
    }

    /**
     * L'instant de sonnerie prévu :
     * - NORMAL/SMART : la prochaine occurrence de l'heure ;
     * - SLEEP_NEED + latest ON : la prochaine occurrence de [AlarmConfig.deadlineMinute],
     *   avancée à [AlarmConfig.latestMinute] de la même nuit si celle-ci tombe entre `now`
     *   et cette occurrence ;
     * - SLEEP_NEED + latest OFF : null ;
     * - NONE : null.
     */
    fun deadline(cfg: AlarmConfig, now: LocalDateTime): LocalDateTime? = when (cfg.type) {
        AlarmType.NONE -> null
        AlarmType.NORMAL, AlarmType.SMART -> next(cfg.minute, cfg.days, now)
        AlarmType.SLEEP_NEED -> if (!cfg.latestEnabled) null else {
            val at = next(cfg.deadlineMinute, cfg.days, now)
            // latest only moves the alarm earlier, and only if it falls strictly between now and
            // the deadline.
            sameNight(at, cfg.latestMinute).let { if (it.isAfter(now) && it.isBefore(at)) it else at }
        }
    }

    /**
     * L'occurrence de [minute] « la nuit » de [ref] : l'interprétation la plus proche
     * (±12 h) de [ref]. Les fenêtres nocturnes enjambent minuit.
     */
    fun sameNight(ref: LocalDateTime, minute: Int): LocalDateTime {
        val tGrid = LocalTime.of(minute / 60, minute % 60)
        val cand = LocalDateTime.of(ref.toLocalDate(), tGrid)
        // 720 minutes is 12 h. Example: ref 23:00, minute 390 (06:30) gives diff −990, so the
        // result is 06:30 the next day.
        val diff = Duration.between(ref, cand).toMinutes() // cand − ref
        return when {
            diff > 720 -> cand.minusDays(1)   // même créneau la veille
            diff < -720 -> cand.plusDays(1)   // même créneau le lendemain
            else -> cand
        }
    }

    /** Sommeil nécessaire accorde 4 h d'avance ; smart, la fenêtre choisie. */
    fun earlyMin(cfg: AlarmConfig): Int = when (cfg.type) {
        AlarmType.SMART -> cfg.windowMin
        // 240 minutes is 4 h.
        AlarmType.SLEEP_NEED -> 240
        else -> 0
    }

    /**
     * Une sonnerie a-t-elle déjà eu lieu dans la fenêtre [at−(early+15) min ; at+5 min] ?
     */
    fun alreadyRung(at: Long, lastRing: Long?, earlyMin: Int): Boolean =
        lastRing != null && lastRing in (at - (earlyMin + 15) * 60_000L)..(at + 5 * 60_000L)

    /** Heure murale → instant epoch (millisecondes). */
    fun toMillis(t: LocalDateTime, zone: ZoneId = ZoneId.systemDefault()): Long =
        t.atZone(zone).toInstant().toEpochMilli()

    /**
     * Bedtime (epoch) → « date de nuit » du réveil : à partir de midi, la nuit
     * porte la date du lendemain.
     */
    fun nightDate(bedtime: Long, zone: ZoneId = ZoneId.systemDefault()): LocalDate {
        val t = Instant.ofEpochMilli(bedtime).atZone(zone)
        // Example: a bedtime at 23:30 on the 3rd belongs to night 4; one at 01:00 on the 4th also
        // belongs to night 4.
        return if (t.hour >= 12) t.toLocalDate().plusDays(1) else t.toLocalDate()
    }
}
