package com.braretix.coachsante.ui.screens

import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.data.samsung.SamsungStatus
import com.braretix.coachsante.ui.components.Status
import com.braretix.coachsante.ui.theme.Lucide
import kotlinx.coroutines.launch

/** Samsung Health parmi les sources : son état, et la demande d'accès quand un appui peut aboutir. */
@Composable
internal fun SamsungHealthRow(container: AppContainer) {
    val reader = container.samsungHealth
    val state by reader.state.collectAsStateWithLifecycle()
    val activity = LocalActivity.current
    val scope = rememberCoroutineScope()
    // Relu à l'ouverture : Samsung Health a pu être installé ou autorisé depuis.
    LaunchedEffect(reader) { reader.check() }
    RgGroup {
        RgRow(
            "Samsung Health", icon = Lucide.heartPulse, subtitle = state.hint, chevron = false,
            onClick = if (state.actionable && activity != null) ({
                scope.launch {
                    // Les mesures Samsung entrent dans les scores dès que l'accès est donné.
                    if (reader.requestAccess(activity).status == SamsungStatus.AUTHORIZED) container.health.refresh(true)
                }
            }) else null,
        ) { RgPill(state.label, if (state.status == SamsungStatus.AUTHORIZED) Status.NORMAL else Status.NEUTRAL) }
    }
}
