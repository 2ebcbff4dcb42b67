package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.data.prefs.AppSettings
import com.braretix.coachsante.data.prefs.EnergyStyle
import com.braretix.coachsante.data.prefs.StressStyle
import com.braretix.coachsante.notify.IllnessPlateOrbe
import com.braretix.coachsante.notify.rememberIllness
import com.braretix.coachsante.scoring.Readiness
import com.braretix.coachsante.scoring.StatusKind
import com.braretix.coachsante.strength.PlannedEffort
import com.braretix.coachsante.ui.orbe.OrbeSectionTitle
import com.braretix.coachsante.ui.screens.goals.GoalsPlateOrbe
import com.braretix.coachsante.ui.theme.Lucide
import java.time.LocalDate
import kotlinx.coroutines.launch

/**
 * L'assiette maladie orbe : évaluation dérivée de l'état de santé du jour, avec relance
 * en arrière-plan et question au coach ; signale si le statut actuel est « malade ».
 */
@Composable
private fun LazyItemScope.illnessItem(today: LocalDate, container: AppContainer, nav: HomeNav, state: State<HealthState>) {
      val illness = rememberIllness(state.value, today)
      // The status flag is true only when the current status kind is SICK. A null status counts as
      // not sick.
      IllnessPlateOrbe(
          vitals = illness,
          onRefreshSymptoms = { container.scope.launch { IllnessRefresh(container)() } },
          onAskCoach = { nav.ask(illness.askQuestion()) },
          status = state.value.statusNow()?.kind == StatusKind.SICK,
      )
  }

/** L'assiette « Jour » : ce que le plan prévoit, la forme, l'effort et le maintien actif du jour. */
@Composable
private fun LazyItemScope.todayPlateItem(
      container: AppContainer,
      date: LocalDate,
      planned: List<PlannedToday>,
      readiness: Readiness,
      plannedEffort: PlannedEffort,
      nav: HomeNav,
  ) {
      // Re-subscribes to the stored flag only when space or date changes. Stay-active is true only
      // if the value is exactly "1". The initial null, an absent key or any other value reads as
      // false. Collection pauses while the lifecycle is below STARTED.
      val stayActive = (container.space.let { space ->
          androidx.compose.runtime.remember(space, date) { container.db.kv().observe(TodayCoach.stayKey(date)) }
      }.collectAsStateWithLifecycle(initialValue = null).value == "1")
      TodayPlate(planned, readiness, plannedEffort, stayActive) { nav.navigate("activity") }
  }

/** La carte de la course du soleil ; un tap ouvre le détail énergie. */
@Composable
private fun LazyItemScope.sunCourseItem(date: LocalDate, nav: HomeNav, state: State<HealthState>, now: State<Long>) {
      SunCourseCard(state.value, date, now.value) { nav.detail("energy", date) }
  }

/** L'assiette des objectifs ; un tap ouvre l'écran des objectifs. */
@Composable
private fun LazyItemScope.goalsItem(container: AppContainer, nav: HomeNav) {
      GoalsPlateOrbe(container, { nav.navigate("goals") })
  }

/** L'assiette du cycle. */
@Composable
private fun LazyItemScope.cycleItem(container: AppContainer, nav: HomeNav) {
      CyclePlate(container, onEdit = nav.cycle)
  }

/** Le bloc stress et énergie : titre de section dont l'engrenage ouvre la feuille de
 *  réglage des styles de stress et d'énergie. */
@Composable
private fun LazyItemScope.stressEnergyItem(
      container: AppContainer,
      nav: HomeNav,
      settingsState: State<AppSettings?>,
  ) {
      // Uses plain remember, so the sheet closes if this lazy item leaves composition or the
      // activity is recreated.
      var gearOpen by remember { mutableStateOf(false) }
      val gear = Lucide.gear
      OrbeSectionTitle(
          title = "Stress et énergie",
          icon = gear,
          gearDescription = "Réglages de Stress et énergie",
          onGear = { gearOpen = true },
      )
      if (gearOpen) {
          val settings = settingsState.value
          // Until the settings load (null), the sheet shows WAVE and ORB as defaults. Saves are
          // launched in container.scope, not in a scope tied to this composition.
          StressEnergySettingsSheet(
              stressStyle = settings?.stressStyle ?: StressStyle.WAVE,
              energyStyle = settings?.energyStyle ?: EnergyStyle.ORB,
              onStressStyle = { s -> container.scope.launch { StressStyleSave(container, s) } },
              onEnergyStyle = { s -> container.scope.launch { EnergyStyleSave(container, s) } },
              onSettingsNav = { gearOpen = false; nav.navigate("settings") },
              onDismiss = { gearOpen = false },
          )
      }
  }
