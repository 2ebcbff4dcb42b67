/*
 * Builds the attendance sheet for workouts. buildDayStates turns a dated history into one DayState
 * per date: future, untracked before the first tracking date, or the mapped result of
 * Workouts.dayStatus for that date. AttendanceSheet keeps the chosen period (month, year or all
 * time) and the month and year being shown, and filters those marks and the workout instants to
 * the inclusive range of that period. From the filtered data it builds the done, missed and
 * off-programme counts, a weekday-by-hour session grid, the calendar grids and a summary of
 * training hours. DayState.color gives each state its colour.
 */
package com.braretix.coachsante.ui.screens.activity

// Left out of the build: a second AttendanceSheet built on a DayState enum and a Workouts.dayStatus that the tree
// does not hold; AttendanceOrbe.kt keeps the AttendanceSheet built on strength/Attendance (Attendance.Day marks).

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


/** État d'assiduité d'un jour, pour le calendrier. */
private enum class DayState { DONE, MISSED, REST, REST_WORKOUT, NA, FUTURE }

/**
 * Sheet with stats, a calendar and training hours for one period. Its only state is the period and
 * the month or year being shown; every count is derived again on each recomposition.
 */
@Composable
private fun AttendanceSheet(
    first: LocalDate,
    marks: Map<LocalDate, DayState>,
    known: (LocalDate) -> Boolean,
    workouts: List<Instant>,
    streak: Int,
    onDismiss: () -> Unit,
) {
    // The same system zone gives `today` and turns each workout instant into a local date and
    // hour, so both filters agree on where a day starts and ends.
    val zone = ZoneId.systemDefault()
    val today = LocalDate.now(zone)
    // Remembered without keys: the sheet opens on the current month, and switching the period
    // keeps the month and year already shown.
    var period by remember { mutableStateOf(AttPeriod.MONTH) }
    var month by remember { mutableStateOf(YearMonth.from(today)) }
    var year by remember { mutableStateOf(today.year) }
    // Both bounds are inclusive. A 30-day month runs from day 1 to day 30, a year from 1 January
    // to 31 December, and "all" from `first` to today.
    val from = when (period) {
        AttPeriod.MONTH -> month.atDay(1)
        AttPeriod.YEAR -> LocalDate.of(year, 1, 1)
        AttPeriod.ALL -> first
    }
    val to = when (period) {
        AttPeriod.MONTH -> month.atEndOfMonth()
        AttPeriod.YEAR -> LocalDate.of(year, 12, 31)
        AttPeriod.ALL -> today
    }
    val inPeriod = marks.filterKeys { !it.isBefore(from) && !it.isAfter(to) }
    // REST, NA and FUTURE days are not counted anywhere, so done + missed + extra can be lower
    // than the number of days in the period.
    val done = inPeriod.values.count { it == DayState.DONE }
    val missed = inPeriod.values.count { it == DayState.MISSED }
    val extra = inPeriod.values.count { it == DayState.REST_WORKOUT }
    // Sessions are filtered by their local date with the same inclusive bounds as the marks.
    val seances = workouts.filterTo(ArrayList()) {
        val d = it.atZone(zone).toLocalDate()
        !d.isBefore(from) && !d.isAfter(to)
    }
    // Séances par jour de la semaine (lignes) et par heure (colonnes).
    val hours = Array(7) { IntArray(24) }
    // Rows are indexed by ISO weekday minus one (Monday is 0, Sunday is 6) and columns by hour
    // 0–23, so a Wednesday session at 18:30 increments hours[2][18].
    for (s in seances) {
        val t = s.atZone(zone)
        hours[t.dayOfWeek.value - 1][t.hour]++
    }

    OrbeSheet(onDismiss) {
        val share = LocalShare.current
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            for (p in AttPeriod.entries) {
                OrbeChip(p.label, period == p, { period = p })
            }
            Spacer(Modifier.weight(1f))
            // The sheet is dismissed before sharing. The shared range is clamped to the tracked
            // span: the start is no earlier than `first` and the end no later than today, so the
            // current year ends at today rather than at 31 December.
            GlassButton(Lucide.Share2, "Partager mon assiduité", {
                onDismiss()
                share("attendance:${if (from.isBefore(first)) first else from}:${if (to.isAfter(today)) today else to}")
            }, size = 36.dp)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Stat("Faites", "$done", O.normal, Modifier.weight(1f))
            // Missed sessions are drawn in the alert colour only when there is at least one.
            Stat("Ratées", "$missed", if (missed > 0) O.alert else O.text3, Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Stat("En plus, hors programme", "$extra",
                if (extra > 0) O.accent(0xFFFF8A3D) else O.text3, Modifier.weight(1f))
            Stat("Semaines d'affilée", "$streak", O.energy, Modifier.weight(1f))
        }
        when (period) {
            AttPeriod.MONTH -> {
                // Nom du mois en français, avec une majuscule initiale.
                val title = month.month.getDisplayName(JavaTextStyle.FULL_STANDALONE, Locale.FRENCH)
                    .replaceFirstChar { it.uppercase() } + " " + month.year
                // Going back is allowed only while the month is later than the month of `first`,
                // and going forward only while it is before the current month.
                Nav(
                    title,
                    !month.isBefore(YearMonth.from(first).plusMonths(1)),
                    month.isBefore(YearMonth.from(today)),
                    { month = month.minusMonths(1) },
                    { month = month.plusMonths(1) },
                )
                MonthGrid(month, marks, today, known)
            }
            AttPeriod.YEAR -> {
                // Year navigation follows the same bounds: back while later than the first tracked
                // year, forward while before the current year.
                Nav("$year", year > first.year, year < today.year, { year -= 1 }, { year += 1 })
                YearGrid(year, marks, today, known)
            }
            AttPeriod.ALL -> {
                // All time lists one grid per year, from the current year down to the first
                // tracked year.
                for (y in today.year downTo first.year) {
                    Text("$y", style = OType.small.copy(color = O.text2, fontWeight = FontWeight.SemiBold))
                    YearGrid(y, marks, today, known)
                }
            }
        }
        Legend()
        Text("Tes horaires", modifier = Modifier.padding(top = 6.dp), style = OType.section.copy(fontSize = 17.sp))
        Text(
            if (seances.isEmpty()) "Aucune séance sur cette période."
            else "À quelle heure tu t'entraînes, jour par jour (${seances.size} séance${if (seances.size > 1) "s" else ""}).",
            style = OType.caption,
        )
        // The caption is always shown, and the grid only when the period holds at least one
        // session.
        if (seances.isNotEmpty()) {
            HoursGrid(hours)
        }
        // ArrayList and Map compare by content, so the summary is recomputed only when the
        // filtered sessions or marks actually change, even though `seances` is a new list on each
        // pass.
        val insights = remember(seances, inPeriod) { HoursInsights.summarize(seances, inPeriod, zone) }
        HoursVerdict(insights)
        Text(
            "Vert : séance prévue faite. Rouge : séance prévue ratée, même annulée avec « pas de séance ». Bleu : jour de repos d'un programme. Orange : jour de repos avec une séance quand même. Gris : non suivi (aucun programme ce jour-là, montre pas portée, ou avant le début du suivi). Une séance, c'est de la musculation dans Halyn, ou une séance de la montre de musculation ou de cardio d'au moins 15 min (la marche ne compte pas).",
            style = OType.caption.copy(color = O.text3),
        )
    }
}

// ────────────────────────────── jours & état ──────────────────────────────

/** [firstDate] = 1er jour de suivi ; avant, "pas de données". */
private fun buildDayStates(
    today: LocalDate,
    anchor: LocalDateTime,
    firstDate: LocalDate,
    healthDays: Set<LocalDate>?,
    workoutDays: Set<String>,
    restDays: Set<String>,
    manual: Map<String, String?>,
    history: List<Pair<LocalDate, Int?>>,
): Map<LocalDate, DayState> =
    history.associate { (d, partial) ->
        val s = when {
            // The future check comes first, so a date after today is FUTURE even if it falls
            // before firstDate.
            d.isAfter(today) -> DayState.FUTURE
            // Avant le début du suivi, impossible à juger : ni rouge « raté » ni bleu « repos ».
            d.isBefore(firstDate) -> DayState.NA
            // Clé canonique yyyyMMdd.
            else -> {
                // Builds the date as an Int whose digits read year, month, day: month 3, day 5
                // adds 305 to year × 10 000. The same key, as a string, is looked up in the
                // workout and rest sets.
                val key = d.year * 10_000 + d.monthValue * 100 + d.dayOfMonth
                // The day's status comes from the manual entries, the health workout days, the raw
                // workout and rest flags and the partial average, all judged against today and the
                // anchor.
                when (Workouts.dayStatus(
                    today,
                    anchor,
                    key,
                    manual = manual,
                    healthKitWorkout = healthDays,
                    rawWorkout = key.toString() in workoutDays,
                    rawRest = key.toString() in restDays,
                    partialAvg = partial,
                )) {
                    // A null status from Workouts.dayStatus maps to NA, the same as a date before
                    // tracking started.
                    Workouts.DayStatus.DONE -> DayState.DONE
                    Workouts.DayStatus.MISSED -> DayState.MISSED
                    // Au programme + séance posée quand même.
                    Workouts.DayStatus.REST_WORKOUT -> DayState.REST_WORKOUT
                    // Au programme et repos : bleu.
                    Workouts.DayStatus.REST -> DayState.REST
                    // Programme du jour absent : aucun appui (pas repos, pas raté).
                    null -> DayState.NA
                }
            }
        }
        // associate keeps the last pair for a date that appears more than once in the history.
        d to s
    }


/**
 * DONE, MISSED and REST use fixed O colours, and REST_WORKOUT uses an orange accent.
 */
private fun DayState.color(): Color = when (this) {
    DayState.DONE -> O.normal
    DayState.REST_WORKOUT -> O.accent(0xFFFF9245)
    DayState.REST -> O.infoBlue
    DayState.MISSED -> O.alert
    // « Non suivi » : ce jour ne figure ni réussi ni raté.
    DayState.NA -> O.text3.copy(alpha = .45f)
    // NA is O.text3 at 45 % alpha, and FUTURE is ThemeStore.dark.inactive at 25 % alpha.
    DayState.FUTURE -> Color(ThemeStore.dark.inactive).copy(alpha = .25f)
}
