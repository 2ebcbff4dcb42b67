/*
 * Holds the day rules shared by the home screen, the morning popups, notifications and coach
 * facts. These cover which routines are still planned, readiness from the day's scores, whether a
 * new-night offer is due, and French text lines describing the day for Halyn. Functions keep no
 * state; they read the `HealthState`, routines, workout history and skip keys passed in. `planned`
 * feeds `readiness`, whose result feeds `newNightText`, the question texts and `homeFacts`.
 * Several line helpers (pending, missed, skipped, week, status, night and scores) return either ""
 * or a sentence ending in ". ", so `homeFacts` can concatenate them directly.
 */
package com.braretix.coachsante.ui.screens

import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.data.db.JournalDefEntity
import com.braretix.coachsante.data.db.JournalEntryEntity
import com.braretix.coachsante.scoring.PlannedToday
import com.braretix.coachsante.scoring.Readiness
import com.braretix.coachsante.scoring.ReadinessAdvisor
import com.braretix.coachsante.scoring.ReadinessLevel
import com.braretix.coachsante.scoring.SleepSummary
import com.braretix.coachsante.scoring.StatusKind
import com.braretix.coachsante.strength.DayOverride
import com.braretix.coachsante.strength.MissedSessions
import com.braretix.coachsante.strength.Routine
import com.braretix.coachsante.strength.RoutineKind
import com.braretix.coachsante.strength.SetState
import com.braretix.coachsante.strength.SkippedSessions
import com.braretix.coachsante.strength.WorkoutSession
import com.braretix.coachsante.strength.plannedOn
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.roundToInt

/**
 * Règles de la journée (plan, préparation, décisions du matin, lignes de contexte pour Halyn),
 * communes à l'accueil, aux popups du matin, aux notifications et aux faits du coach.
 */
object TodayCoach {

    /** Clés kv du jour : question posée, pause choisie, « rester actif », nuit déjà vue. */
    fun askedKey(day: LocalDate) = "today.asked.$day"
    /**
     * Like `askedKey`, each key embeds the date's ISO text, so a choice recorded one day is not
     * read on the next.
     */
    fun pausedKey(day: LocalDate) = "today.paused.$day"
    fun stayKey(day: LocalDate) = "today.stay.$day"
    fun nightKey(day: LocalDate) = "today.night.$day"

    /** Signature d'une nuit : fin et durée endormie ; une nuit qui change donne une autre signature. */
    fun nightSig(s: SleepSummary) = "${s.end}:${s.asleepMin}"

    /**
     * Uses the device zone by default; a session started at 23:50 belongs to that date even if it
     * ends after midnight.
     */
    private fun dateOf(ms: Long, zone: ZoneId = ZoneId.systemDefault()) =
        Instant.ofEpochMilli(ms).atZone(zone).toLocalDate()

    /** Séances prévues ce jour, hors annulées et hors déjà faites. */
    fun planned(
        routines: List<Routine>,
        history: List<WorkoutSession>,
        date: LocalDate,
        skipped: Set<String> = emptySet(),
    ): List<PlannedToday> {
        // Ids of routines already finished on that date; sessions without a `routineId` are
        // dropped.
        val doneIds = sessionsOn(history, date).mapNotNull { it.routineId }.toSet()
        return routines
            .filter { it.plannedOn(date) && !it.expired(date) }
            .filter { it.id !in doneIds && SkippedSessions.key(it.id, date) !in skipped }
            .map { r ->
                val kind = when {
                    // The first matching branch wins: a strength routine stays `STRENGTH` even if
                    // its sport says "marche". Otherwise a sport containing "marche" or "walk", in
                    // any case, gives `WALK`, and anything else, including a null sport, gives
                    // `CARDIO`.
                    r.kind == RoutineKind.STRENGTH -> PlannedToday.Kind.STRENGTH
                    r.sport?.lowercase()?.let { "marche" in it || "walk" in it } == true -> PlannedToday.Kind.WALK
                    else -> PlannedToday.Kind.CARDIO
                }
                // Mouvements lourds : au plus 6 répétitions avec charge.
                val heavy = r.exercises.filter { e -> e.sets.any { it.weight > 0 && it.reps <= 6 } }.map { it.name }
                // The last argument totals the sets across exercises: 3 exercises of 4 sets give
                // 12.
                PlannedToday(r.name, kind, heavy, r.exercises.sumOf { it.sets.size })
            }
    }

    /** Préparation du jour à partir des scores du jour et du plan. */
    fun readiness(health: HealthState, date: LocalDate, planned: List<PlannedToday>): Readiness {
        // The score may be null for the day; each input is then passed to the advisor as null.
        val score = health.score(date)
        return ReadinessAdvisor.assess(
            recovery = score?.recovery,
            sleep = score?.sleep,
            asleepMin = health.day(date)?.sleep?.asleepMin,
            needMin = score?.sleepNeed?.totalMin,
            planned = planned,
        )
    }

    /** Le questionnaire du matin : pas encore répondu, une nuit connue, pas d'excuse en cours, et pas « apte ». */
    fun readinessDue(done: Boolean, readiness: Readiness, status: StatusKind?, hasLastNightSleep: Boolean): Boolean =
        !done && hasLastNightSleep && !MissedSessions.excused(status) &&
            readiness.level != ReadinessLevel.GO

    /** Une nouvelle nuit est proposée quand la journée est déjà décidée sur une autre nuit que celle-ci. */
    fun shouldOfferNewNight(storedNight: String?, decided: Boolean, sleep: SleepSummary?): Boolean =
        sleep != null && decided && !storedNight.isNullOrEmpty() && storedNight != "?" && storedNight != nightSig(sleep)

    /** Décisions déjà prises ce jour : séances ajustées pour la date. */
    fun decisions(today: LocalDate, stayed: Boolean, routines: List<Routine>, overrides: List<DayOverride>): DayDecisions {
        // If two routines share an id, `associate` keeps the last one.
        val names = routines.associate { it.id to it.name }
        // Overrides are matched on the date's ISO text; an override whose routine is not in the
        // list is dropped.
        val adjusted = overrides.filter { it.date == today.toString() }.mapNotNull { names[it.routineId] }
        // `paused` is set to false here; `stayed` is taken as given by the caller.
        return DayDecisions(paused = false, stayed = stayed, adjusted = adjusted)
    }

    fun newNightText(
        sleep: SleepSummary,
        sleepScore: Int?,
        recovery: Int?,
        d: DayDecisions,
        readiness: Readiness,
        showReduce: Boolean,
    ): String {
        // For 425 min with score 78 and recovery 64, this gives "Nouvelle nuit reçue : 7 h 05 de
        // sommeil, score 78, récupération 64 %."
        val night = "Nouvelle nuit reçue : ${sleep.asleepMin / 60} h ${(sleep.asleepMin % 60).toString().padStart(2, '0')} de sommeil" +
            (sleepScore?.let { ", score $it" } ?: "") + (recovery?.let { ", récupération $it %" } ?: "") + "."
        // Only the first matching case is mentioned: pause over staying active, over adjusted
        // sessions.
        val before = when {
            d.paused -> " Tu avais choisi la pause ce matin."
            d.stayed -> " Tu avais choisi de rester actif."
            d.adjusted.isNotEmpty() -> " Séance déjà ajustée : ${d.adjusted.joinToString()}."
            else -> ""
        }
        // With `showReduce`, the readiness summary is repeated; otherwise the text says the
        // sessions stay unchanged.
        val advice = if (showReduce) " ${readiness.summary()}" else " Rien ne change pour tes séances."
        return night + before + advice
    }

    /** Message envoyé à Halyn quand la personne choisit de rester active malgré le conseil. */
    fun stayQuestion(readiness: Readiness, withMorning: Boolean = false): String =
        (if (withMorning) "Nouvelle nuit ce matin. " else "") +
            "Je préfère rester actif aujourd'hui malgré l'avis (${readiness.summary()}). " +
            "Comment adapter mes séances du jour sans les reporter ?"

    /**
     * Question sent to Halyn for a day to take gently, built around the readiness summary.
     */
    fun lightQuestion(readiness: Readiness): String =
        "Journée à doser (${readiness.summary()}). Que me conseilles-tu pour rester actif en douceur aujourd'hui ?"

    // ----- Séances faites / manquées -----

    fun sessionsOn(history: List<WorkoutSession>, date: LocalDate): List<WorkoutSession> =
        history.filter { it.endedAt != null && dateOf(it.startedAt) == date }

    /** Une séance en une ligne : nom, durée et séries faites. */
    fun sessionLine(s: WorkoutSession, analyzable: Boolean): String {
        // Elapsed time minus pauses, with integer division: 3,000,000 ms with 300,000 paused gives
        // 45 min. The value is null while the session is unfinished, so the duration is left out.
        val min = s.endedAt?.let { ((it - s.startedAt - s.pausedTotalMs) / 60_000).toInt() }
        // Only `DONE` sets are listed. Missing reps show "—", a missing weight shows 0, and
        // weights are rounded: sets 5 @ 82.6 and 5 @ 85 give "Squat 2×5@83/5@85".
        val exercises = s.exercises.joinToString("; ") { e ->
            val done = e.sets.filter { it.state == SetState.DONE }
            "${e.name} ${done.size}×" + done.joinToString("/") { "${it.reps ?: "—"}@${it.weight?.let { w -> w.roundToInt() } ?: 0}" }
        }
        // An exercise with no done sets still writes "Name 0×", so the exercise part is left out
        // only when the session has no exercises.
        return "« ${s.name} »" + (min?.let { " $it min" } ?: "") + (s.rpe?.let { ", RPE $it" } ?: "") +
            (if (exercises.isNotBlank()) " : $exercises" else "") + if (analyzable) "" else " (non analysée)"
    }

    /**
     * Names of sessions still waiting for watch data, or "" when there are none.
     */
    fun pendingLine(waiting: List<WorkoutSession>): String =
        if (waiting.isEmpty()) "" else "En attente des données de la montre : ${waiting.joinToString { it.name }}. "

    /**
     * The window runs from `days` days back through yesterday, so today is never counted. The
     * default skip set is read from `SkippedSessions.current` at call time.
     */
    fun missed(
        health: HealthState,
        routines: List<Routine>,
        history: List<WorkoutSession>,
        date: LocalDate,
        days: Int = 7,
        skipped: Set<String> = SkippedSessions.current.value,
    ): MissedSessions.Summary = MissedSessions.compute(
        routines = routines,
        history = history,
        workouts = { d -> health.day(d)?.workouts.orEmpty() },
        status = { d -> health.score(d)?.status },
        from = date.minusDays(days.toLong()),
        to = date.minusDays(1),
        skipped = skipped,
        since = { r -> MissedSessions.since(r, history, date) },
    )

    /**
     * Each missed routine gets its day label, plus that day's recovery when it was scored.
     */
    fun missedLine(health: HealthState, missed: MissedSessions.Summary): String =
        if (missed.missed.isEmpty()) "" else
            "Séances prévues non faites : " + missed.missed.joinToString { m ->
                "${m.routine} (${MissedSessions.dayLabel(m.date)}" +
                    (health.score(m.date)?.recovery?.let { ", récupération $it %" } ?: "") + ")"
            } + ". "

    fun skippedLine(routines: List<Routine>, date: LocalDate, skipped: Set<String>): String {
        // Names of the routines the person cancelled for this date.
        val names = routines.filter { SkippedSessions.key(it.id, date) in skipped }.map { it.name }
        return if (names.isEmpty()) "" else "Annulées aujourd'hui par la personne : ${names.joinToString()}. "
    }

    /** Un jour de la semaine en cours : séances prévues et faites. */
    data class WeekDay(val date: LocalDate, val planned: List<String>, val done: List<String>)

    fun week(health: HealthState, routines: List<Routine>, history: List<WorkoutSession>, date: LocalDate): List<WeekDay> {
        /**
         * `dayOfWeek` runs from 1 (Monday) to 7 (Sunday), so a Sunday steps back 6 days to reach
         * its Monday.
         */
        val monday = date.minusDays((date.dayOfWeek.value - 1).toLong())
        return (0..6).map { monday.plusDays(it.toLong()) }.map { d ->
            val done = sessionsOn(history, d).map { it.name } +
                health.day(d)?.workouts.orEmpty().filter { it.minutes >= 15 }.map { it.typeLabel }
            // Unlike `planned`, this list does not drop expired, skipped or already-done routines.
            WeekDay(d, routines.filter { it.plannedOn(d) }.map { it.name }, done)
        }
    }

    fun weekLine(health: HealthState, week: List<WeekDay>): String {
        val planned = week.sumOf { it.planned.size }
        // Says nothing for a week with no plan and no activity.
        if (planned == 0 && week.all { it.done.isEmpty() }) return ""
        // This counts days with at least one session, not sessions: two sessions on Monday count
        // as 1.
        val done = week.count { it.done.isNotEmpty() }
        return "Cette semaine : $planned séances prévues, $done jours avec séance" +
            (health.score(week.last().date.coerceAtMost(LocalDate.now()))?.effort?.let { ", effort du jour $it" } ?: "") + ". "
    }

    fun statusLine(status: StatusKind?, stayActive: Boolean): String = when {
        // A status other than `ACTIVE` takes precedence over the stay-active choice; a null status
        // or `ACTIVE` falls through to it.
        status != null && status != StatusKind.ACTIVE -> "Statut : ${status.label}. "
        stayActive -> "A choisi de rester actif malgré le conseil de pause. "
        else -> ""
    }

    fun nightAndScores(health: HealthState, date: LocalDate): String {
        val s = health.day(date)?.sleep
        val score = health.score(date)
        // Each part appears only when its value exists, and they are joined with ", "; with none,
        // the result is "".
        return listOfNotNull(
            s?.let { "Nuit ${it.asleepMin / 60} h ${(it.asleepMin % 60).toString().padStart(2, '0')} endormi" },
            score?.sleepNeed?.totalMin?.let { "besoin ${it / 60} h ${(it % 60).toString().padStart(2, '0')}" },
            score?.sleep?.let { "score de sommeil $it" },
            score?.recovery?.let { "récupération $it %" },
            score?.hrDipPct?.let { "baisse de FC nocturne ${it.roundToInt()} %" },
        ).joinToString(", ").let { if (it.isEmpty()) "" else "$it. " }
    }

    /** Ligne du journal : « nom oui/non » des entrées renseignées. */
    fun journalLine(defs: List<JournalDefEntity>, entries: List<JournalEntryEntity>): String {
        val byId = defs.associateBy { it.id }
        // Entries whose definition is missing are dropped, and a unit is appended after a space
        // when the definition has one, as in "Eau 2 l".
        return entries.mapNotNull { e -> byId[e.defId]?.let { d -> "${d.label} ${e.value}${d.unit?.let { " $it" } ?: ""}" } }
            .joinToString(", ")
    }

    /** Mode « journée » : une séance déjà faite, ou l'après-midi entamé. */
    fun dayMode(health: HealthState, date: LocalDate, hasSessionToday: Boolean, now: Long): Boolean {
        val t = Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault())
        // True only for today's date, once a session is done today or the local hour reaches 14.
        return date == t.toLocalDate() && (hasSessionToday || t.hour >= 14)
    }

    /**
     * Effort, steps, rounded energy and a non-blank journal, in that order. With none of them, the
     * result is "".
     */
    fun dayContext(health: HealthState, date: LocalDate, energy: Double?, journal: String): String =
        listOfNotNull(
            health.score(date)?.effort?.let { "Effort du jour $it" },
            health.day(date)?.steps?.let { "$it pas" },
            energy?.let { "énergie ${it.roundToInt()} %" },
            journal.takeIf { it.isNotBlank() }?.let { "journal : $it" },
        ).joinToString(", ").let { if (it.isEmpty()) "" else "Journée en cours : $it." }

    /** Contexte de l'accueil pour Halyn. */
    fun homeFacts(
        health: HealthState,
        date: LocalDate,
        planned: List<PlannedToday>,
        sessions: List<String>,
        readiness: Readiness,
        status: StatusKind?,
        waiting: List<WorkoutSession>,
        stayActive: Boolean,
        dayContext: String?,
        extra: String,
    ): String =
        "Accueil du $date. " + nightAndScores(health, date) + statusLine(status, stayActive) +
            "Prévu : ${planned.joinToString { it.name }.ifBlank { "rien" }}. " +
            "Avis : ${readiness.summary()} " +
            "Séances faites : ${sessions.joinToString(" | ").ifBlank { "aucune" }}. " +
            pendingLine(waiting) + (dayContext?.let { "$it " } ?: "") + extra
}
