package com.braretix.coachsante.ui.screens.biology

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.data.prefs.AppSettings
import com.braretix.coachsante.data.prefs.Sex
import com.braretix.coachsante.scoring.BioAge
import com.braretix.coachsante.ui.components.Atmosphere
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OrbePage
import com.braretix.coachsante.ui.screens.activity.ActivityMetrics
import com.braretix.coachsante.ui.screens.activity.IntervalSpec
import com.braretix.coachsante.ui.screens.activity.Period
import java.time.LocalDate

@Composable
fun BiomarkerDetailOrbe(
    container: AppContainer,
    key: String,
    onBack: () -> Unit,
    onNudge: (String, String) -> Unit,
) {
    val m = OtherMarker.of(key)
    val state by container.health.state.collectAsStateWithLifecycle()
    val profile by container.settings.settings.collectAsStateWithLifecycle(initialValue = AppSettings())
    // With no age in the profile, bands, norm and decade are all computed for 30.
    val age = profile.profile.age ?: 30
    val female = profile.profile.sex == Sex.FEMALE

    val ui = rememberBioUi(container)

    // Fenêtre affichée : période et dernier jour.
    val periodState = rememberSaveable { mutableStateOf(Period.Q) }
    // Stored as an epoch-day Long so rememberSaveable can keep it.
    val endDayState = rememberSaveable { mutableLongStateOf(LocalDate.now().toEpochDay()) }
    val period by periodState
    val endDay by endDayState
    val end = LocalDate.ofEpochDay(endDay)
    val pts = remember(state.updatedAt, m) { m.points(state) }
    val (from, to) = period.window(end)
    // toMap keeps the last value when a day appears twice.
    val byDay = remember(pts) { pts.toMap() }
    val inWin = pts.filter { it.first >= from && it.first <= to }
    // Dernier point de la fenêtre, sinon le dernier point avant la fin de la fenêtre.
    val lastPt = inWin.lastOrNull() ?: pts.lastOrNull { !it.first.isAfter(to) }
    val last = lastPt?.second
    val bands = m.bands(age, female)
    val band = if (last == null || bands == null) null else ActivityMetrics.band(bands, last)
    // Needs at least 4 points so each quarter holds one or more; it compares the mean of the first
    // quarter with the last. With 10 points, q = 2, so the first 2 and last 2 are averaged. HRV
    // and RHR use a wider threshold (1.5) than other markers (0.4).
    val trend = if (inWin.size >= 4) {
        val q = inWin.size / 4
        BioAge.trendLabel(inWin.take(q).map { it.second }.average(), inWin.takeLast(q).map { it.second }.average(),
            if (m == OtherMarker.HRV || m == OtherMarker.RHR) 1.5 else 0.4)
    } else null
    // Integer division floors to the decade: age 37 gives "30 – 39 ans".
    val decade = "${(age / 10) * 10} – ${(age / 10) * 10 + 9} ans"
    // One entry per day of the window, with null on days without a measurement.
    val series = remember(pts, period, endDay) { ActivityMetrics.days(from, to).map { it to byDay[it] } }
    val interval = if (bands != null && last != null) {
        IntervalSpec(bands, last, "Standardisé pour $decade, ${if (female) "femmes" else "hommes"}")
    } else null
    val explanation = explanationsOrbe[m.key]
    val headline = last?.let { m.format(it) } ?: "—"
    val unitShown = m.unit.ifEmpty { if (m == OtherMarker.VO2) "ml/kg/min" else "" }
    val statusLabel = band?.label ?: trend
    val statusColor = band?.let { orbeTone(it.color) } ?: O.text2

    val nudge = band?.let { "${m.label} : ${it.label.lowercase()}" }
        ?: trend?.let { "${m.label} : ${it.lowercase()}" }
        ?: "Questions sur ${m.label.lowercase()} ?"

    val bioMarker = ui.bio?.markers?.firstOrNull { it.key == m.key }
    val norm = if (m == OtherMarker.VO2) BioAge.vo2Norm(age, female) else null

    val list = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val dir = goodDirection(m)

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
    OrbePage(
        atmosphere = Atmosphere.AUBE, heroHeight = 300.dp, contentPadding = 84.dp, topPadding = 0.dp,
        state = list,
        header = { biomarkerDetailContent(m, onBack, bioMarker, explanation, scope, list, interval) },
        items = { biomarkerDetailItems(interval, explanation, lastPt, headline, unitShown, statusLabel, statusColor, bioMarker, inWin, norm, last, age, m, dir, band, bands, series, from, to, periodState, endDayState, end, this) },
    )
    // Nudge contextuel de la page.
    val unitPart = m.unit.takeIf { u -> u.isNotEmpty() }?.let { u -> " $u" } ?: ""
    val statusPart = statusLabel?.let { " — $it" } ?: ""
    // Only the last 40 measured days are kept, which bounds the size of the facts text.
    val bioFacts = "${m.label} : $headline$unitPart$statusPart (${dFmt.format(from)} – ${dFmt.format(to)}). \nSérie : " +
        series.mapNotNull { p -> p.second?.let { v -> "${p.first}=${m.format(v)}" } }.takeLast(40).joinToString(", ")
    val tonePart = statusLabel?.let { " · ${it.lowercase()}" } ?: ""
    val takeaway =
        "${m.label} : $headline${m.unit.takeIf { u -> u.isNotEmpty() }?.let { u -> " $u" } ?: ""}$tonePart. ${explanation?.second?.substringBefore(". ")?.plus(".") ?: ""}"
    val insight = rememberPageInsight(container, "bio:${m.key}", "Biologie · ${m.label}", bioFacts, nudge, takeaway)
    OrbeFloatingNudge(insight, { t, d -> nudgeSubmit(onNudge, m, end, bioFacts, t, d) },
        Modifier.align(Alignment.BottomCenter))
    }
}

/**
 * French month abbreviations, to match the rest of the page.
 */
private val dFmt = java.time.format.DateTimeFormatter.ofPattern("d MMM yyyy", java.util.Locale.FRENCH)
