/*
 * Builds the calendar-wake banner state and its toggle handler. An effect rebuilds the banner
 * whenever the observed next alarm ring changes or a local counter is bumped: it finds the next
 * calendar conflict against the usual wake time and formats a French message. The toggle flips the
 * event's skip flag, reschedules alarms, publishes to the watch, then bumps the counter so the
 * banner is rebuilt.
 */
package com.braretix.coachsante.ui.screens

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.alarm.AlarmScheduler
import com.braretix.coachsante.wear.WearBridge
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch

/**
 * Réveil intelligent calendrier. Désactiver marque le RDV comme ignoré ; réactiver le remet.
 * Le réveil est ensuite reprogrammé et publié vers la montre.
 */
@Composable
internal fun rememberCalendarWake(container: AppContainer): Pair<CalendarWakeUi?, (Boolean) -> Unit> {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The skip flag is not observed here, so this counter is what makes the effect rerun after a
    // toggle.
    var tick by remember { mutableIntStateOf(0) }
    var ui by remember { mutableStateOf<CalendarWakeUi?>(null) }
    val next by remember(container.space) { container.space.alarms.observeNextRing() }
        .collectAsState(initial = null)
    LaunchedEffect(tick, next) {
        // Any exception during the lookup yields null, which hides the banner instead of crashing.
        ui = runCatching {
            val zone = ZoneId.systemDefault()
            val config = container.space.alarms.get()
            val calendar = container.space.calendar
            val now = System.currentTimeMillis()
            val usual = AlarmScheduler.usualWake(container, config)
            // With no conflicting event, the block returns null and the banner disappears.
            val conflict = calendar.nextWake(now, zone, usual, true) ?: return@runCatching null
            val skipped = container.space.calendar.isSkipped(conflict.event)
            val fmt = DateTimeFormatter.ofPattern("HH:mm")
            val name = conflict.event.title.ifBlank { "rendez-vous" }
            val rdvAt = fmt.format(Instant.ofEpochMilli(conflict.event.start).atZone(zone))
            val body = "« $name » à $rdvAt"
            CalendarWakeUi(
                wake = conflict,
                shifted = !skipped,
                line = if (skipped) {
                    "$body : ton réveil n'est pas décalé."
                } else {
                    // Only the shifted case shows the advanced wake time from conflict.at; the
                    // skipped case keeps the usual alarm.
                    val at = fmt.format(Instant.ofEpochMilli(conflict.at).atZone(zone))
                    "Réveil avancé à $at pour $body."
                },
            )
        }.getOrNull()
    }
    // The lambda reads ui when it is called, so it acts on the current conflict even though ui is
    // not a remember key.
    val onToggle: (Boolean) -> Unit = remember(scope, container, context) {
        { enabled ->
            ui?.wake?.let { w ->
                scope.launch {
                    // Enabled clears the skip, and disabled marks the event skipped.
                    container.space.calendar.setSkipped(w.event, !enabled)
                    // Failures here and in publishing are swallowed, so tick still increments and
                    // the banner still refreshes.
                    runCatching { AlarmScheduler.reschedule(context) }
                    runCatching { WearBridge.publish(container) }
                    tick++
                }
            }
        }
    }
    return ui to onToggle
}
