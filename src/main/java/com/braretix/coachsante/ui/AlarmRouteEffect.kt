/*
 * Sends the UI to the alarm route while a night session is running, but not during onboarding or a
 * live workout; openedFor and leftApp record which bedtime the alarm was already shown for.
 */
package com.braretix.coachsante.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.braretix.coachsante.alarm.NightState
import com.braretix.coachsante.strength.WorkoutSession

class AlarmRouteEffect(
    private val route: String?,
    private val live: WorkoutSession?,
    private val nightNow: State<NightState>,
    private val openedFor: MutableState<Long?>,
    private val leftApp: MutableState<Boolean>,
    private val nav: NavHostController
) {

    fun run() {
    if (!nightNow.value.running || route == null) return

    when {
        route == "alarm" -> {
            openedFor.value = nightNow.value.bedtime
            leftApp.value = false
        }
        route == "onboarding" -> {}
        live != null -> {}
        // The alarm opens once per bedtime and opens again only for a new bedtime or when leftApp
        // is set; runCatching drops any navigation error.
        openedFor.value != nightNow.value.bedtime || leftApp.value -> {
            openedFor.value = nightNow.value.bedtime
            leftApp.value = false
            runCatching { nav.navigate("alarm") { launchSingleTop = true } }
        }
    }
}
}
