/*
 * Renders workout attendance in Compose: a compact one-week row that opens a detail sheet, plus
 * the calendar grids, legend and hour-of-day helpers the sheet can draw with. AttendanceSheet
 * builds a per-day map of Attendance.Day marks from the session history, routines, health state
 * and skipped sessions, from the first counted day up to today. It then filters that map to the
 * month, year or full range chosen in its local period state to compute done, missed, extra and
 * streak figures. The same map feeds MonthGrid or YearGrid, and kindColor supplies the one colour
 * per kind that the row, the grids and the legend all use. Sessions found day by day over the
 * visible range feed the hour totals and the list of start times.
 */
package com.braretix.coachsante.ui.screens.activity

import androidx.compose.ui.graphics.Color
import com.braretix.coachsante.strength.Attendance
import com.braretix.coachsante.ui.orbe.O
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.ui.components.coachClickable
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.theme.Lucide
import com.braretix.coachsante.ui.theme.inter
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.scoring.StatusKind
import com.braretix.coachsante.strength.Routine
import com.braretix.coachsante.strength.SkippedSessions
import com.braretix.coachsante.strength.WorkoutSession
import com.braretix.coachsante.ui.orbe.OrbeColors
import com.braretix.coachsante.ui.orbe.OrbeSheet
import com.braretix.coachsante.ui.orbe.TextL
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.text.style.TextAlign
import com.braretix.coachsante.strength.HoursInsights
import com.braretix.coachsante.ui.orbe.GlassButton
import com.braretix.coachsante.ui.orbe.OrbeChip
import com.braretix.coachsante.ui.share.LocalShare
import java.time.LocalDateTime
import java.time.format.TextStyle as JavaTextStyle
import androidx.compose.runtime.MutableState
import com.braretix.coachsante.ui.share.ShareKind
import com.braretix.coachsante.ui.share.attendanceArg
import com.braretix.coachsante.ui.share.shareRoute
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import java.time.DayOfWeek
import java.time.Month
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp

/**
 * Monday-first French day initials; AttendanceLine, MonthGrid and HoursGrid index columns by
 * position here, so day 0 is always labelled "L" and day 6 "D".
 */
private val weekLetters = listOf("L", "M", "M", "J", "V", "S", "D")

// Maps an attendance kind to its display colour.
fun kindColor(k: Attendance.Kind): Color = when (k) {
    Attendance.Kind.DONE -> O.normal
    Attendance.Kind.MISSED -> O.alert
    Attendance.Kind.REST -> O.above.copy(alpha = 0.75f)
    Attendance.Kind.EXTRA -> O.accent(0xFFFF8A3D)
    // UPCOMING, FUTURE and NO_DATA all share one colour here, so callers tell them apart another
    // way: AttendanceLine and MonthGrid add a border for UPCOMING, and unfilled cells get a
    // different letter colour.
    Attendance.Kind.UPCOMING, Attendance.Kind.FUTURE -> O.track
    Attendance.Kind.NO_DATA -> O.track
}

/**
 * Ligne d'assiduité compacte : cases 7 j + synthèse (ex. « 2/3 · 1 ratée »),
 * ouvre le détail de la semaine.
 */
@Composable
fun AttendanceLine(
    week: Attendance.Week,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    val shape = RoundedCornerShape(20.dp)
    // Summary text: with 3 planned, 2 done and one missed day it reads "2/3 séances · 1 ratée";
    // with nothing planned it shows only the count of extra sessions.
    val text = buildAnnotatedString {
        withStyle(SpanStyle(color = O.text, fontWeight = FontWeight.SemiBold)) {
            append(if (week.planned > 0) "${week.done}/${week.planned}" else week.extra.toString())
        }
        append(if (week.planned > 0) " séances" else " séance" + if (week.extra > 1) "s" else "")
        if (week.missed.isNotEmpty()) {
            withStyle(SpanStyle(color = O.alert, fontWeight = FontWeight.SemiBold)) {
                append(" · ${week.missed.size} ratée${if (week.missed.size > 1) "s" else ""}")
            }
        }
    }
    val upcomingBorder = O.text3
    val letter = O.text3
    // Letter colour for filled cells; unfilled cells use `letter` so the initial stays readable on
    // the track background.
    val onFill = O.onAccent(0xFF0B0C11L)

    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                .clip(shape)
                .background(O.surface(0xC718121EL))
                .border(1.dp, O.w(0x1FFFFFFFL), shape)
                .coachClickable(onClick = onClick)
                .semantics {
                    contentDescription =
                        "Cette semaine : ${Attendance.weekLabel(week)}. Ouvrir l'assiduité."
                }
                .padding(start = 14.dp, top = 8.dp, end = 10.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
            Icon(Lucide.flame, null, Modifier.size(16.dp), tint = O.energy)
            Spacer(Modifier.width(8.dp))
            Text(
                text = text,
                modifier = Modifier.weight(1f),
                style = OType.small.copy(color = O.text2),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Spacer(Modifier.width(6.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(3.dp),
                verticalAlignment = Alignment.Top
            ) {
                // One 17 dp box per entry in week.kinds, lettered from weekLetters by index, so
                // kinds can hold at most seven entries before the lookup goes out of range.
                week.kinds.forEachIndexed { dayIdx, kind ->
                    val s = RoundedCornerShape(5.dp)
                    // Jours à venir, futurs ou sans donnée : lettre sur fond non rempli.
                    val isFilled =
                        kind != Attendance.Kind.UPCOMING &&
                            kind != Attendance.Kind.FUTURE &&
                            kind != Attendance.Kind.NO_DATA

                    // A var because the border is added only for UPCOMING days, after the base
                    // size, clip and fill are set.
                    var m =
                        Modifier
                            .size(17.dp)
                            .clip(s)
                            .background(kindColor(kind))
                    if (kind == Attendance.Kind.UPCOMING) {
                        m = m.border(1.dp, upcomingBorder, s)
                    }
                    Box(modifier = m, contentAlignment = Alignment.Center) {
                            Text(
                                weekLetters[dayIdx],
                                style =
                                    TextStyle(
                                        color = if (isFilled) onFill else letter,
                                        fontSize = 9.sp,
                                        fontWeight = FontWeight.Bold,
                                        fontFamily = inter,
                                        lineHeight = 9.sp
                                    )
                            )
                        }
                }
            }
            Icon(
                Lucide.chevronRight,
                null,
                Modifier.padding(start = 4.dp).size(16.dp),
                tint = O.text3
            )
        }
}

/**
 * Détail assiduité : bilan, série et horaires sur le mois, l'année ou
 * toute la période.
 */
@Composable
fun AttendanceSheet(
    container: AppContainer,
    state: HealthState,
    history: List<WorkoutSession>,
    routines: List<Routine>,
    today: LocalDate,
    since: (Routine) -> LocalDate,
    status: (LocalDate) -> StatusKind,
    onDismiss: () -> Unit,
) {
    // The system zone turns each session's epoch-millisecond start into a local date, so a session
    // stays on the same day in marks, byDay and the hour totals.
    val zone = ZoneId.systemDefault()
    // Collected as state so that skipping or restoring a session recomposes the sheet and, through
    // the marks key, rebuilds the day map.
    val skipped by SkippedSessions.current.collectAsState()
    // Premier jour compté : le premier entraînement connu, sinon aujourd'hui.
    val firstDay = remember(history, state.days.size) {
        // Keyed on the day count rather than the day contents, so a changed day that keeps the
        // same list length does not move the first day.
        Attendance.firstDay(history, state.days.firstOrNull { it.workouts.isNotEmpty() }?.localDate, zone)
            ?: today
    }
    // Le marquage se recalcule quand les données (`updatedAt`) ou les
    // séances annulées changent.
    val marks = remember(history, routines, state.updatedAt, skipped, firstDay) {
        // Builds the full map from firstDay to today once; the period switch below only filters
        // it, so moving between months or years costs no recomputation.
        Attendance.days(
            from = firstDay, to = today, today = today, routines = routines,
            history = history,
            workouts = { d -> state.day(d)?.workouts ?: emptyList() },
            status = status,
            skipped = skipped,
            since = since,
            zone = zone,
            hasData = { d -> Attendance.hasData(state.day(d)) },
        )
    }
    // Groups sessions by local start date so the day-by-day loop below can look up each date
    // directly instead of scanning the whole history.
    val byDay = remember(history) {
        history.groupBy { Instant.ofEpochMilli(it.startedAt).atZone(zone).toLocalDate() }
    }
    // Jour sans relevé fiable : exclu du bilan.
    val known: (LocalDate) -> Boolean = remember(marks) { { d -> marks[d]?.known ?: true } }
    // Period, shown month and shown year are independent states, so switching from year back to
    // month returns to the last month viewed.
    var period by remember { mutableStateOf(AttPeriod.MONTH) }
    var month by remember { mutableStateOf(YearMonth.from(today)) }
    var viewYear by remember { mutableStateOf(today.year) }

    // Période affichée selon le choix mois / année / tout.
    val (from, to) = when (period) {
        // A month spans its 1st to its last day: 28 to 31 days depending on the month and leap
        // year.
        AttPeriod.MONTH -> month.atDay(1) to month.atEndOfMonth()
        AttPeriod.YEAR -> LocalDate.of(viewYear, 1, 1) to LocalDate.of(viewYear, 12, 31)
        // ALL always ends at today, so the filter below never counts future dates in that mode.
        AttPeriod.ALL -> firstDay to today
    }
    // Bilan de la période choisie seulement.
    val shown = marks.filter { (d, _) -> d >= from && d <= to && !d.isAfter(today) && known(d) }
    // Only days inside the chosen range, not after today and with reliable data count; a date with
    // no mark passes `known` as true but has no entry to sum.
    val missed = shown.values.sumOf { it.missed }
    // Réalisées : aujourd'hui plafonné au planifié, sinon planifié moins manqué.
    val done = shown.entries.sumOf { (d, day) ->
        when {
            // Today is capped at the planned count, so 3 sessions against 2 planned adds 2; a past
            // day with 2 planned and 1 missed adds 1, and 1 planned with 2 missed adds 0 instead
            // of -1.
            d == today -> minOf(day.count, day.planned)
            else -> (day.planned - day.missed).coerceAtLeast(0)
        }
    }
    // Sessions count as extra only on days with nothing planned; surplus sessions on planned days
    // are not added here.
    val extra = shown.values.filter { it.planned == 0 }.sumOf { it.count }
    // Keyed on the full map and today, so the streak does not change with the selected period.
    val streakWeeks = remember(marks, today) { Attendance.weekStreak(marks, today) }

    // Séances de la période, jour par jour, du premier jour compté à aujourd'hui.
    val seances = remember(period, month, viewYear, history, state.updatedAt) {
        val out = ArrayList<Attendance.Seance>()
        // Clamped to firstDay and today, so a month before the first counted day or a year in
        // progress only loops over days that can have sessions.
        var d = maxOf(from, firstDay)
        val last = minOf(to, today)
        while (!d.isAfter(last)) {
            // Merges each day's recorded sessions with that day's workouts from the health state
            // through Attendance.seances.
            out.addAll(Attendance.seances(byDay[d].orEmpty(), state.day(d)?.workouts.orEmpty()))
            d = d.plusDays(1)
        }
        out
    }
    // Hour totals derive only from the collected sessions, so they follow the same range as the
    // list of start times.
    val hours = remember(seances) { Attendance.hours(seances, zone) }

    val share = LocalShare.current
    OrbeSheet(onDismiss, "Assiduité", "Tes séances, celles que tu as manquées et tes horaires") {
        // Sélecteur de période : mois · année · tout, et le partage de la période affichée.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            PeriodChip("Mois", period == AttPeriod.MONTH) { period = AttPeriod.MONTH }
            PeriodChip("Année", period == AttPeriod.YEAR) { period = AttPeriod.YEAR }
            PeriodChip("Tout", period == AttPeriod.ALL) { period = AttPeriod.ALL }
            Spacer(Modifier.weight(1f))
            // Shares the range currently shown, which shareAttendance clamps before building the
            // route.
            GlassButton(Lucide.Share2, "Partager mon assiduité",
                { shareAttendance(onDismiss, share, from, firstDay, to, today) }, size = 36.dp)
        }
        Spacer(Modifier.height(12.dp))

        // Navigation bornée entre le premier jour compté et aujourd'hui.
        val earliest = YearMonth.from(firstDay)
        val latest = YearMonth.from(today)
        // The French formatter writes month names in lowercase; replaceFirstChar capitalises the
        // first letter for the heading and the "Horaires" scope label.
        val selectedMonth = month.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.FRENCH))
            .replaceFirstChar { it.uppercase() }
        if (period != AttPeriod.ALL) {
            // Back stops at the first counted day's month or year, and next stops at today's, so
            // navigation never reaches periods that have no marks.
            val canBack = if (period == AttPeriod.MONTH) month > earliest else viewYear > firstDay.year
            val canNext = if (period == AttPeriod.MONTH) month < latest else viewYear < today.year
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(38.dp).clip(CircleShape).background(OrbeColors.Void.surface)
                    .clickable(enabled = canBack) {
                        // One arrow serves both modes: it steps the month in MONTH mode and the
                        // year in YEAR mode, leaving the other state unchanged.
                        if (period == AttPeriod.MONTH) month = month.minusMonths(1) else viewYear -= 1
                    },
                    contentAlignment = Alignment.Center) {
                    TextL("‹", color = if (canBack) OrbeColors.Void.text else OrbeColors.Void.textDim, size = 20)
                }
                Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                    TextL(
                        if (period == AttPeriod.MONTH) selectedMonth else "$viewYear",
                        color = OrbeColors.Void.text2, size = 16, weight = FontWeight.Medium,
                    )
                }
                Box(Modifier.size(38.dp).clip(CircleShape).background(OrbeColors.Void.surface)
                    .clickable(enabled = canNext) {
                        if (period == AttPeriod.MONTH) month = month.plusMonths(1) else viewYear += 1
                    },
                    contentAlignment = Alignment.Center) {
                    TextL("›", color = if (canNext) OrbeColors.Void.text else OrbeColors.Void.textDim, size = 20)
                }
            }
        }

        // Le calendrier de la période : le mois, l'année, ou chaque année depuis le début.
        Spacer(Modifier.height(10.dp))
        when (period) {
            AttPeriod.MONTH -> MonthGrid(month, marks, today, known)
            AttPeriod.YEAR -> YearGrid(viewYear, marks, today, known)
            // In ALL mode one full-year grid is drawn per year, newest first, each under its year
            // number.
            AttPeriod.ALL -> for (y in today.year downTo firstDay.year) {
                TextL("$y", color = OrbeColors.Void.text2, size = 13, weight = FontWeight.SemiBold)
                YearGrid(y, marks, today, known)
            }
        }
        Spacer(Modifier.height(8.dp))
        Legend()

        Spacer(Modifier.height(14.dp))
        // Les chiffres de la période affichée.
        Row(Modifier.fillMaxWidth()) {
            MiniStat("Réalisées", "$done", color = OrbeColors.Void.success, modifier = Modifier.weight(1f))
            // Missed stays in the neutral text colour when zero and switches to the warning colour
            // as soon as one day is missed.
            MiniStat("Manquées", "$missed", color = if (missed == 0) OrbeColors.Void.text else OrbeColors.Void.warning, modifier = Modifier.weight(1f))
            MiniStat("Série", "${streakWeeks}sem", modifier = Modifier.weight(1f))
        }
        if (extra > 0) {
            Spacer(Modifier.height(10.dp))
            TextL("+$extra hors programme", color = OrbeColors.Void.success, size = 13)
        }

        // Horaires réels des séances de la période.
        val scope = when (period) {
            AttPeriod.MONTH -> selectedMonth
            AttPeriod.YEAR -> "$viewYear"
            AttPeriod.ALL -> "depuis le début"
        }
        Spacer(Modifier.height(14.dp))
        TextL("Horaires — $scope", color = OrbeColors.Void.textDim, size = 12, weight = FontWeight.SemiBold)
        Spacer(Modifier.height(4.dp))
        // Each hours row is printed as space-separated counts, and rows with all zeros are
        // skipped.
        hours.forEach { row ->
            if (row.any { it > 0 }) {
                TextL(row.joinToString(" "), color = OrbeColors.Void.text2, size = 12)
            }
        }
        // LocalTime.toString gives "HH:mm" or longer forms with seconds; take(5) keeps hours and
        // minutes, such as "07:05".
        seances.forEach { s ->
            TextL(
                Instant.ofEpochMilli(s.start).atZone(zone).toLocalTime().toString().take(5),
                color = OrbeColors.Void.textDim, size = 11,
            )
        }

        Spacer(Modifier.height(12.dp))
        Box(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = onDismiss)
                .padding(vertical = 12.dp),
            contentAlignment = Alignment.Center,
        ) { TextL("Fermer", color = OrbeColors.Void.text2, size = 15) }
    }
}

// ────────────────────────────── Grille calendrier ──────────────────────────────


private fun selectPeriod(p: AttPeriod, periodState: MutableState<AttPeriod>) { periodState.value = p }

// Shares the attendance range, clamped to the first recorded day and to today.
private fun shareAttendance(
    onDismiss: () -> Unit,
    share: (String) -> Unit,
    from: LocalDate?,
    first: LocalDate,
    to: LocalDate?,
    today: LocalDate,
) {
    onDismiss()
    // onDismiss runs first, then the route is built from the later of from and firstDay and the
    // earlier of to and today; from and to must be non-null, or the !! assertions throw.
    share(shareRoute(ShareKind.ATTENDANCE, attendanceArg(maxOf(from!!, first), minOf(to!!, today))))
}

/**
 * Stacked card with the value in the number style above a one-line label that is cut with an
 * ellipsis when too long.
 */
@Composable
private fun Stat(label: String, value: String, color: Color, modifier: Modifier) {
    val shape = RoundedCornerShape(18.dp)
    Column(modifier.clip(shape).background(O.plate)
        .border(1.dp, O.border, shape)
        .padding(horizontal = 12.dp, vertical = 10.dp)) {
        Text(value, style = OType.number.copy(color = color))
        Text(label, style = OType.micro.copy(color = O.text2), maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

// ──────────────────────────── Navigation ────────────────────────────

@Composable
private fun Nav(title: String, canBack: Boolean, canNext: Boolean, onBack: () -> Unit, onNext: () -> Unit) {
    // Previous and next controls around a centred title; a disabled side gets no click modifier at
    // all, and its chevron is dimmed to 40% alpha.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier
                .size(36.dp)
                .clip(RoundedCornerShape(50))
                .let { if (canBack) it.coachClickable(onClick = onBack) else it },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Lucide.chevronLeft,
                contentDescription = "Précédent",
                modifier = Modifier.size(18.dp),
                tint = if (canBack) O.text else O.text3.copy(alpha = 0.4f),
            )
        }
        Text(
            text = title,
            style = OType.small.copy(color = O.text, fontWeight = FontWeight.SemiBold),
            textAlign = TextAlign.Center,
            modifier = Modifier.weight(1f),
        )
        Box(
            Modifier
                .size(36.dp)
                .clip(RoundedCornerShape(50))
                .let { if (canNext) it.coachClickable(onClick = onNext) else it },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Lucide.chevronRight,
                contentDescription = "Suivant",
                modifier = Modifier.size(18.dp),
                tint = if (canNext) O.text else O.text3.copy(alpha = 0.4f),
            )
        }
    }
}

/** Grille mensuelle (7 colonnes, lundi en têtes) avec le motif du jour en fond de case. */
@Composable
private fun MonthGrid(
    month: YearMonth,
    marks: Map<LocalDate, Attendance.Day>,
    today: LocalDate,
    known: (LocalDate) -> Boolean,
) {
    // ISO weekday numbers, 1 for Monday through 7 for Sunday, so `leading` counts the empty cells
    // before the 1st in a Monday-first grid.
    val firstWeekday = month.atDay(1).dayOfWeek.value // 1=lun … 7=dim
    val leading = firstWeekday - 1
    val total = leading + month.lengthOfMonth()
    // Rounds up to whole weeks: a 31-day month starting on a Wednesday has 2 leading cells, 33 in
    // all and 5 rows; one starting on a Sunday needs 37 cells and 6 rows.
    val rows = (total + 6) / 7

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            weekLetters.forEach { d ->
                Text(
                    d,
                    Modifier.weight(1f),
                    style = OType.micro.copy(color = O.text3),
                    textAlign = TextAlign.Center,
                )
            }
        }
        for (row in 0 until rows) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                for (col in 0 until 7) {
                    // Cell index minus the leading blanks gives the day offset: with 2 leading
                    // cells, row 0 col 2 gives idx 0, which is the 1st, and anything outside 0
                    // until length becomes a square spacer.
                    val idx = row * 7 + col - leading
                    if (idx !in 0 until month.lengthOfMonth()) {
                        Spacer(Modifier.weight(1f).aspectRatio(1f))
                        continue
                    }
                    val day = idx + 1
                    val date = month.atDay(day)
                    val entry = marks[date]
                    val shape = RoundedCornerShape(10.dp)
                    // A null kind means the date has no mark at all, drawn as a dimmed track cell;
                    // otherwise Attendance.kind decides from the mark, today and whether the day
                    // is known.
                    val kind = entry?.let { Attendance.kind(date, it, today, known(date)) }
                    val solid = kind != null && kind != Attendance.Kind.UPCOMING &&
                        kind != Attendance.Kind.FUTURE && kind != Attendance.Kind.NO_DATA
                    var cell = Modifier
                        .weight(1f)
                        .aspectRatio(1f)
                        .clip(shape)
                        .background(
                            if (kind == null) O.track.copy(alpha = O.track.alpha * 0.4f)
                            else kindColor(kind),
                        )
                    // Today's thicker border takes precedence, so an upcoming session today shows
                    // the today border instead of the upcoming one.
                    cell = when {
                        date == today -> cell.border(1.5.dp, O.text, shape)
                        kind == Attendance.Kind.UPCOMING ->
                            cell.border(1.dp, O.text3, shape)
                        else -> cell
                    }
                    // Description lue par le lecteur d'écran : le jour et son motif.
                    val label = remember(date, kind) {
                        "$day : ${
                            when (kind) {
                                Attendance.Kind.DONE -> "séance faite"
                                Attendance.Kind.MISSED -> "séance ratée"
                                Attendance.Kind.REST -> "repos"
                                Attendance.Kind.EXTRA -> "activité en plus"
                                Attendance.Kind.UPCOMING -> "séance prévue"
                                Attendance.Kind.NO_DATA -> "non suivi (pas de programme ni de données)"
                                else -> "rien"
                            }
                        }"
                    }
                    Box(
                        cell.semantics { contentDescription = label },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            "$day",
                            style = TextStyle(
                                color = if (solid) O.onAccent(Color(0xFF0B0C11)) else O.text2,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Medium,
                                fontFamily = inter,
                            ),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Grille type GitHub de l'année entière (lundi→dimanche en lignes, semaines en colonnes) :
 * une case par jour, couleur = type. Étiquettes de mois au-dessus de la colonne de leur premier jour.
 */
@Composable
private fun YearGrid(
    year: Int,
    marks: Map<LocalDate, Attendance.Day>,
    today: LocalDate,
    known: (LocalDate) -> Boolean,
) {
    // with(MONDAY) moves to the Monday of the ISO week holding 1 January, which may fall in the
    // previous year; those days are skipped when drawing.
    val start = LocalDate.of(year, 1, 1).with(DayOfWeek.MONDAY)
    val end = LocalDate.of(year, 12, 31)
    // Counts week columns from that Monday to the Sunday ending the week of 31 December: for a
    // 365-day year starting on a Monday, the span is 370 days, 370 / 7 = 52, plus one gives 53
    // columns.
    val cols = ((end.with(DayOfWeek.SUNDAY).toEpochDay() - start.toEpochDay()) / 7 + 1).toInt()
    val track = O.track
    val colors = Attendance.Kind.entries.associateWith { kindColor(it) }
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        val gap = 2.dp
        // Fits every column into the available width: 53 columns with 2 dp gaps in 360 dp gives
        // (360 - 104) / 53, about 4.8 dp per cell.
        val cell = (maxWidth - gap * (cols - 1)) / cols
        Column {
            // Étiquettes de mois : décalées par padding jusqu'à leur colonne, sans décaler la grille.
            Box(Modifier.fillMaxWidth().height(14.dp), contentAlignment = Alignment.TopStart) {
                for (m in 1..12) {
                    // Column of the week holding the month's 1st; its label is pushed right by
                    // that many cell-plus-gap widths, and all twelve labels overlap in one Box so
                    // the grid itself does not shift.
                    val col = ((LocalDate.of(year, m, 1).with(DayOfWeek.MONDAY).toEpochDay() - start.toEpochDay()) / 7)
                        .toInt()
                    Text(
                        Month.of(m).getDisplayName(java.time.format.TextStyle.NARROW_STANDALONE, Locale.FRENCH),
                        modifier = Modifier.padding(start = (cell + gap) * col),
                        style = OType.micro.copy(color = O.text3, fontSize = 9.sp),
                    )
                }
            }
            // Seven rows high with six gaps between them, one row per weekday, Monday on top.
            Canvas(Modifier.fillMaxWidth().height(cell * 7 + gap * 6)) {
                for (d in 0..6) {
                    for (col in 0 until cols) {
                        // Walks column-major dates: column col, row d is start plus col weeks plus
                        // d days.
                        val date = start.plusDays(col.toLong() * 7 + d)
                        // Days outside the year and days not known are left undrawn, so those
                        // cells stay blank.
                        if (date.year != year || !known(date)) continue
                        val kind = marks[date]?.let { Attendance.kind(date, it, today, known(date)) }
                        val fill = when {
                            // colors is built from every Kind entry, so the lookup always finds a
                            // colour.
                            kind != null -> colors[kind]!!
                            // Jour sans marque : case vide hors saison ou à venir, sinon manquant atténué.
                            date.isAfter(today) -> track
                            else -> track.copy(alpha = track.alpha * 0.4f)
                        }
                        drawRoundRect(
                            fill,
                            Offset((cell + gap).toPx() * col, (cell + gap).toPx() * d),
                            Size(cell.toPx(), cell.toPx()),
                            CornerRadius(2.5.dp.toPx(), 2.5.dp.toPx()),
                        )
                    }
                }
            }
        }
    }
}

// Dessine la grille de l'année : une colonne par semaine, une ligne par jour.
private fun yearGridCell(
    cell: Dp, gap: Dp, cols: Int, start: LocalDate, year: Int,
    marks: Map<LocalDate, Attendance.Day>, track: Color,
    colors: Map<Attendance.Kind, Color>, today: LocalDate, known: (LocalDate) -> Boolean,
): DrawScope.() -> Unit = {
    val c = cell.toPx()
    val g = gap.toPx()
    val radius = CornerRadius(c * 0.25f, c * 0.25f)
    for (w in 0 until cols) {
        // Same layout as YearGrid, one column per week and one row per weekday, with a corner
        // radius of a quarter of the cell size.
        for (d in 0 until 7) {
            val date = start.plusDays(w * 7L + d)
            // Only days of the requested year are drawn; unlike YearGrid, unknown days are still
            // drawn and passed to Attendance.kind with known = false.
            if (date.year != year) continue // scopé à l'année ; hors-période laissé à blanc
            val day = marks[date]
            val x = w * (c + g)
            val y = d * (c + g)
            // An unmarked date, past or future, gets the dimmed track colour; a marked one gets
            // its kind's colour, and getValue throws if colors lacks that kind.
            val color = if (day == null) track.copy(alpha = track.alpha * 0.4f)
                    else colors.getValue(Attendance.kind(date, day, today, known(date)))
            drawRoundRect(color = color, topLeft = Offset(x, y), size = Size(c, c), cornerRadius = radius)
        }
    }
}

@Composable
private fun Legend() {
    // Lists five kinds; UPCOMING and FUTURE are left out, and kindColor gives them the same colour
    // as NO_DATA.
    val entries = listOf(
        Attendance.Kind.DONE to "Faite",
        Attendance.Kind.MISSED to "Ratée",
        Attendance.Kind.REST to "Repos",
        Attendance.Kind.EXTRA to "En plus",
        Attendance.Kind.NO_DATA to "Non suivi",
    )
    // défilement horizontal : la légende reste sur une seule ligne
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each swatch uses kindColor, so it always matches the grid cells of the same kind.
        entries.forEach { (kind, label) ->
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier
                        .size(11.dp)
                        .clip(RoundedCornerShape(3.dp))
                        .background(kindColor(kind)),
                )
                Text(label, style = OType.micro.copy(color = O.text2))
            }
        }
    }
}

@Composable
private fun HoursVerdict(lines: List<HoursInsights.Line>) {
    // No card at all when there are no lines, instead of an empty header.
    if (lines.isEmpty()) return
    val shape = RoundedCornerShape(22.dp)
    // mergeDescendants joins the header and every line into a single node for screen readers.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(O.plate)
            .border(1.dp, O.w(0x1AFFFFFF), shape)
            .padding(horizontal = 16.dp, vertical = 14.dp)
            .semantics(mergeDescendants = true) {},
        verticalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(26.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(O.normal.copy(alpha = 0.16f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Lucide.chartColumn, null,
                    modifier = Modifier.size(15.dp), tint = O.normal,
                )
            }
            Text(
                "Ce que montrent tes séances",
                modifier = Modifier.weight(1f),
                style = OType.small.copy(color = O.text, fontWeight = FontWeight.SemiBold),
            )
            Text(
                "CALCUL",
                style = OType.micro.copy(
                    color = O.text3, fontWeight = FontWeight.SemiBold,
                    letterSpacing = 1.sp,
                ),
            )
        }
        for (line in lines) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each line's tone picks its bullet colour; the when covers all three tones.
                val dotColor = when (line.tone) {
                    HoursInsights.Tone.GOOD -> O.normal
                    HoursInsights.Tone.WARN -> O.alert
                    HoursInsights.Tone.NEUTRAL -> O.text3
                }
                Box(
                    modifier = Modifier
                        .padding(top = 7.dp)
                        .size(7.dp)
                        .clip(CircleShape)
                        .background(dotColor),
                )
                Text(
                    line.text,
                    modifier = Modifier.weight(1f),
                    style = OType.body.copy(
                        color = O.textSoft, fontSize = 14.sp, lineHeight = 20.sp,
                    ),
                )
            }
        }
    }
}

// Week-day header followed by one row per hour; the rows span the hours that have
// any attendance, padded by one hour on each side.
@Composable
private fun HoursGrid(hours: Array<IntArray>) {
    val track = O.track
    val green = O.normal
    // Hours with a non-zero count on any weekday; hours must hold seven rows of at least 24
    // entries for these lookups.
    val active = (0 until 24).filter { h -> hours.any { it[h] > 0 } }
    // Shows one extra hour on each side of the active range, clamped to 0..23: active hours 7 to
    // 19 give rows 6 to 20, and with no activity the fallbacks give rows 5 to 22.
    val h0 = ((active.minOrNull() ?: 6) - 1).coerceAtLeast(0)
    val h1 = ((active.maxOrNull() ?: 21) + 1).coerceAtMost(23)
    // Clamped to at least 1 so the alpha division in drawHoursGridColumn never divides by zero
    // when every count is zero.
    val max = hours.maxOf { it.maxOrNull() ?: 0 }.coerceAtLeast(1)
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.Top) {
            Spacer(Modifier.width(38.dp))
            weekLetters.forEach {
                Text(it, style = OType.micro.copy(color = O.text3), textAlign = TextAlign.Center, modifier = Modifier.weight(1f))
            }
        }
        // Each hour row has a fixed 38 dp label column matching the header spacer, so the seven
        // cells line up under the day letters.
        for (h in h0..h1) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${h} h", style = OType.micro.copy(color = O.text3), modifier = Modifier.width(38.dp))
                // The Canvas takes the remaining width, split into seven cells by
                // drawHoursGridColumn.
                Canvas(modifier = Modifier.weight(1f).height(14.dp)) { drawHoursGridColumn(hours, h, track, green, max) }
            }
        }
    }
}

// Draws one hour of the hours grid as seven rounded day cells side by side,
// shaded by how often that hour was used on that weekday.
private fun DrawScope.drawHoursGridColumn(
    hours: Array<IntArray>, hour: Int, track: Color, green: Color, max: Int
) {
    val gapPx = 4.dp.toPx()
    // Seven cells share the width minus six 4 dp gaps, so the cells line up with the weight-based
    // day letters above.
    val cellW = (size.width - gapPx * 6f) / 7f
    for (day in 0..6) {
        val count = hours[day][hour]
        // Zero counts use the plain track colour; otherwise alpha runs from 0.3 up to 1.0 at the
        // maximum, so a count of 1 out of a maximum of 4 gives 0.475.
        val color = if (count == 0) track
                    else green.copy(alpha = count * 0.7f / max + 0.3f)
        drawRoundRect(
            color = color,
            topLeft = Offset(day * (cellW + gapPx), 0f),
            size = Size(cellW, size.height),
            cornerRadius = CornerRadius(3.dp.toPx())
        )
    }
}
