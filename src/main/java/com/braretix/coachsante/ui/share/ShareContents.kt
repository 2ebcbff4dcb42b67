/*
 * Builds the content of a shareable card for each kind of screen: a day's scores, the day's
 * activity, one strength session, one GPS workout, attendance over a chosen period, biological
 * age, and a health report. rememberShareContent picks one composable builder per ShareKind. Each
 * builder collects its own sources, such as the health state flow, strength repository flows, or
 * one-off loads through produceState. It maps them to a kicker, title, subtitle, headline metrics,
 * an optional visual, a note and extras. A null result means the data has not arrived yet; the
 * builders recompose and return a card once their flows or loads deliver.
 */
package com.braretix.coachsante.ui.share

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.ai.HealthReport
import com.braretix.coachsante.ai.HealthReportStore
import com.braretix.coachsante.ai.HealthReports
import com.braretix.coachsante.ai.ReportPeriod
import com.braretix.coachsante.ai.ReportSection
import com.braretix.coachsante.scoring.BioCategory
import com.braretix.coachsante.scoring.DayScores
import com.braretix.coachsante.scoring.LogicalDay
import com.braretix.coachsante.scoring.StatusTimeline
import com.braretix.coachsante.sport.GeoPoint
import com.braretix.coachsante.sport.RouteStore
import com.braretix.coachsante.sport.Sport
import com.braretix.coachsante.sport.SportInsights
import com.braretix.coachsante.sport.SportSessionReader
import com.braretix.coachsante.strength.Attendance
import com.braretix.coachsante.strength.MissedSessions
import com.braretix.coachsante.strength.SetState
import com.braretix.coachsante.strength.SkippedSessions
import com.braretix.coachsante.strength.StrengthStats
import com.braretix.coachsante.strength.WorkoutSession
import com.braretix.coachsante.ui.F
import com.braretix.coachsante.ui.rememberBodyKg
import com.braretix.coachsante.ui.screens.biology.BiologyData
import com.braretix.coachsante.ui.screens.biology.rememberBioUi
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.min

/**
 * Immutable formatters shared by every builder; this one gives weekday, day, full month name and
 * year in French, and day() capitalises its first letter.
 */
private val dayFmt = DateTimeFormatter.ofPattern("EEEE d MMMM yyyy", Locale.FRENCH)
/**
 * Shorter form with an abbreviated month, used for the period ranges of the attendance and report
 * cards.
 */
private val shortFmt = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.FRENCH)

/** Capitalise une date longue, l'année incluse. */
private fun day(d: LocalDate): String = dayFmt.format(d).replaceFirstChar { it.uppercase() }

/**
 * Construit la [ShareContent] d'un contenu de partage, ou null tant que la donnée
 * partagée n'est pas disponible.
 */
@Composable
fun rememberShareContent(
    container: AppContainer,
    kind: ShareKind,
    arg: String,
    period: SharePeriod,
): ShareContent? = when (kind) {
    // arg holds something different for each kind: an epoch-day string for HOME and ACTIVITY, a
    // session id for SESSION, a URI-encoded workout id for WORKOUT (decoded here), and a period
    // string for REPORT; ATTENDANCE uses period instead and BIOLOGY ignores both.
    ShareKind.HOME -> homeContent(container, arg)
    ShareKind.ACTIVITY -> activityContent(container, arg)
    ShareKind.SESSION -> sessionContent(container, arg)
    ShareKind.WORKOUT -> workoutContent(container, Uri.decode(arg))
    ShareKind.ATTENDANCE -> attendanceContent(container, period)
    ShareKind.BIOLOGY -> biologyContent(container)
    ShareKind.REPORT -> reportContent(container, ReportPeriod.of(arg))
}

/**
 * arg is read as a count of days since the Unix epoch; an empty or non-numeric string falls back
 * to the logical today rather than failing.
 */
private fun dateOf(arg: String): LocalDate =
    arg.toLongOrNull()?.let { LocalDate.ofEpochDay(it) } ?: LogicalDay.today()

// -------------------------- Accueil

@Composable
private fun homeContent(container: AppContainer, arg: String): ShareContent {
    // Collected with the lifecycle, so every new health state recomposes the card and recomputes
    // all values below.
    val health by container.health.state.collectAsStateWithLifecycle()
    val d = dateOf(arg)
    // s is null when the day has no score; the three main metrics then show "—" with no fraction,
    // and the energy metric is dropped.
    val s = health.score(d)

    val date = day(d)
    // A rest day wins over an effort target; a target range of 40..60 gives "Effort visé 40–60",
    // and with neither the subtitle is empty.
    val sub = when {
        s?.restDay == true -> "Jour de repos"
        s?.effortTarget != null -> "Effort visé ${s.effortTarget!!.first}–${s.effortTarget!!.last}"
        else -> ""
    }

    // Fractions assume scores on a 0–100 scale, so a sleep score of 72 fills its gauge to 0.72;
    // listOfNotNull drops only the energy entry when it is missing.
    return ShareContent(
        kicker = "MA JOURNÉE",
        title = date,
        subtitle = sub,
        metrics = listOfNotNull(
            ShareMetric("Sommeil", s?.sleep?.toString() ?: "—", color = SC.sleep, fraction = s?.sleep?.let { it / 100f }),
            ShareMetric("Récupération", s?.recovery?.toString() ?: "—", color = SC.recovery, fraction = s?.recovery?.let { it / 100f }),
            ShareMetric("Effort", s?.effort?.toString() ?: "—", color = SC.effort, fraction = s?.effort?.let { it / 100f }),
            s?.energy?.let { ShareMetric("Énergie", it.toString(), color = SC.energy, fraction = it / 100f) },
        ),
        visual = ShareVisual.Rings(listOf(
            ShareVisual.Ring("Sommeil", s?.sleep, SC.sleepRing),
            ShareVisual.Ring("Récupération", s?.recovery, SC.recoveryRing),
            ShareVisual.Ring("Effort", s?.effort, SC.effortRing),
        )),
        note = health.day(d)?.sleep?.let { sn ->
            val need = s?.sleepNeed ?: return@let null
            "${F.hm(sn.asleepMin)} de sommeil, pour un besoin de ${F.hm(need.totalMin)}."
        },
        extras = buildList {
            // Extras are appended in a fixed order, and each one only when its source value
            // exists, so the list can be empty.
            val sn = health.day(d)?.sleep
            if (sn != null) add(ShareMetric("Sommeil", F.hm(sn.asleepMin), color = SC.sleep))
            if (sn != null && sn.inBedMin > 0) {
                // Efficiency is a fraction turned into a truncated percentage, for example 0.876
                // gives "87"; the inBedMin guard keeps days with no time in bed out.
                add(ShareMetric("Efficacité", (sn.efficiency * 100).toInt().toString(), "%", color = SC.sleep))
            }
            sn?.deepMin?.let { add(ShareMetric("Profond", F.hm(it), color = SC.lilac)) }
            // The sign is written separately, using a true minus character, before the formatted
            // absolute value, so a bank of −45 minutes shows "−" followed by F.hm(45) in the
            // warning colour.
            s?.sleepBankMin?.let { b ->
                val txt = (if (b >= 0) "+" else "−") + F.hm(kotlin.math.abs(b))
                add(ShareMetric("Banque", txt, color = if (b >= 0) SC.good else SC.warn))
            }
            health.day(d)?.hrv?.let { add(ShareMetric("VFC", F.n0(it), "ms", SC.recovery)) }
            // Night heart rate is preferred over resting heart rate, and the label follows
            // whichever value was used.
            health.day(d)?.let { t ->
                (t.nightHr ?: t.restingHr)?.let { hr ->
                    val lbl = if (t.nightHr != null) "FC nuit" else "FC repos"
                    add(ShareMetric(lbl, F.n0(hr), "bpm", SC.bad))
                }
            }
            health.day(d)?.respiratory?.let { add(ShareMetric("Respiration", F.n1(it), "/min", SC.rest)) }
            health.day(d)?.steps?.let { add(ShareMetric("Pas", F.n0(it), color = SC.good)) }
            health.day(d)?.activeKcal?.let { add(ShareMetric("Calories actives", F.n0(it), "kcal", SC.warn)) }
        },
    )
}

// ---------------------------- Mon activité
//
// Séances du jour : celles de musculation notées dans l'application et celles lues
// dans les données santé.

@Composable
private fun activityContent(container: AppContainer, arg: String): ShareContent {
    val health by container.health.state.collectAsStateWithLifecycle()
    // Remembering the flow per space keeps the same collection across recompositions; a new space
    // starts a new one, beginning from an empty history.
    val history by remember(container.space) { container.space.strength.observeHistory() }
        .collectAsStateWithLifecycle(initialValue = emptyList())

    val d = dateOf(arg)
    // The system zone turns each session's epoch-millisecond start into a local date, so only
    // strength sessions started on day d are counted.
    val zone = java.time.ZoneId.systemDefault()
    val day = health.day(d)
    val score = health.score(d)
    // Strength sessions from the app and health-data workouts are merged by Attendance.seances
    // into one list; each entry gives a label and minutes.
    val total = Attendance.seances(
        history.filter { Instant.ofEpochMilli(it.startedAt).atZone(zone).toLocalDate() == d },
        day?.workouts ?: emptyList(),
    )
    val minutes = total.sumOf { it.minutes }

    return ShareContent(
        kicker = "MON ACTIVITÉ",
        title = day(d),
        subtitle = when (total.size) {
            0 -> "Pas de séance"
            1 -> "1 séance"
            else -> "${total.size} séances"
        } + if (minutes > 0) " · ${F.hm(minutes)}" else "",
        metrics = listOfNotNull(
            ShareMetric("Effort", score?.effort?.toString() ?: "—", color = SC.effort, fraction = score?.effort?.let { it / 100f }),
            day?.steps?.let { ShareMetric("Pas", F.n0(it), color = SC.good) },
            (day?.activeKcal ?: day?.totalKcal)?.let {
                // Active calories are preferred; total calories are the fallback, and the label
                // says which one is shown.
                ShareMetric(if (day?.activeKcal != null) "Calories actives" else "Calories", F.n0(it), "kcal", SC.warn)
            },
            day?.distanceM?.takeIf { it >= 100 }?.let {
                // Distances under 100 m are hidden; the rest are shown in km, so 2350 m is passed
                // as 2.35.
                ShareMetric("Distance", F.n1(it / 1000.0), "km", SC.rest)
            },
        ),
        visual = if (total.isNotEmpty()) {
            // At most five sessions are listed; with no session at all, the visual falls back to a
            // single effort ring.
            ShareVisual.Lines(total.take(5).map {
                Triple(it.label, F.hm(it.minutes), SC.effort)
            })
        } else {
            ShareVisual.Rings(listOf(ShareVisual.Ring("Effort", score?.effort, SC.effortRing)))
        },
        extras = buildList {
            if (minutes > 0) add(ShareMetric("Temps d'entraînement", F.hm(minutes), color = SC.effort))
            day?.totalKcal?.let { add(ShareMetric("Calories totales", F.n0(it), "kcal", SC.warn)) }
            day?.floors?.takeIf { it >= 1 }?.let { add(ShareMetric("Étages", F.n0(it), color = SC.lilac)) }
            // This is a plain mean of each workout's average heart rate, not weighted by duration;
            // workouts of 130 and 150 bpm give 140 whatever their lengths.
            day?.workouts?.mapNotNull { it.avgHr }?.takeIf { it.isNotEmpty() }?.let { list ->
                add(ShareMetric("FC moy. séance", F.n0(list.average()), "bpm", SC.bad))
            }
            // The highest maximum across the day's workouts; workouts without a maximum are
            // skipped.
            day?.workouts?.mapNotNull { it.maxHr }?.maxOrNull()?.let {
                add(ShareMetric("FC max", F.n0(it), "bpm", SC.bad))
            }
            day?.restingHr?.let { add(ShareMetric("FC repos", F.n0(it), "bpm", SC.rest)) }
        },
    )
}

// ----------------------------- Séance musculation

@Composable
private fun sessionContent(container: AppContainer, id: String): ShareContent? {
    val bodyKg = rememberBodyKg(container)
    // The load is keyed on id and starts at null, so the card stays null until the repository
    // returns the session, and also when no session has that id.
    val session by produceState<WorkoutSession?>(initialValue = null, id) {
        value = container.space.strength.get(id)
    }
    val s = session ?: return null

    val zone = ZoneId.systemDefault()
    val summary = StrengthStats.summary(s, bodyKg)
    // An unfinished session is measured up to its start time instead of an end; integer division
    // truncates, so 5_399_999 ms gives 89 minutes.
    val minutes = (s.elapsedMs(s.endedAt ?: s.startedAt) / 60_000).toInt()

    // Only DONE sets count; an exercise with none is left out, and the "Exercices" metric counts
    // only the exercises kept.
    val exercises = s.exercises.mapNotNull { ex ->
        val done = ex.sets.filter { it.state == SetState.DONE }
        if (done.isEmpty()) return@mapNotNull null
        // Weight times 100 plus reps makes weight dominate: 60 kg × 8 scores 6008 and beats 57.5
        // kg × 12 at 5762, so reps mostly decide between equal loads.
        val best = done.maxByOrNull { (it.weight ?: 0.0) * 100 + (it.reps ?: 0) }
        // The load suffix is added only for a positive weight, so bodyweight sets show reps alone.
        val charge = best?.weight?.takeIf { it > 0 }?.let { " · ${F.n1(it)} kg" }.orEmpty()
        // Reps come first, then held seconds with an "s", then a dash; three done sets of 8 reps
        // give "3 × 8" followed by any load suffix.
        val reps = best?.reps ?: best?.seconds?.let { "${it}s" } ?: "—"
        Triple(ex.name, "${done.size} × $reps$charge", SC.effort)
    }

    // Des chiffres de PROGRESSION, calculés depuis la vraie séance : le temps de travail
    // effectif vs le repos, les répétitions, le RIR moyen, et la charge la plus lourde
    // soulevée.
    val workMin = (summary.workMs / 60_000).toInt()
    // Work and rest times are truncated to whole minutes, like the session duration.
    val restMin = (summary.restMs / 60_000).toInt()
    // Heaviest load across all done sets; a zero result is discarded, so a bodyweight-only session
    // shows no "Charge max".
    val maxWeight = s.exercises.flatMap { it.sets }
        .filter { it.state == SetState.DONE }
        .mapNotNull { it.weight }
        .maxOrNull()
        ?.takeIf { it > 0 }
    // Timed sets without reps add 0; the "Répétitions" extra appears only when the sum is
    // positive.
    val totalReps = s.exercises.flatMap { it.sets }
        .filter { it.state == SetState.DONE }
        .sumOf { it.reps ?: 0 }

    return ShareContent(
        kicker = "SÉANCE DE MUSCULATION",
        title = s.name.ifBlank { "Musculation" },
        subtitle = day(java.time.Instant.ofEpochMilli(s.startedAt).atZone(zone).toLocalDate()),
        metrics = listOf(
            ShareMetric("Durée", F.hm(minutes), color = SC.rest),
            ShareMetric("Volume", F.n0(summary.volumeKg), "kg", SC.effort),
            ShareMetric("Séries", summary.sets.toString(), color = SC.good),
            ShareMetric("Exercices", exercises.size.toString(), color = SC.lilac),
        ),
        visual = exercises.takeIf { it.isNotEmpty() }?.let { ShareVisual.Lines(it.take(6)) },
        extras = listOfNotNull(
            ShareMetric("Travail réel", F.hm(workMin), color = SC.effort),
            ShareMetric("Repos réel", F.hm(restMin), color = SC.rest),
            summary.avgRir?.let { ShareMetric("RIR moyen", F.n1(it), color = SC.lilac) },
            // Estimation à partir de la séance et du poids du corps.
            StrengthStats.estimatedKcal(s, bodyKg)?.let {
                ShareMetric("Calories (est.)", F.n0(it), "kcal", SC.warn)
            },
            maxWeight?.let { ShareMetric("Charge max", F.n1(it), "kg", SC.effort) },
            if (totalReps > 0) ShareMetric("Répétitions", totalReps.toString(), color = SC.good) else null,
        ),
    )
}

// ----------------------------- Activité sport (GPS)

@Composable
private fun workoutContent(container: AppContainer, id: String): ShareContent? {
    val health by container.health.state.collectAsStateWithLifecycle()
    // The workout is searched for across every day held in the health state; the card stays null
    // until a day containing this id is loaded.
    val w = health.days.asSequence().flatMap { it.workouts }
        .firstOrNull { it.id == id } ?: return null

    val zone = ZoneId.systemDefault()
    // The sport is derived from the type label; its gps flag decides whether a route is fetched at
    // all.
    val sport = Sport.of(w.typeLabel)

    // Parcours : d'abord le cache local, sinon lu dans Health Connect (hors démo et
    // seulement pour les sports GPS), puis mis en cache.
    val pts by produceState<List<GeoPoint>?>(null, id) {
        // Order matters: a cached route returns at once; demo mode, a non-GPS sport or a missing
        // Health Connect client give null without reading; only a route actually read is saved,
        // because also runs only on a non-null route.
        val store = RouteStore(container.db)
        store.get(id)?.let {
            value = it
            return@produceState
        }
        if (container.demo || !sport.gps) {
            value = null
            return@produceState
        }
        val client = container.healthConnect.clientOrNull() ?: run {
            value = null
            return@produceState
        }
        value = SportSessionReader.read(client, id)?.route?.also { store.save(id, it) }
    }

    // Route statistics override the workout record: the route's distance wins, and moving time
    // falls back to the recorded minutes × 60.
    val stats = pts?.let { SportInsights.route(it) }
    val dist = stats?.distanceM ?: w.distanceM
    val moving = stats?.movingSec ?: (w.minutes * 60)
    val bike = sport == Sport.BIKE

    return ShareContent(
        kicker = if (sport == Sport.OTHER) "MON ACTIVITÉ" else sport.label.uppercase(),
        title = w.typeLabel.replaceFirstChar { it.uppercase() },
        subtitle = day(java.time.Instant.ofEpochMilli(w.start).atZone(zone).toLocalDate()) +
            " · " + java.time.Instant.ofEpochMilli(w.start).atZone(zone)
                .format(java.time.format.DateTimeFormatter.ofPattern("HH'h'mm")),
        metrics = listOfNotNull(
            ShareMetric("Durée", F.hm(w.minutes), color = SC.rest),
            dist?.takeIf { it >= 100 }?.let {
                // Shown from 100 m, in km.
                ShareMetric("Distance", F.n1(it / 1000.0), "km", SC.good)
            },
            dist?.takeIf { it >= 200 && moving > 0 }?.let {
                // Average speed needs at least 200 m and positive moving time; 20 000 m in 3600 s
                // gives 20000 / 3600 × 3.6 = 20.0 km/h, and for other sports 3000 s over 10 km
                // gives a pace of 300 seconds, formatted by mmss.
                if (bike) ShareMetric("Vitesse moy.", F.n1(it / moving * 3.6), "km/h", SC.effort)
                else ShareMetric("Allure moy.", SportInsights.mmss((moving / (it / 1000.0)).toInt()), "/km", SC.effort)
            },
            w.avgHr?.let { ShareMetric("FC moyenne", F.n0(it), "bpm", SC.bad) },
            w.kcal?.let { ShareMetric("Calories", F.n0(it), "kcal", SC.warn) },
        ),
        visual = pts?.takeIf { it.size >= 2 }?.let { ShareVisual.Route(it) },
        extras = listOfNotNull(
            w.maxHr?.let { ShareMetric("FC max", F.n0(it), "bpm", SC.bad) },
            stats?.elevationGainM?.let { ShareMetric("Dénivelé +", F.n0(it), "m", SC.lilac) },
            stats?.maxSpeedKmh?.takeIf { bike }?.let { ShareMetric("Vitesse max", F.n0(it), "km/h", SC.effort) },
            stats?.splitsSec?.takeIf { it.isNotEmpty() && !bike }?.minOrNull()?.let {
                // Fastest single-kilometre split, offered only for non-bike sports; the split
                // count below is shown for every sport.
                ShareMetric("Meilleur km", SportInsights.mmss(it), color = SC.good)
            },
            stats?.splitsSec?.size?.takeIf { it > 0 }?.let { ShareMetric("Kilomètres", it.toString(), color = SC.rest) },
        ),
    )
}

// ---------------------------------- Assiduité
//
// Assiduité sur la période choisie par l'utilisateur.

@Composable
private fun attendanceContent(container: AppContainer, p: SharePeriod): ShareContent {
    // The health state feeds both the per-day workout lookup and the status timeline used in the
    // attendance computation.
    val health by container.health.state.collectAsStateWithLifecycle()
    val repo = container.space.strength
    val history by remember(repo) { repo.observeHistory() }
        .collectAsStateWithLifecycle(initialValue = emptyList())
    val routines by remember(repo) { repo.observeRoutines() }
        .collectAsStateWithLifecycle(initialValue = emptyList())
    val skipped by SkippedSessions.current.collectAsState()

    val today = LogicalDay.today()
    val zone = ZoneId.systemDefault()
    // Le futur n'a rien à dire : on s'arrête à aujourd'hui quand la période le dépasse.
    val to = minOf(p.to, today)

    // Les séances manquées sont cherchées sur les 14 derniers jours.
    val since = today.minusDays(14)
    // updatedAt stands in for the health state as a key, so the day map is rebuilt when health
    // data changes, not on every recomposition.
    val dataUpdatedAt = health.updatedAt
    // Produces a map from each date to its attendance record (known, planned, count, missed), with
    // missed sessions looked up since the date 14 days back.
    val days = remember(history, routines, dataUpdatedAt, skipped, p) {
        Attendance.days(
            from = p.from,
            to = to,
            today = today,
            routines = routines,
            history = history,
            workouts = { health.day(it)?.workouts ?: emptyList() },
            status = { StatusTimeline.forDay(health.statusPeriods, it, health.clock)?.kind },
            skipped = skipped,
            since = { MissedSessions.since(it, history, since, zone) },
            zone = zone,
            hasData = { Attendance.hasData(health.day(it)) }, // jours réellement suivis
        )
    }

    // Les jours non suivis ne comptent ni dans les séances faites, ni dans les manquées.
    val known = days.filterValues { it.known }
    // Missed sessions are summed only over known days.
    val missedCount = known.values.sumOf { it.missed }
    // Today counts sessions done but no more than planned, so 2 done for 1 planned gives 1; past
    // days count planned minus missed, floored at zero, so 3 planned with 1 missed gives 2.
    val doneCount = known.entries.sumOf { (d, sc) ->
        if (d == today) min(sc.count, sc.planned) else (sc.planned - sc.missed).coerceAtLeast(0)
    }
    // Sessions on days with nothing planned are counted separately as extras.
    val extsCount = known.values.filter { it.planned == 0 }.sumOf { it.count }
    val totalCount = known.values.sumOf { it.count }
    // Integer percentage truncated: 7 done and 2 missed give 700 / 9 = 77; with neither, the rate
    // and its metric are left out.
    val ratePct = (doneCount + missedCount).takeIf { it > 0 }?.let { doneCount * 100 / it }
    // The week streak is computed on every day in the map, not only the known ones, ending at the
    // capped end date.
    val streak = Attendance.weekStreak(days, today = to)

    // La grille couvre au plus 52 semaines et commence un lundi.
    val gridFrom = maxOf(p.from, to.minusWeeks(52)).with(DayOfWeek.MONDAY)
    // One cell per day from gridFrom through to, inclusive; each kind gets a colour, rest days are
    // drawn at 75% opacity, and any other kind gives a blank cell.
    val cells = generateSequence(gridFrom) { it.plusDays(1) }
        .takeWhile { !it.isAfter(to) }
        .map { d ->
            if (d.isBefore(p.from)) null
            else when (Attendance.kind(d, days[d], today)) {
                Attendance.Kind.DONE -> SC.good
                Attendance.Kind.MISSED -> SC.bad
                Attendance.Kind.REST -> SC.rest.copy(alpha = 0.75f)
                Attendance.Kind.EXTRA -> SC.warn
                Attendance.Kind.NO_DATA -> SC.muted
                else -> null
            }
        }
        .toList()

    return ShareContent(
        kicker = "MON ASSIDUITÉ",
        title = "Du ${shortFmt.format(p.from)} au ${shortFmt.format(to)}",
        subtitle = "$totalCount séance${if (totalCount > 1) "s" else ""} au total",
        metrics = listOfNotNull(
            ShareMetric("Faites", doneCount.toString(), color = SC.good),
            ShareMetric("Ratées", missedCount.toString(), color = if (missedCount > 0) SC.bad else SC.muted),
            ratePct?.let { ShareMetric("Régularité", it.toString(), "%", SC.energy, it / 100f) },
            ShareMetric("Semaines d'affilée", streak.toString(), color = SC.lilac),
            if (extsCount > 0) ShareMetric("En plus", extsCount.toString(), color = SC.warn) else null,
        ),
        visual = ShareVisual.Grid(gridFrom, cells),
        extras = listOf(
            ShareMetric("Jours de repos", known.entries.count { (d, sc) ->
                Attendance.kind(d, sc, today) == Attendance.Kind.REST
            }.toString(), color = SC.rest),
            ShareMetric("Jours non suivis", days.entries.count { (d, sc) ->
                Attendance.kind(d, sc, today) == Attendance.Kind.NO_DATA
            }.toString(), color = SC.muted),
            ShareMetric(
                "Séances par semaine",
                F.n1(totalCount * 7.0 / (ChronoUnit.DAYS.between(p.from, to) + 1).coerceAtLeast(1)),
                color = SC.effort,
            ),
        ),
    )
}

// ------------------------------------ Biologie

@Composable
private fun biologyContent(container: AppContainer): ShareContent? {
    // A null bio means the data is not ready yet, so no card is built.
    val ui = rememberBioUi(container)
    val bio = ui.bio ?: return null
    // Sans âge estimé, la carte indique simplement qu'il manque des données.
    val age = bio.age ?: return ShareContent(
        kicker = "MON ÂGE BIOLOGIQUE",
        title = "Pas encore assez de données",
        subtitle = "",
        metrics = emptyList(),
    )
    // A missing delta is treated as 0 for colours and the gap metric, while the subtitle still
    // receives the raw nullable value.
    val delta = bio.delta ?: 0.0
    // Only markers more than 0.1 year younger are kept, most negative first, with at most two;
    // −1.2 and −0.4 are kept in that order, and −0.05 is dropped.
    val better = bio.markers.filter { (it.deltaYears ?: 0.0) < -0.1 }
        .sortedBy { it.deltaYears }
        .take(2)
        .map { it.label.lowercase() }

    return ShareContent(
        kicker = "MON ÂGE BIOLOGIQUE",
        title = F.n1(age) + " ans",
        subtitle = BiologyData.deltaText(bio.delta).replaceFirstChar { it.uppercase() },
        metrics = listOf(
            ShareMetric("Âge biologique", F.n1(age), "ans",
                if (delta <= 0) SC.good else SC.warn),
            ShareMetric("Âge réel", F.n1(bio.realAgeExact), "ans",
                SC.lilac),
            ShareMetric("Écart", (if (delta > 0) "+" else "") + F.n1(delta), "ans",
                if (delta <= 0) SC.good else SC.warn),
            ShareMetric("Confiance", bio.confidence.toString(), "%",
                SC.rest, bio.confidence / 100f),
        ),
        visual = ShareVisual.Dial(age = age, realAge = bio.realAgeExact),
        note = if (better.isNotEmpty()) "Ce qui me rajeunit : ${better.joinToString(" et ")}." else null,
        extras = BioCategory.entries.mapNotNull { c ->
            val dev = bio.byCategory(c) ?: return@mapNotNull null
            // Categories without a deviation are skipped; a "+" is added only to positive values,
            // and values at or below zero count as good.
            ShareMetric(c.label, (if (dev > 0) "+" else "") + F.n1(dev), "ans",
                if (dev <= 0) SC.good else SC.warn)
        },
    )
}

// -------------------------------------- Bilan

@Composable
private fun reportContent(container: AppContainer, period: ReportPeriod): ShareContent? {
    // The store is remembered per space, so the observed flow is not rebuilt on each
    // recomposition.
    val store = remember(container.space) { HealthReportStore(container) }
    // Emits the saved report for this period, or null until one exists.
    val report by remember(store, period) { store.observe(period) }
        .collectAsStateWithLifecycle(initialValue = null)
    // A facts-only report is never saved, so it is asked for as the report screen does.
    val ensured by produceState<HealthReport?>(null, container.space, period) { value = HealthReports.ensure(container, period) }
    // Daily scores come from the live health state, not from the report, so the averages reflect
    // the data currently loaded.
    val health by container.health.state.collectAsStateWithLifecycle()
    // The saved report wins over the ensured one; with neither, the card stays null.
    val r = report ?: ensured ?: return null

    // Dates that fail to parse become null instead of throwing; either one null removes the date
    // filter below and empties the subtitle.
    val from = runCatching { LocalDate.parse(r.from) }.getOrNull()
    val to = runCatching { LocalDate.parse(r.to) }.getOrNull()
    // Keeps days between from and to inclusive, then only those with a score.
    val week: List<DayScores> = health.days
        .filter { m -> from == null || to == null || (m.localDate >= from && m.localDate <= to) }
        .mapNotNull { health.score(it.localDate) }

    // Each average is truncated: 70, 75 and 81 give 75.33, shown as 75; a score absent on every
    // day gives null, and that metric is dropped.
    fun avg(f: (DayScores) -> Int?): Int? {
        val xs = week.mapNotNull(f)
        return if (xs.isEmpty()) null else xs.average().toInt()
    }

    return ShareContent(
        kicker = "MON BILAN ${period.of.uppercase()}",
        title = r.headline,
        subtitle = if (from != null && to != null)
            "Du ${shortFmt.format(from)} au ${shortFmt.format(to)}"
        else "",
        metrics = listOfNotNull(
            avg { it.sleep }?.let { ShareMetric("Sommeil moyen", it.toString(), color = SC.sleep, fraction = it / 100f) },
            avg { it.recovery }?.let { ShareMetric("Récup moyenne", it.toString(), color = SC.recovery, fraction = it / 100f) },
            avg { it.effort }?.let { ShareMetric("Effort moyen", it.toString(), color = SC.effort, fraction = it / 100f) },
        ),
        visual = ShareVisual.Lines(ReportSection.entries.mapNotNull { s ->
            r.section(s)?.let {
                // Only the trend values "bien" and "a_surveiller" are recognised; any other value
                // is shown as "stable" in the rest colour, and sections the report lacks are
                // skipped, in ReportSection order.
                Triple(s.label, when (it.trend) {
                    "bien" -> "bien"
                    "a_surveiller" -> "à surveiller"
                    else -> "stable"
                }, when (it.trend) {
                    "bien" -> SC.good
                    "a_surveiller" -> SC.warn
                    else -> SC.rest
                })
            }
        }),
    )
}
