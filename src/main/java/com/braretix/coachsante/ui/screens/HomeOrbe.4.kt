package com.braretix.coachsante.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.data.prefs.AppSettings
import com.braretix.coachsante.scoring.DayMetrics
import com.braretix.coachsante.scoring.DayScores
import com.braretix.coachsante.scoring.PlannedToday
import com.braretix.coachsante.scoring.Readiness
import com.braretix.coachsante.scoring.SeeDoctor
import com.braretix.coachsante.scoring.StatusKind
import com.braretix.coachsante.scoring.StatusTimeline
import com.braretix.coachsante.strength.PlannedEffort
import com.braretix.coachsante.ui.components.BuddyMood
import com.braretix.coachsante.ui.components.CalibrationState
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OrbeGhostButton
import com.braretix.coachsante.ui.orbe.OrbeRow
import com.braretix.coachsante.ui.orbe.OrbeSectionTitle
import com.braretix.coachsante.ui.theme.Lucide
import java.time.LocalDate

/**
 * Contenu de la page d'accueil Orbe : en-tête, tuiles, bannières du jour,
 * puis les sections activées dans la mise en page, et les boutons de pied.
 */
private fun LazyListScope.orbePageContent(
    date: LocalDate,
    today: LocalDate,
    container: AppContainer,
    nav: HomeNav,
    sync: () -> Unit,
    scores: DayScores?,
    layout: List<Pair<HomeSection, Boolean>>,
    hour: Int,
    companion: BuddyMood,
    echo: MutableState<String?>,
    bubbleHolder: MutableState<Boolean>,
    insight: @Composable (Modifier) -> Unit,
    metrics: DayMetrics,
    watchGap: MissingData.Gap,
    watchConfirmedHolder: State<WatchCheck.Confirmed?>,
    stateHolder: State<HealthState>,
    settingsHolder: State<AppSettings?>,
    demoSwitch: (Boolean) -> Unit,
    planned: List<PlannedToday>,
    readiness: Readiness,
    plannedEffort: PlannedEffort,
    nowHolder: State<Long>
) {
    // Keys must be unique across the whole list. Items appear in this order, with layout sections
    // following their order in the list.
    item(key = "hero") { heroItem(scores, date, today, companion, echo, bubbleHolder, insight) }
    item(key = "tiles") {
        tilesItem(metrics, watchGap, scores, nav, date, watchConfirmedHolder)
    }

    // Rapport du jour, en vue jour seulement.
    if (date == today) {
        item(key = "report") { reportItem(container, nav) }
    }

    // Attente de la montre, sauf si l'écoute est confirmée sans sommeil.
    if (date == today && watchConfirmedHolder.value.let { it == null || it.sleep } == true) {
        // For today, this item and watchCheckPassed are mutually exclusive. No confirmation, or a
        // confirmation with sleep, shows this wait item. A confirmation without sleep passes the
        // check in the alert queue instead.
        item(key = "watchwait") { watchWaitItem(container, date) }
    }

    // File unifiée des alertes (démo, FC max manquante, montre à vérifier).
    orbeAlerts(
        state = stateHolder.value,
        demo = container.demo,
        nav = nav,
        onRefresh = sync,
        missingHrMax = settingsHolder.value?.profile?.hrMax == null,
        onExitDemo = { demoSwitch(false) },
        // Écoute confirmée sans sommeil obtenu.
        watchCheckPassed = watchConfirmedHolder.value.let { it != null && !it.sleep } ?: false
    )

    // Bannière de données manquantes : vue jour, hors démo, avec permission.
    val caisseState = stateHolder.value
    // Demo data and missing permission both suppress this banner, so it only reports gaps in real
    // readings.
    if (!container.demo && date == today && !caisseState.noPermission) {
        item(key = "missing") {
            missingItem(container, today, nav, stateHolder, settingsHolder)
        }
    }
    // Rappel « À voir avec ton médecin » quand il est dû.
    if (date == today && SeeDoctor.due(stateHolder.value, today)) {
        item(key = "doctor") { SeeDoctorPlate(container) }
    }
    if (date == today) {
        // Emitted on every day view, with no extra condition here.
        item(key = "illness") {
            illnessItem(
                today = today,
                container = container,
                nav = nav,
                stateHolder = stateHolder,
            )
        }
    }

    if (scores != null && scores.provisional) {
        item(key = "calib") {
            // The second argument is the number of calibration days shown as the target, compared
            // against scores.calibrationDays.
            CalibrationState(scores.calibrationDays, 7, "ton score personnel", Modifier.fillMaxWidth())
        }
    }

    // The evening window wraps past midnight, so it is written as two ranges. For example, hour 23
    // or 2 shows the row, while hour 4 or 18 hides it. The section must also be enabled in the
    // layout, and the loop below skips it.
    if (layout.any { it.first == HomeSection.BEDTIME && it.second } && date == today && (hour >= 19 || hour < 4)) {
        item(key = "bed") {
            OrbeRow(
                title = "Je vais dormir",
                icon = Lucide.moon,
                tint = O.sleepSoft,
                caption = "Lance le suivi de nuit et l'alarme",
                onClick = nav.bedtime,
                chevron = true
            )
        }
    }

    // Only enabled sections are emitted, in layout order. A section listed twice would repeat its
    // item keys.
    for (s in layout.filter { it.second }) {
        when (s.first) {
            HomeSection.INSIGHT -> item(key = "insight") {
                // Apparaît quand la bulle n'est plus affichée.
                val bubbleVisible = bubbleHolder.value
                // Reading the bubble state inside the item keeps the fade-in tied to this item.
                // The insight appears only while the bubble is hidden.
                AnimatedVisibility(
                    visible = !bubbleVisible,
                    enter = fadeIn(tween(450)) + expandVertically(tween(450))
                ) { insight(Modifier) }
            }
            HomeSection.STRESS -> {
                item(key = "stressH") { stressHeaderItem(container, nav, settingsHolder) }
                item(key = "stress") { stressItem(date, stateHolder, metrics, today, nav, settingsHolder) }
            }
            HomeSection.RINGS -> {
                // Banc d'effort : en pause ou malade, le bandeau « pas de séance » prime.
                val currentStatus = StatusTimeline
                    .forDay(stateHolder.value.statusPeriods, date, stateHolder.value.clock)
                // With no status period for the date, kind stays null and the regular planned item
                // is shown.
                val kind = currentStatus?.kind
                val pausedToday = kind == StatusKind.PAUSED || kind == StatusKind.SICK
                // Both branches reuse the key "today" because only one of them can be emitted. A
                // null status gives a null kind, which counts as not paused.
                if (planned.isNotEmpty() && date == today && pausedToday) {
                    item(key = "today") {
                        OrbeRow(
                            title = if (kind == StatusKind.SICK) "Malade aujourd'hui" else "En pause aujourd'hui",
                            icon = Lucide.pause,
                            tint = O.above,
                            caption = "${planned.joinToString { it.name }} : pas de séance " +
                                "aujourd'hui, objectifs d'effort gelés. Statut modifiable en " +
                                "haut de l'accueil."
                        )
                    }
                } else if (planned.isNotEmpty() && date == today) {
                    item(key = "today") {
                        plannedTodayItem(
                            container = container,
                            date = date,
                            planned = planned,
                            readiness = readiness,
                            plannedEffort = plannedEffort,
                            nav = nav
                        )
                    }
                }

                // Unlike goals and cycle, the sun item is also shown for past dates.
                item(key = "sun") { sunItem(date, nav, stateHolder, nowHolder) }
                // Objectifs (vue jour seulement).
                if (date == today) {
                    item(key = "goals") { goalsItem(container, nav) }
                }
                // Cycle (vue jour seulement).
                if (date == today) {
                    item(key = "cycle") { cycleItem(container, nav) }
                }
            }
            HomeSection.MONITOR -> {
                item(key = "monitorH") { monitorHeaderItem(container, nav, settingsHolder) }
                item(key = "monitor") { monitorItem(date, container, stateHolder, nav, settingsHolder) }
                item(key = "watchExtras") { watchExtrasItem(date, stateHolder) }
            }
            // Sous-titre + « Tout voir » → écran Timeline dédié.
            HomeSection.TIMELINE -> {
                item(key = "timelineH") {
                    OrbeSectionTitle(
                        title = "Ta journée",
                        actionLabel = "Tout voir",
                        onAction = { nav.timeline(date) }
                    )
                }
                item(key = "timeline") { timelineItem(date, stateHolder) }
            }
            // Rendu plus haut, le soir seulement.
            HomeSection.BEDTIME -> {}
        }
    }


    item(key = "buttons") {
        Row(
            Modifier.fillMaxWidth().padding(top = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Equal weights split the row into two halves of the same width.
            OrbeGhostButton("Modifier l'accueil", nav.editHome, Modifier.weight(1f), height = 46.dp)
            OrbeGhostButton("Catégories", nav.categories, Modifier.weight(1f), height = 46.dp)
        }
    }
}
