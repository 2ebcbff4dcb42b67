/*
 * Reads the stored latency session and its events, then publishes them into three Compose states
 * for the screen to observe.
 */
package com.braretix.coachsante.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.diagnostics.LatencyReport
import com.braretix.coachsante.diagnostics.LatencyReportBuilder
import com.braretix.coachsante.diagnostics.LatencySession
import java.time.ZoneId

suspend fun loadLatencyDiagnostics(
    container: AppContainer,
    sessionState: MutableState<LatencySession?>,
    eventCountState: MutableIntState,
    reportState: MutableState<LatencyReport?>,
) {
    val session = container.latencyStore.readSession()
    val events = container.latencyStore.readEvents()
    sessionState.value = session
    eventCountState.intValue = events.size
    // A null session leaves the report null while the event count is still set; otherwise the
    // report is built against the current clock and device time zone.
    reportState.value = session?.let {
        LatencyReportBuilder.build(
            it,
            events,
            System.currentTimeMillis(),
            ZoneId.systemDefault(),
        )
    }
}
