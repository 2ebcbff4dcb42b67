package com.braretix.coachsante.strength

import com.braretix.coachsante.scoring.DayMetrics
import com.braretix.coachsante.scoring.StatusKind
import com.braretix.coachsante.scoring.WorkoutCategory
import com.braretix.coachsante.scoring.WorkoutSummary
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.abs

/**
 * L'assiduité — l'évidence, pas la culpabilité. Le programme définit ce qu'on prévoit de
 * faire ; les séances — prévues ou non — disent ce qu'on a fait. Les journées excusées
 * ne comptent pas, et un jour SANS moindre donnée n'est pas un « rien » : c'est un
 * « je ne sais pas ».
 */
object Attendance {

    /** Une séance : début, durée en minutes et libellé. */
    data class Seance(val start: Long, val minutes: Int, val label: String)

    /**
     * Toutes les séances de la montre qui comptent, fusionnées avec celles saisies dans
     * l'appli. Jamais deux fois la même : une séance notée ici est souvent aussi une
     * activité enregistrée par la montre.
     */
    fun seances(app: List<WorkoutSession>, watch: List<WorkoutSummary>): List<Seance> {
        /**
         * Uncategorised activities and those under MIN_MINUTES are dropped before matching, so an
         * app session near a dropped activity is still kept on its own.
         */
        val reelles = watch.filter { it.category != WorkoutCategory.OTHER && it.minutes >= MIN_MINUTES }
        /**
         * When an app session has a retained watch copy (linked by id or started within
         * SAME_SESSION_MS), the watch copy is the one counted, with its minutes and label.
         */
        val proprietaires = app.filter { s ->
            (s.exercises.isNotEmpty() || s.routineId != null) &&
                reelles.none { it.id == s.linkedWorkout || abs(it.start - s.startedAt) < SAME_SESSION_MS }
        }
        return (
            reelles.map { Seance(it.start, it.minutes, it.typeLabel) } +
                proprietaires.map {
                    // A session without an end time gives 0 minutes; integer division truncates,
                    // so 59 min 59 s becomes 59.
                    Seance(it.startedAt, ((it.endedAt ?: it.startedAt) - it.startedAt).let { ms -> (ms / 60000L).toInt() }, it.name.ifBlank { "Musculation" })
                }
            ).sortedBy { it.start }
    }

    /** Durée minimale pour qu'une activité de montre compte comme une séance. */
    const val MIN_MINUTES = 15
    /**
     * The gap is strict: two starts exactly 20 minutes apart count as two sessions.
     */
    private const val SAME_SESSION_MS = 20L * 60_000L

    /**
     * Le type de la journée, pour la colorier. Les journées passées sans relevé et sans une
     * seule séance ne sont pas des « rien » : on n'avait pas les données, on ne sait pas.
     */
    enum class Kind { DONE, MISSED, REST, EXTRA, UPCOMING, FUTURE, NO_DATA }

    /**
     * Order matters. NO_DATA is tested before MISSED, and MISSED before planned, so a day with one
     * missed and one done session shows as MISSED. With day null, a past or current day is REST
     * and a later day is FUTURE.
     */
    fun kind(d: LocalDate, day: Day?, today: LocalDate, known: Boolean = day?.known ?: true): Kind = when {
        !known && (day?.count ?: 0) == 0 && d.isBefore(today) -> Kind.NO_DATA
        // Hors programme et sans le moindre signe de vie : pas une journée — on n'avait pas les données.
        day?.inProgram == false && (day?.count ?: 0) == 0 && (day?.planned ?: 0) == 0 && d.isBefore(today) -> Kind.NO_DATA
        (day?.missed ?: 0) > 0 -> Kind.MISSED
        (day?.planned ?: 0) > 0 && d.isBefore(today) -> Kind.DONE
        (day?.planned ?: 0) > 0 && d == today && (day?.count ?: 0) > 0 -> Kind.DONE
        (day?.planned ?: 0) > 0 -> Kind.UPCOMING
        (day?.count ?: 0) > 0 -> Kind.EXTRA
        // Reached only when nothing is planned and nothing was done, so a planned later day stays
        // UPCOMING.
        d.isAfter(today) -> Kind.FUTURE
        else -> Kind.REST
    }

    /** Une journée : les séances faites, et s'il en manquait une. */
    data class Day(
        val count: Int,
        val missed: Int,
        /** Séances prévues CE jour-là. */
        val planned: Int = 0,
        /** Avait-on un relevé ce jour-là ? Sinon, un zéro n'est pas un « pas sorti » — c'est un « je ne sais pas ». */
        val known: Boolean = true,
        /** Le programme prévoyait-il quelque chose ce jour-là ? Sinon, ce n'est pas un « pas sorti » — c'est hors programme. */
        val inProgram: Boolean = true,
    )

    /**
     * L'assiduité d'une semaine : deux nombres qui ne se mélangent pas — les séances
     * prévues d'un côté, les « en plus » de l'autre.
     */
    data class Week(
        /** Séances faites et prévues — aucune autre ne compte dans cette jauge. */
        val done: Int,
        val planned: Int,
        /** Les séances prévues qu'on n'a pas faites, ou annulées aujourd'hui. */
        val missed: List<MissedSessions.Missed>,
        /** Les séances prévues qu'il reste à faire aujourd'hui et après. */
        val upcoming: Int,
        /** Les séances qui n'étaient pas prévues. */
        val extra: Int = 0,
        /** Le type de chaque jour, lundi à dimanche. */
        val kinds: List<Kind> = emptyList(),
    )

    /** Le bilan de la semaine qui contient [today], du lundi au dimanche. */
    fun week(
        today: LocalDate,
        routines: List<Routine>,
        history: List<WorkoutSession>,
        workouts: (LocalDate) -> List<WorkoutSummary>,
        status: (LocalDate) -> StatusKind?,
        skipped: Set<String>,
        since: (Routine) -> LocalDate?,
        zone: ZoneId = ZoneId.systemDefault(),
        hasData: (LocalDate) -> Boolean = { true },
    ): Week {
        // Goes back to the Monday of the same ISO week, six days back on a Sunday.
        val monday = today.with(DayOfWeek.MONDAY)
        val days = days(monday, monday.plusDays(6), today, routines, history, workouts, status, skipped, since, zone, hasData)
        val kinds = (0L..6L).map { monday.plusDays(it) }.map { kind(it, days[it], today) }
        val planned = days.values.sumOf { it.planned }
        // Les manquées d'avant aujourd'hui, sauf les jours sans relevé.
        val past = if (today.isAfter(monday)) {
            // Past misses on days without data are dropped so they match pastPlanned, which also
            // skips those days.
            MissedSessions.compute(routines, history, workouts, status, monday, today.minusDays(1), zone, skipped, since)
                .missed.filter { days[it.date]?.known != false }
        } else emptyList()
        // Only sessions with exercises or a routine can make a routine count as done today.
        val byDay = history.filter { it.exercises.isNotEmpty() || it.routineId != null }
            .groupBy { Instant.ofEpochMilli(it.startedAt).atZone(zone).toLocalDate() }
        // An excused day has nothing planned, so nothing is cancelled or done today either.
        val plannedToday = if (MissedSessions.excused(status(today))) emptyList()
                           else routines.filter { it.plannedOn(today) && since(it)?.isAfter(today) != true }
        val cancelledToday = plannedToday.filter { SkippedSessions.key(it.id, today) in skipped }
        // Cancelled routines are removed first, so a routine both cancelled and done today counts
        // as missed, not done.
        val doneToday = (plannedToday - cancelledToday.toSet()).count {
            MissedSessions.done(it, byDay[today].orEmpty(), workouts(today))
        }
        val missed = past + cancelledToday.map { MissedSessions.Missed(today, it.name, it.kind, true) }
        val pastPlanned = days.filterKeys { it.isBefore(today) }.values.filter { it.known }.sumOf { it.planned }
        // Les séances prévues après aujourd'hui, moins celles déjà annulées.
        val futureUpcoming = days.filterKeys { it.isAfter(today) }.entries.sumOf { (d, day) ->
            day.planned - routines.count { it.plannedOn(d) && SkippedSessions.key(it.id, d) in skipped }
        }.coerceAtLeast(0)
        // Example: 4 planned on known past days, 1 missed, 1 done today gives 4 - 1 + 1 = 4.
        val done = pastPlanned - past.size + doneToday
        // Example: 2 planned today, 1 cancelled, 1 done, 3 still ahead gives 2 - 1 - 1 + 3 = 3.
        val upcoming = plannedToday.size - cancelledToday.size - doneToday + futureUpcoming
        // Only days with nothing planned add extras, so a second session on a planned day counts
        // nowhere.
        val extra = days.filterKeys { !it.isAfter(today) }.values.filter { it.planned == 0 }.sumOf { it.count }
        return Week(done, planned, missed, upcoming, extra, kinds)
    }

    /**
     * La ligne bilan d'une semaine : les séances faites sur les prévues (ou le total quand
     * rien n'est prévu), puis les manquées et les « en plus ».
     */
    fun weekLabel(w: Week): String = buildString {
        if (w.planned > 0) {
            append("${w.done} séance${if (w.done > 1) "s" else ""} sur ${w.planned} prévue${if (w.planned > 1) "s" else ""}")
        } else {
            // With no plan, the extras are the whole week's total.
            append("${w.extra} séance${if (w.extra > 1) "s" else ""} cette semaine")
        }
        if (w.missed.isNotEmpty()) append(" · ${w.missed.size} manquée${if (w.missed.size > 1) "s" else ""}")
        // Without a plan the extras already make the headline, so they are not repeated.
        if (w.planned > 0 && w.extra > 0) append(" · ${w.extra} en plus")
    }


    /**
     * L'état de chaque journée entre deux dates. L'historique est regroupé une seule fois
     * pour toute la plage.
     */
    fun days(
        from: LocalDate,
        to: LocalDate,
        today: LocalDate,
        routines: List<Routine>,
        history: List<WorkoutSession>,
        workouts: (LocalDate) -> List<WorkoutSummary>,
        status: (LocalDate) -> StatusKind?,
        skipped: Set<String>,
        since: (Routine) -> LocalDate?,
        zone: ZoneId = ZoneId.systemDefault(),
        /** Un relevé existe-t-il CE jour-là ? Sinon, un zéro n'est pas un « pas sorti » — c'est un « je ne sais pas ». */
        hasData: (LocalDate) -> Boolean = { true },
    ): Map<LocalDate, Day> {
        if (to.isBefore(from)) return emptyMap()
        val faites = history.groupBy { java.time.Instant.ofEpochMilli(it.startedAt).atZone(zone).toLocalDate() }
        // Les manqués passés — aujourd'hui est compté à part, plus bas.
        val hier = today.minusDays(1)
        // Misses stop at yesterday; today's misses are only its cancelled sessions.
        val end = minOf(to, hier)
        val manques = if (end.isBefore(from)) emptyMap()
            else MissedSessions.compute(routines, history, workouts, status, from, end, zone, skipped, since)
                .missed.groupingBy { it.date }.eachCount()
        val debut = routines.associate { it.id to since(it) }
        return generateSequence(from) { it.plusDays(1) }.takeWhile { !it.isAfter(to) }.associateWith { d ->
            val prevues = if (MissedSessions.excused(status(d))) emptyList()
                          else routines.filter { it.plannedOn(d) && debut[it.id]?.isAfter(d) != true }
            val count = if (d.isAfter(today)) 0 else Attendance.seances(faites[d].orEmpty(), workouts(d)).size
            // On ne sait pas les séances d'un jour sans relevé : ni « faites » ni « manquées » — l'état l'avoue tout seul.
            val known = !(d.isBefore(today) && count <= 0 && !hasData(d))
            val missed = when {
                !known -> 0
                // A session planned today and not yet done is not missed.
                d == today -> prevues.count { SkippedSessions.key(it.id, d) in skipped }
                else -> manques[d] ?: 0
            }
            Day(count, missed, prevues.size, known, inProgram = prevues.isNotEmpty() || MissedSessions.excused(status(d)) || ProgramSchedule.covers(d))
        }
    }

    /**
     * Un tableau jour de la semaine × heure, avec le nombre de séances dans chaque case.
     */
    fun hours(seances: List<Seance>, zone: ZoneId = ZoneId.systemDefault()): Array<IntArray> {
        val cells = Array(7) { IntArray(24) }
        for (s in seances) {
            val t = java.time.Instant.ofEpochMilli(s.start).atZone(zone)
            // Monday 1 to Sunday 7 becomes rows 0 to 6; Sunday 18:30 goes in cells[6][18].
            cells[t.dayOfWeek.value - 1][t.hour]++
        }
        return cells
    }

    /**
     * Semaines de suite où l'on a fait au moins une séance, en remontant depuis aujourd'hui.
     * Une semaine en cours encore vide ne casse pas la série — la semaine n'est pas finie.
     */
    fun weekStreak(days: Map<LocalDate, Day>, today: LocalDate): Int {
        val active = days.filterValues { it.count > 0 }.keys
        val weeks = active.map { it.with(DayOfWeek.MONDAY) }.toHashSet()
        var week = today.with(DayOfWeek.MONDAY)
        // An empty current week starts the count from last week: active last week and the week
        // before, none yet this week, gives 2.
        if (week !in weeks) week = week.minusWeeks(1)
        var streak = 0
        while (week in weeks) { streak++; week = week.minusWeeks(1) }
        return streak
    }

    /** A-t-on le moindre relevé pour ce jour-là ? Des pas, une nuit, un pouls, une séance ou des calories actives suffisent. */
    fun hasData(m: DayMetrics?): Boolean {
        if (m == null) return false
        // Zero steps or zero active calories count as no data.
        return (m.steps ?: 0L) > 0 || m.sleep != null || m.restingHr != null || m.hrv != null ||
            m.workouts.isNotEmpty() || (m.activeKcal ?: 0.0) > 0
    }

    /** Le premier jour où l'on peut avoir fait quoi que ce soit : première trace de montre ou première séance, la plus ancienne des deux. */
    fun firstDay(history: List<WorkoutSession>, firstWatchDay: LocalDate?, zone: ZoneId = ZoneId.systemDefault()): LocalDate? =
        listOfNotNull(firstWatchDay, history.minOfOrNull { it.startedAt }?.let { java.time.Instant.ofEpochMilli(it).atZone(zone).toLocalDate() }).minOrNull()
}
