package com.braretix.coachsante.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.braretix.coachsante.alarm.AlarmConfig
import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.ui.orbe.GlassButton
import com.braretix.coachsante.ui.theme.Lucide

// State accessors for the sleep detail screen and its alarm settings button.
private fun healthStateValue(delegate: State<HealthState>): HealthState = delegate.value
private fun alarmConfigValue(delegate: State<AlarmConfig>): AlarmConfig = delegate.value

/**
 * Reading value during composition subscribes the caller, so a write through the matching setter
 * makes that composable recompose.
 */
private fun showPlanValue(delegate: MutableState<Boolean>): Boolean = delegate.value
private fun setShowPlanValue(delegate: MutableState<Boolean>, value: Boolean) {
    delegate.value = value
}
private fun explainValue(delegate: MutableState<Boolean>): Boolean = delegate.value
private fun setExplainValue(delegate: MutableState<Boolean>, value: Boolean) {
    delegate.value = value
}
private fun qualityValue(delegate: MutableState<Boolean>): Boolean = delegate.value
private fun setQualityValue(delegate: MutableState<Boolean>, value: Boolean) {
    delegate.value = value
}
/**
 * Null is a valid value here; the setter stores it and the getter returns it unchanged.
 */
private fun openTrendValue(delegate: MutableState<Int?>): Int? = delegate.value
private fun setOpenTrendValue(delegate: MutableState<Int?>, value: Int?) {
    delegate.value = value
}
/**
 * The label is passed as text for the button.
 */
@Composable
private fun alarmSettingsButton(nav: DetailNav) {
    GlassButton(Lucide.alarmClock, "Paramètres de l'alarme", nav.alarm)
}
