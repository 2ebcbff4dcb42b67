package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.scoring.LogicalDay
import com.braretix.coachsante.ui.F
import com.braretix.coachsante.ui.components.Atmosphere
import com.braretix.coachsante.ui.components.daySwipe
import com.braretix.coachsante.ui.orbe.OrbeDetailHeader
import com.braretix.coachsante.ui.orbe.OrbePage

import java.time.LocalDate
import java.time.LocalTime

@Composable
fun OrbeSleepDetail(
    container: AppContainer,
    date: LocalDate,
    nav: DetailNav,
    insight: @Composable (Modifier) -> Unit,
    alarmLabel: String,
    trends: List<Trend>,
) {
    val holder = container.health.state.collectAsStateWithLifecycle()
    val state = holder.value
    val day = state.day(date)
    val scores = state.score(date)
    // Réveil automatique, observé au niveau de l'écran.
    val alarmFlow = remember(container.space) { container.space.alarms.observe() }
    val alarmHolder = alarmFlow.collectAsStateWithLifecycle(initialValue = null)
    val sl = day?.sleep
    val today = date == LogicalDay.today()
    // Le soir (à partir de 19 h) et la nuit (avant 4 h), le plan du jour s'ouvre d'office.
    val autoPlan = today && LocalTime.now().hour.let { it >= 19 || it < 4 }
    // Keyed on the date, so each day starts again from the automatic choice, and the choice
    // survives configuration changes.
    val showPlan = rememberSaveable(date) { mutableStateOf(autoPlan) }
    // These flags use plain remember, so they reset to closed after a configuration change.
    val explain = androidx.compose.runtime.remember { mutableStateOf(false) }
    val quality = androidx.compose.runtime.remember { mutableStateOf(false) }
    // Analyse jour-à-jour ouverte (null = aucune).
    val openTrend = androidx.compose.runtime.remember { mutableStateOf<Int?>(null) }
    // Swipes only act on today with scores: a negative direction opens the plan and any other
    // direction closes it.
    val nightChange = Modifier.daySwipe { d -> if (today && scores != null) showPlan.value = d < 0 }
    // Action d'entête propre à Sommeil.
    val alarmAction: @Composable () -> Unit = { alarmButtonContent(nav) }
    // Besoin du soir — une popup qui donne la ventilation (base, effort, dette remboursée, siestes).
    if (explain.value && scores != null) {
        val n = scores.sleepNeed
        NeedDialog(
            "Ton besoin de ce soir",
            "Sommeil nécessaire ce soir",
            null,
            listOf(
                NeedLine(' ', "Besoin de base", baseNote(n), F.hm(n.baseMin)),
                NeedLine('+', "Effort du jour", "(effort ${scores.effort ?: 0})", F.hm(n.effortAdjMin)),
                NeedLine('+', "Remboursement de dette", debtNote(n), F.hm(n.debtAdjMin)),
                NeedLine('−', "Siestes", null, F.hm(n.napAdjMin)),
                NeedLine('=', "Total", null, F.hm(n.totalMin)),
            ),
            bankText(scores.sleepBankMin) + baseExplain(n),
            null,
        ) { explain.value = false }
    }
    // Qualité — détail des composantes du sommeil ; fermée d'office s'il manque des données.
    if (quality.value) {
        val c = scores?.sleepComponents
        val sc = state.day(date)?.sleep
        // If any piece is missing, the flag is reset during composition so the dialog never stays
        // pending.
        if (scores != null && c != null && sc != null && scores.sleep != null) {
            QualityDialog(
                c = c,
                optSc = sc,
                sleep = scores.sleep,
                hrDipPct = scores.hrDipPct,
                deepBase = scores.baselines.remDeepMinutes?.takeIf { it.ready }?.mean,
                onDismiss = { quality.value = false },
            )
        } else quality.value = false
    }
    // Plan du soir en pleine page, sinon la page Sommeil et sa liste.
    Box(Modifier.fillMaxSize()) {
        // Without scores the sleep page is shown even when the plan flag is set.
        if (showPlan.value && scores != null) {
            OrbeTonightPage(container, state, date, scores, alarmLabel, alarmHolder.value, nav, nightChange, alarmAction, trends, onOpenTrend = { openTrend.value = it }, onBack = { showPlan.value = false })
        } else {
            OrbePage(
                atmosphere = Atmosphere.NUIT,
                modifier = nightChange,
                accent = 440.dp,
                bottomPadding = 0.dp,
                header = { OrbeDetailHeader("Sommeil", onBack = nav.back, title = nightTitle(sl, date), action = alarmAction) },
            ) {
                trendListContent(sl, today, scores, trends, quality, container, date, nav, holder, insight, showPlan, alarmLabel, explain, openTrend, this)
            }
        }
        // Drawn after the plan or page inside the same Box, so it covers either one.
        openTrend.value?.let {
            // Tendance ouverte par-dessus la page, titrée avec la date.
            OrbeTrendPage(container, date, trends, it, Atmosphere.NUIT, "Sommeil · " + orbeDayTitle(date)) { openTrend.value = null }
        }
    }
}
