/*
 * Turns the shared health state into the effort, recovery and sleep detail screens, and works out
 * tonight's sleep plan. Each screen collects container.health.state, reads the chosen day, its
 * scores and a 30-day history, and builds an ordered list of Trend cards. Each card holds a shown
 * value, a per-day series, a baseline range, a status, a per-date lookup and a formatter. The list
 * then goes to the matching Orbe detail composable. tonightData is a plain function that combines
 * two weeks of sleep, the day's sleep need, the alarm, the wake goal and a calendar event. The
 * trends extension lays out any Trend list as lazy items.
 */
package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.alarm.AlarmConfig
import com.braretix.coachsante.alarm.AlarmType
import com.braretix.coachsante.alarm.WakeGoals
import com.braretix.coachsante.calendar.CalendarWake
import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.scoring.DayScores
import com.braretix.coachsante.scoring.LogicalDay
import com.braretix.coachsante.scoring.Measure
import com.braretix.coachsante.scoring.Measures
import com.braretix.coachsante.scoring.SleepSummary
import com.braretix.coachsante.scoring.TonightPlan
import com.braretix.coachsante.ui.Better
import com.braretix.coachsante.ui.F
import com.braretix.coachsante.ui.expRangeF
import com.braretix.coachsante.ui.series
import com.braretix.coachsante.ui.rangeF
import com.braretix.coachsante.ui.rememberPlannedEffort
import com.braretix.coachsante.ui.scoreStatus
import com.braretix.coachsante.ui.statusFor
import com.braretix.coachsante.ui.statusForLog
import com.braretix.coachsante.ui.components.Caption
import com.braretix.coachsante.ui.components.KeyValue
import com.braretix.coachsante.ui.components.Status
import com.braretix.coachsante.ui.components.TrendCard
import com.braretix.coachsante.ui.theme.CoachColors
import com.braretix.coachsante.ui.theme.Lucide

import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

import kotlin.math.roundToInt

/** Score history for the detail screens, one value per day (null when not scored yet). */
private fun scoreSeries(state: HealthState, date: LocalDate, f: (DayScores) -> Int?) =
    state.history(date, 30).map { d -> state.score(d.localDate)?.let(f)?.toFloat() }

/** Effort day → OrbeEffortDetail. */
@Composable
fun EffortDetailScreen(
    container: AppContainer,
    date: LocalDate,
    nav: DetailNav,
    insight: @Composable (Modifier) -> Unit,
) {
    // Collected with lifecycle awareness, so every new emission of the health state recomposes the
    // screen. day and score are read against the latest value and may be null, which is why every
    // card falls back to "—".
    val state by container.health.state.collectAsStateWithLifecycle()
    val day = state.day(date)
    val s = state.score(date)
    // The 30-day window ending at date is the x-axis shared by every series on this screen, so the
    // series stay aligned card by card.
    val hist = state.history(date, 30)
    rememberPlannedEffort(container, date, state)

    // Trend arguments are positional: title, shown value, unit, series, colour, baseline range,
    // status, note, icon, per-date lookup, formatter, then zeroBased. A null range, status or note
    // leaves that part out of the card.
    val trends = listOf(
        Trend(
            "Score d'effort", s?.effort?.toString() ?: "—", "%", scoreSeries(state, date) { it.effort },
            CoachColors.effortStart, null, null, null, Lucide.flame,
            { state.score(it)?.effort?.toDouble() },
            { F.n0(it) },
        ),
        Trend(
            "Durée d'exercice", day?.let { F.hm(it.exerciseMinutes) } ?: "—",
            null, series(hist) { it.exerciseMinutes.toDouble() },
            CoachColors.effortEnd,
            s?.baselines?.exerciseMinutes?.let(::rangeF), null, null, Lucide.timer,
            { state.day(it)?.exerciseMinutes?.toDouble() },
            { F.hm(it.roundToInt()) },
        ),
        Trend(
            "FC en journée", day?.hrDayAvg?.let { F.n0(it) } ?: "—", "bpm",
            series(hist) { it.hrDayAvg }, CoachColors.alert,
            s?.baselines?.hrDay?.let(::rangeF),
            statusFor(day?.hrDayAvg, s?.baselines?.hrDay), null,
            Lucide.heartPulse, { state.day(it)?.hrDayAvg },
            { F.n0(it) }, false,
        ),
        Trend(
            "Énergie totale", day?.totalKcal?.let { F.n0(it) } ?: "—", "kcal",
            series(hist) { it.totalKcal },
            CoachColors.effortStart, s?.baselines?.totalKcal?.let(::rangeF), null, null,
            Lucide.zap, { state.day(it)?.totalKcal },
            { F.n0(it) },
        ),
        Trend(
            "Pas", day?.steps?.let { F.n0(it) } ?: "—", null,
            series(hist) { it.steps?.toDouble() }, CoachColors.effortEnd,
            s?.baselines?.steps?.let(::rangeF), null, null, Lucide.footprints,
            { state.day(it)?.steps?.toDouble() },
            { F.n0(it) },
        ),
        // Heart-rate recovery 1 min after the session, averaged over the workouts of the
        // latest day that recorded it.
        run {
            // Takes the most recent day in the window with at least one workout carrying a
            // 1-minute recovery. That day therefore has a non-empty list to average, and the
            // average can't be NaN. Example: recoveries 25 and 31 show 28 bpm.
            val sub = hist.lastOrNull { d -> d.workouts.any { it.hrRecovery1 != null } }
            // Days whose workouts have no recovery give null in the series rather than 0, so they
            // appear as gaps instead of dragging the line down.
            Trend(
                "Performance sous effort", sub?.workouts?.let { avg ->
                    F.n0(avg.mapNotNull { it.hrRecovery1 }.average())
                } ?: "—", "bpm",
                series(hist) { d -> d.workouts.mapNotNull { it.hrRecovery1 }.takeIf { it.isNotEmpty() }?.average() },
                CoachColors.normal, null, null,
                "Récupération de FC 1 min après la séance : plus c'est haut, mieux c'est.",
                Lucide.gauge,
                { state.day(it)?.workouts?.mapNotNull { w -> w.hrRecovery1 }?.takeIf { it.isNotEmpty() }?.average() },
                { F.n0(it) },
            )
        },
    )

    // The fixed order of the list is the order of the cards, and the index that trends passes to
    // onOpen.
    OrbeEffortDetail(container, date, nav, insight, trends)
}

/** Recovery day → OrbeRecoveryDetail. */
@Composable
fun RecoveryDetailScreen(
    container: AppContainer,
    date: LocalDate,
    nav: DetailNav,
    insight: @Composable (Modifier) -> Unit,
) {
    val state by container.health.state.collectAsStateWithLifecycle()
    val d = state.day(date)
    val s = state.score(date)
    // Every baseline below is read from the score of this date, so ranges and statuses are missing
    // whenever the day has no score yet.
    val b = s?.baselines
    val hist = state.history(date, 30)

    // listOfNotNull drops the optional measures that return null, so the number of cards varies
    // with visibility and an index no longer matches the same measure across states. VFC is the
    // only card whose baseline goes through expRangeF and statusForLog instead of rangeF and
    // statusFor. The heart-rate, breathing, SpO2 and temperature cards turn zeroBased off, and
    // heart-rate cards mark lower values as better.
    val trends = listOfNotNull(
        Trend(
            "Score de récupération", s?.recovery?.toString() ?: "—", "%",
            scoreSeries(state, date) { it.recovery }, CoachColors.recoveryStart,
            null, scoreStatus(s?.recovery), null, Lucide.battery,
            { state.score(it)?.recovery?.toDouble() },
            { F.n0(it) },
        ),
        // Optional measures only appear when they are visible for this state.
        if (Measures.visible(state, Measure.HRV))
            Trend(
                "VFC", d?.hrv?.let { F.n0(it) } ?: "—", "ms",
                series(hist) { it.hrv }, CoachColors.recoveryEnd,
                b?.lnHrv?.let(::expRangeF), statusForLog(d?.hrv, b?.lnHrv), null,
                Lucide.activity, { state.day(it)?.hrv },
                { F.n0(it) }, false, better = Better.HIGHER,
            ) else null,
        Trend(
            "FC nocturne", d?.nightHr?.let { F.n1(it) } ?: "—", "bpm",
            series(hist) { it.nightHr }, CoachColors.alert,
            b?.nightHr?.let(::rangeF), statusFor(d?.nightHr, b?.nightHr), null,
            Lucide.moon, { state.day(it)?.nightHr },
            zeroBased = false, better = Better.LOWER,
        ),
        Trend(
            "FC au repos", d?.restingHr?.let { F.n1(it) } ?: "—", "bpm",
            series(hist) { it.restingHr }, CoachColors.alert,
            b?.restingHr?.let(::rangeF), statusFor(d?.restingHr, b?.restingHr), null,
            Lucide.heartPulse, { state.day(it)?.restingHr },
            zeroBased = false, better = Better.LOWER,
        ),
        if (Measures.visible(state, Measure.RESPIRATION))
            Trend(
                "Fréquence respiratoire", d?.respiratory?.let { F.n1(it) } ?: "—",
                "/min", series(hist) { it.respiratory }, CoachColors.above,
                b?.respiratory?.let(::rangeF), statusFor(d?.respiratory, b?.respiratory), null,
                Lucide.wind, { state.day(it)?.respiratory },
                zeroBased = false,
            ) else null,
        if (Measures.visible(state, Measure.SPO2))
            Trend(
                "SpO2", d?.spo2?.let { F.n1(it) } ?: "—", "%",
                series(hist) { it.spo2 }, CoachColors.sleepEnd,
                b?.spo2?.let(::rangeF), statusFor(d?.spo2, b?.spo2), null,
                Lucide.droplet, { state.day(it)?.spo2 },
                zeroBased = false, better = Better.HIGHER,
            ) else null,
        // Wrist-temperature deviation, shown as a signed delta; only when the data exists
        // and the measure is visible.
        if (state.hasSkinTemp && Measures.visible(state, Measure.TEMPERATURE))
            Trend(
                "Température du poignet", d?.skinTempDelta?.let { F.signed1(it) } ?: "—",
                "°C", series(hist) { it.skinTempDelta }, CoachColors.warn,
                b?.skinTemp?.let(::rangeF), statusFor(d?.skinTempDelta, b?.skinTemp), null,
                Lucide.thermometer, { state.day(it)?.skinTempDelta },
                { F.signed1(it) }, false,
            ) else null,
    )

    OrbeRecoveryDetail(container, date, nav, insight, trends)
}

/** Last night in bed → OrbeSleepDetail. */
@Composable
fun SleepDetailScreen(
    container: AppContainer,
    date: LocalDate,
    nav: DetailNav,
    insight: @Composable (Modifier) -> Unit,
    alarmLabel: String?,
) {
    val state by container.health.state.collectAsStateWithLifecycle()
    val d = state.day(date)
    val s = state.score(date)
    val hist = state.history(date, 30)
    var explain by remember { mutableStateOf(false) }
    // remember keyed on container.space keeps one observed flow across recompositions and only
    // calls observe() again when the space changes. The collected config starts as null until the
    // first emission.
    val alarmFlow = remember(container.space) { container.space.alarms.observe() }
    val alarmCfg by alarmFlow.collectAsStateWithLifecycle(null)
    val sl = d?.sleep
    // Compared with LogicalDay.today() rather than the calendar date, so "today" follows the
    // scoring day.
    val isToday = date == LogicalDay.today()
    // The plan starts open for today's evening and night (19:00–04:00).
    val defaultPlan = isToday && LocalTime.now().hour.let { it >= 19 || it < 4 }
    // Saved across configuration changes, and reset to the default whenever date changes. Example:
    // at 22:30 (hour 22) or 03:10 (hour 3) the plan starts open; at 04:00 or 18:59 it starts
    // closed.
    var showPlan by rememberSaveable(date) { mutableStateOf(defaultPlan) }

    // The dialog needs a score because it reads sleepNeed; with no score it is not shown even when
    // explain is true.
    if (explain && s != null) {
        val n = s.sleepNeed
        AlertDialog(
            onDismissRequest = { explain = false },
            confirmButton = {
                TextButton(onClick = { explain = false }) { Text("OK") }
            },
            title = { Text("Besoin de sommeil") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The rows show the parts of the need already computed in sleepNeed. Only the
                    // formatting happens here, and the rule quoted in the debt label is not
                    // applied in this function.
                    KeyValue("Besoin de base " + baseNote(n), F.hm(n.baseMin))
                    KeyValue("+ effort du jour", F.hm(n.effortAdjMin))
                    KeyValue("+ remboursement de dette (¼, max 1 h)", F.hm(n.debtAdjMin))
                    KeyValue("− siestes", F.hm(n.napAdjMin))
                    KeyValue("= Total", F.hm(n.totalMin), valueColor = CoachColors.sleepEnd)
                    // A null bank means too few consecutive nights, and the caption then says at
                    // least 3 are needed.
                    Caption(
                        s.sleepBankMin?.let {
                            "Banque de sommeil (nuits d'affilée face à ton objectif) : " + F.hm(it) + "."
                        } ?: "Banque de sommeil : pas assez de nuits d'affilée pour la calculer (3 au moins).",
                    )
                }
            },
            containerColor = CoachColors.cardRaised,
        )
    }

    // Sleep summary recorded for that day.
    fun nightOf(dd: LocalDate): SleepSummary? = state.day(dd)?.sleep

    // One slot per history day, null where no sleep was recorded, so the sleep series stay aligned
    // with the score series. The bedtime card adds 720 and wraps modulo 1440, so late-evening and
    // after-midnight bedtimes sit side by side. Example: 23:30 (1410) becomes 690 and 00:30 (30)
    // becomes 750. Its formatter undoes this: 690 − 720 = −30, then +1440 and %1440 give 1410,
    // which is 23:30. The extra +1440 is there because Kotlin's % keeps the sign of a negative
    // value.
    val nights = hist.map { it.sleep }
    // Sleep stage cards appear only when that measure is visible. The bank card warns below −60
    // min and is labelled Retard below −60, Avance above 60 and Équilibrée otherwise. Example: −90
    // gives WARN and Retard, 75 gives NORMAL and Avance. A null bank with an existing score reads
    // "Pas assez de nuits".
    val trends = listOfNotNull(
        Trend(
            "Score de sommeil", s?.sleep?.toString() ?: "—", "%",
            scoreSeries(state, date) { it.sleep }, CoachColors.sleepStart,
            null, scoreStatus(s?.sleep), null, Lucide.bed,
            { state.score(it)?.sleep?.toDouble() },
            { F.n0(it) },
        ),
        Trend(
            "Durée", sl?.let { F.hm(it.asleepMin) } ?: "—", null,
            nights.map { it?.asleepMin?.toFloat() }, CoachColors.sleepEnd,
            s?.baselines?.sleepMinutes?.let(::rangeF), null, null, Lucide.clock,
            { nightOf(it)?.asleepMin?.toDouble() },
            { F.hm(it.roundToInt()) },
        ),
        // Sleep stages only when that measure is visible.
        if (Measures.visible(state, Measure.SLEEP_STAGES))
            Trend(
                "Paradoxal", sl?.remMin?.let { F.hm(it) } ?: "—", null,
                nights.map { it?.remMin?.toFloat() }, CoachColors.above, null, null, null, Lucide.moon,
                { nightOf(it)?.remMin?.toDouble() },
                { F.hm(it.roundToInt()) },
            ) else null,
        if (Measures.visible(state, Measure.SLEEP_STAGES))
            Trend(
                "Profond", sl?.deepMin?.let { F.hm(it) } ?: "—", null,
                nights.map { it?.deepMin?.toFloat() }, CoachColors.sleepStart, null, null, null, Lucide.bedDouble,
                { nightOf(it)?.deepMin?.toDouble() },
                { F.hm(it.roundToInt()) },
            ) else null,
        Trend(
            "Baisse de FC nocturne", s?.hrDipPct?.let { "${F.n0(it)}" } ?: "—", "%",
            hist.map { state.score(it.localDate)?.hrDipPct?.toFloat() }, CoachColors.normal,
            null, null, null, Lucide.heart, { state.score(it)?.hrDipPct },
            { F.n0(it) },
        ),
        Trend(
            "Banque de sommeil", s?.sleepBankMin?.let { F.hm(it) } ?: "—", null,
            hist.map { state.score(it.localDate)?.sleepBankMin?.toFloat() }, CoachColors.sleepEnd,
            null,
            s?.sleepBankMin?.let { if (it < -60) Status.WARN else Status.NORMAL },
            "Solde de tes nuits d'affilée face à ton objectif (3 au moins) ; les nuits récentes comptent plus.",
            Lucide.scale,
            { state.score(it)?.sleepBankMin?.toDouble() },
            { F.hm(it.roundToInt()) },
            statusText = s?.sleepBankMin?.let { if (it < -60) "Retard" else if (it > 60) "Avance" else "Équilibrée" }
                ?: if (s != null) "Pas assez de nuits" else null,
        ),
        Trend(
            "Heure du coucher", sl?.let { F.time(it.onset) } ?: "—", null,
            nights.map { it?.let { n -> ((F.minuteOfDay(n.onset) + 720) % 1440).toFloat() } },
            CoachColors.sleepStart, null, null, null, Lucide.sunset,
            { nightOf(it)?.let { n -> ((F.minuteOfDay(n.onset) + 720) % 1440).toDouble() } },
            { F.clock((((it.roundToInt() - 720) % 1440) + 1440) % 1440) }, false,
        ),
        Trend(
            "Heure de réveil", sl?.let { F.time(it.wake) } ?: "—", null,
            nights.map { it?.let { n -> F.minuteOfDay(n.wake).toFloat() } },
            CoachColors.effortEnd, null, null, null, Lucide.sunrise,
            { nightOf(it)?.let { n -> F.minuteOfDay(n.wake).toDouble() } },
            { F.clock(it.roundToInt()) }, false,
        ),
        Trend(
            "Temps d'endormissement", sl?.let { "${it.latencyMin}" } ?: "—", "min",
            nights.map { it?.latencyMin?.toFloat() }, CoachColors.sleepEnd, null, null, null, Lucide.timer,
            { nightOf(it)?.latencyMin?.toDouble() },
            { F.n0(it) },
        ),
    )

    OrbeSleepDetail(container, date, nav, insight, alarmLabel, trends)
}

/** Tonight's plan for the chosen alarm mode. Without an alarm it aims for the median wake
 *  time, or 07:00 while there is no history yet. */
fun tonightData(
    state: HealthState,
    date: LocalDate,
    s: DayScores,
    alarmLabel: String?,
    alarm: AlarmConfig?,
    calendarWake: Pair<Long, String>? = null,
): TonightData {
    // With no alarm config at all the plan runs as AlarmType.NONE.
    val type = alarm?.type ?: AlarmType.NONE
    // Median habitual sleep/wake clock times over the last two weeks (circular).
    val recent = state.history(date, 14).mapNotNull { it.sleep }
    // Nights without a sleep summary are dropped before taking medians. circularMedian can return
    // null, which leaves habitual unknown, while the wake median falls back to 420 (07:00).
    val habitual = TonightPlan.circularMedian(recent.map { F.minuteOfDay(it.onset) })
    val wakeMedian = TonightPlan.circularMedian(recent.map { F.minuteOfDay(it.wake) }) ?: (7 * 60)
    // Median latency and sleep efficiency of the recent nights adjust the sleep need.
    val median = { l: List<Double> -> l.sorted().getOrNull(l.size / 2) }
    // Takes the element at index size/2 of the sorted list: the upper middle for even sizes, and
    // null for an empty list. Example: latencies 10, 15, 20, 30 give 20.
    val by = median(recent.map { it.latencyMin.toDouble() })
    // Efficiency counts only nights with over 60 minutes in bed after latency, which also keeps
    // the divisor positive. Example: 480 in bed, 20 latency and 414 asleep give 414/460 = 0.9.
    val eff = median(
        recent.filter { it.inBedMin - it.latencyMin > 60 }
            .map { it.asleepMin.toDouble() / (it.inBedMin - it.latencyMin) },
    )
    val sleepNeed = s.sleepNeed
    // Combines the four parts of the day's need with the recent efficiency and latency, either of
    // which may be null. The result's sleep, awake and latency minutes drive every plan below.
    val need = TonightPlan.need(
        sleepNeed.baseMin, sleepNeed.effortAdjMin, sleepNeed.debtAdjMin,
        sleepNeed.napAdjMin, eff, by,
    )

    // Minutes since local midnight, taken once and reused so every computation below sees the same
    // now.
    val nowM = LocalTime.now().let { it.hour * 60 + it.minute }
    val treatmentMode = type == AlarmType.SLEEP_NEED
    // Wake goal, when active and counting for the coming night (tomorrow).
    val goal = WakeGoals.state.value.takeIf { it.active && it.counts(date.plusDays(1)) }
    var plan = if (treatmentMode) {
        // Sleep-need mode: bedtime is the habitual one (or derived from the usual wake);
        // when that is already up to 6 h late, bedtime moves to now + latency. The wake
        // then follows from the sleep need.
        val defaultOnset = habitual ?: norm1440(wakeMedian - need.sleep - need.awake)
        // When no habitual bedtime exists, the default bedtime is worked back from the median
        // wake. lateBy is the signed gap, wrapped into −720..719, from that default bedtime to now
        // plus latency; the +2880 keeps the dividend positive. Example: default 23:00 (1380), now
        // 23:40 (1420), latency 15 gives 55, which is inside 1..360, so bedtime moves to 1435. At
        // 20:00 the gap is −165 and the default is kept.
        val lateBy = (nowM + need.latency - defaultOnset + 720 + 2880) % 1440 - 720
        val onset = if (lateBy in 1..360) norm1440(nowM + need.latency) else defaultOnset
        // Wake follows bedtime by the need, wrapped past midnight. Example: bedtime 1435 plus 450
        // asleep and 30 awake gives 1915, which wraps to 475 (07:55).
        val wake = norm1440(onset + need.sleep + need.awake)
        TonightPlan.compute(wake, need, null, null)
    } else {
        // With an alarm set, the label is read as hours before the colon and minutes after
        // ("06:45" gives 405). Without a label it uses the alarm's stored minute, then the wake
        // median.
        val wake = when (type) {
            AlarmType.NONE -> wakeMedian
            else -> alarmLabel?.split(":")?.let { it[0].toInt() * 60 + it[1].toInt() }
                ?: alarm?.minute ?: wakeMedian
        }
        // Unlike the sleep-need branch, this passes the habitual bedtime and now to compute, so
        // bedtime is planned around both.
        TonightPlan.compute(wake, need, habitual, nowM)
    }
    // The goal is an arrival time: if the plan would wake later than the goal, the plan
    // is recomputed to wake at the goal.
    plan = goal?.takeIf { WakeGoals.diff(it.currentMin, plan.wake) < 0 }
        ?.let { TonightPlan.compute(it.currentMin, need, habitual, nowM) }
        ?: plan
    // A calendar event within the next 30 h that needs an earlier wake (before 14:00)
    // replaces the plan; the usual wake is kept alongside it.
    val zone = ZoneId.systemDefault()
    // The event must be strictly in the future and less than 30 h away (108,000,000 ms). It is
    // then reduced to a minute of day in the system zone.
    val eventMin = calendarWake
        ?.takeIf { (t, _) -> t > System.currentTimeMillis() && t - System.currentTimeMillis() < 30 * 3600_000L }
        ?.let { CalendarWake.minuteOfDay(it.first, zone) }
    // Minute-of-day values are compared, so an event at 06:30 (390) caps a plan waking at 07:30
    // (450). An event at 14:00 (840) or later is ignored.
    eventMin?.takeIf { it < plan.wake && it < 14 * 60 }?.let { cap ->
        val capped = TonightPlan.compute(cap, need, habitual, nowM)
        // Only this result carries the event label and the uncapped wake, so the screen can show
        // the usual wake alongside the capped plan.
        return TonightData(
            type, habitual, need, capped, nowM, treatmentMode,
            calendarWake?.second, plan.wake,
        )
    }
    return TonightData(type, habitual, need, plan, nowM, treatmentMode)
}

/** Wraps a minute count into 0..1439. */
fun norm1440(m: Int): Int = ((m % 1440) + 1440) % 1440

/**
 * Each Trend becomes one lazy item keyed by its title. Titles must be unique within a list,
 * because a LazyList rejects duplicate keys.
 */
fun LazyListScope.trends(list: List<Trend>, onOpen: ((Int) -> Unit)? = null) = list.forEachIndexed { i, t ->
    item(key = "trend-${t.title}") {
        val resolved = t.resolved
        // The click lambda is remembered on onOpen and the index, so it keeps its identity across
        // recompositions. A null onOpen passes no click handler, and the index is the card's
        // position in the filtered list.
        TrendCard(t.title, t.value, t.unit, t.values, t.color, Modifier, resolved?.first, resolved?.second, t.range, t.note, onOpen?.let { remember(it, i) { { it(i) } } }, t.icon)
    }
}
