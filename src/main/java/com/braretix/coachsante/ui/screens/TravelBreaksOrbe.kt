/*
 * Two Compose screens, one for travel and time zones and one for pause, sickness and injury
 * periods. Each collects a flow from container.health for as long as the lifecycle allows and
 * lists its entries inside an OrbePage. Each adds an entry through a two-step date picker driven
 * by picking (0 closed, 1 first date, 2 second date) and from, the first date chosen. Adding or
 * removing an entry runs in a coroutine from rememberCoroutineScope.
 */
package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.data.TimeLabels
import com.braretix.coachsante.scoring.StatusKind
import com.braretix.coachsante.ui.components.OrbeDatePickerSheet
import com.braretix.coachsante.ui.orbe.OrbePage
import com.braretix.coachsante.ui.theme.Lucide
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Day of month, abbreviated month name and four-digit year, with French month names.
 */
private val shortFmt = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.FRENCH)

/**
 * Converts epoch milliseconds to a local date in the given zone, then formats it. The default zone
 * is read again on each call.
 */
private fun day(ms: Long, zone: ZoneId = ZoneId.systemDefault()) = Instant.ofEpochMilli(ms).atZone(zone).toLocalDate().format(shortFmt)

/** Voyages et fuseaux : le fuseau de la maison, le voyage en cours, les voyages passés. */
@Composable
fun OrbeTravelScreen(container: AppContainer, onBack: () -> Unit) {
    // Keyed on container, so the flow from observe() is not rebuilt on each recomposition. The
    // state stays null until the flow first emits.
    val travel by remember(container) { container.health.travel.observe() }.collectAsStateWithLifecycle(null)
    val scope = rememberCoroutineScope()
    // Offset in hours for the next past trip, starting at 1. The state object itself is handed to
    // addPastTripAndRefresh.
    val offsetH = remember { mutableIntStateOf(1) }
    var from by remember { mutableStateOf<LocalDate?>(null) }
    // 0 keeps the picker sheet closed.
    var picking by remember { mutableStateOf(0) } // 1 = début, 2 = fin
    OrbePage(title = "Voyages et fuseaux", onBack = onBack) {
        // Until travel emits, the page content stays empty.
        val t = travel ?: return@OrbePage
        item("maison") {
            RgGroup {
                RgRow("Maison", icon = Lucide.globe, subtitle = t.homeLabel, chevron = false)
                t.activeTrip?.let { trip ->
                    RgDivider()
                    // If the stored zone id does not parse, or naming its city throws, the raw id
                    // string is shown instead.
                    RgRow(
                        "En voyage : ${runCatching { TimeLabels.city(ZoneId.of(trip.zoneId)) }.getOrDefault(trip.zoneId)}",
                        icon = Lucide.plane,
                        subtitle = "Depuis le ${day(trip.start)} · " + if (trip.useLocal) "heure locale" else "heure de la maison",
                        chevron = false,
                    )
                }
            }
        }
        // Only finished trips, those with an end, are counted, matching the list below. The active
        // trip appears in the first group instead.
        item("passes-t") { RgSection("Voyages", count = t.trips.count { it.end != null }.toString()) }
        item("passes") {
            RgGroup {
                // Finished trips are shown in the reverse of their stored order.
                t.trips.filter { it.end != null }.reversed().forEach { trip ->
                    // A trip's days are read in its own zone: a declared trip runs from its first day's
                    // midnight to the midnight after its last day, in the destination's local time.
                    val zone = runCatching { ZoneId.of(trip.zoneId) }.getOrDefault(ZoneId.systemDefault())
                    // The stored end is the exclusive midnight after the last day, so end - 1 ms
                    // falls on the last day. A trip added for a single day ends at the next
                    // midnight, and minus 1 ms gives back that same day. Removal is keyed on
                    // trip.start and is followed by refresh(true).
                    RgRow(
                        runCatching { TimeLabels.city(ZoneId.of(trip.zoneId)) }.getOrDefault(trip.zoneId),
                        subtitle = "Du ${day(trip.start, zone)} au ${day(trip.end!! - 1, zone)}",
                        chevron = false,
                        trailing = {
                            RgGhostButton("Retirer", { scope.launch { container.health.travel.removeTrip(trip.start); container.health.refresh(true) } }, height = 32.dp, fontSize = 12)
                        },
                    )
                    RgDivider()
                }
                RgRow("Ajouter un voyage passé", icon = Lucide.plus, onClick = { picking = 1 })
            }
        }
        item("decalage-t") { RgSection("Décalage du voyage à ajouter") }
        item("decalage") {
            // 23 chips, from -10 to +12. A positive hour gets a "+" prefix, and zero shows as "0
            // h".
            FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                (-10..12).forEach { h ->
                    RgChip(if (h > 0) "+$h h" else "$h h", selected = offsetH.intValue == h, onClick = { offsetH.intValue = h })
                }
            }
        }
    }
    if (picking != 0) {
        // The sheet opens a week back until a start is chosen. It cannot go past today, and on the
        // second step it cannot go before the start.
        OrbeDatePickerSheet(
            title = if (picking == 1) "Début du voyage" else "Fin du voyage",
            initial = from ?: LocalDate.now().minusDays(7),
            onPick = { d ->
                val start = from
                if (picking == 1) {
                    // Storing the start and moving to step 2 keeps the sheet open under the new
                    // title.
                    from = d; picking = 2
                } else if (start != null) {
                    // Both states are reset before launching, so the sheet closes at once. The
                    // start survives in the local val.
                    picking = 0; from = null
                    // The span runs from midnight of the first day to midnight after the last day.
                    scope.launch { addPastTripAndRefresh(container, start.atStartOfDay(), d.plusDays(1).atStartOfDay(), offsetH) }
                }
            },
            onDismiss = { picking = 0; from = null },
            max = LocalDate.now(),
            min = if (picking == 2) from else null,
        )
    }
}

/** Pauses : périodes de pause, maladie ou blessure passées ou à venir. */
@Composable
fun OrbeBreaksScreen(container: AppContainer, onBack: () -> Unit) {
    // Starts as an empty list until the first emission.
    val periods by remember(container) { container.health.status.observe() }.collectAsStateWithLifecycle(emptyList())
    val scope = rememberCoroutineScope()
    // Defaults to PAUSED. The state object is passed along when a range is added.
    val kind = remember { mutableStateOf(StatusKind.PAUSED) }
    var from by remember { mutableStateOf<LocalDate?>(null) }
    var picking by remember { mutableStateOf(0) }
    OrbePage(title = "Pauses", onBack = onBack) {
        item("liste-t") { RgSection("Périodes", count = periods.count { it.kind != StatusKind.ACTIVE }.toString()) }
        item("liste") {
            RgGroup {
                // ACTIVE periods are excluded here and in the count, and the latest start comes
                // first. An open end shows ", sans fin".
                periods.filter { it.kind != StatusKind.ACTIVE }.sortedByDescending { it.start }.forEach { p ->
                    RgRow(
                        p.kind.label, icon = p.kind.icon(), tint = p.kind.color(),
                        subtitle = "Du ${day(p.start)}" + (p.end?.let { " au ${day(it)}" } ?: ", sans fin"),
                        chevron = false,
                        trailing = { RgGhostButton("Retirer", { scope.launch { orbeBreaksRemove(container, p) } }, height = 32.dp, fontSize = 12) },
                    )
                    RgDivider()
                }
                RgRow("Ajouter une période", icon = Lucide.plus, onClick = { picking = 1 })
            }
        }
        item("sorte") {
            FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // ACTIVE is never offered as a choice.
                listOf(StatusKind.PAUSED, StatusKind.SICK, StatusKind.INJURED).forEach { k ->
                    RgChip(k.label, selected = kind.value == k, onClick = { kind.value = k })
                }
            }
        }
    }
    if (picking != 0) {
        // No max is set, so future days can be chosen. On step 2, min keeps the last day from
        // falling before the first.
        OrbeDatePickerSheet(
            title = if (picking == 1) "Premier jour" else "Dernier jour",
            initial = from ?: LocalDate.now(),
            onPick = { d ->
                val start = from
                if (picking == 1) {
                    from = d; picking = 2
                } else if (start != null) {
                    picking = 0; from = null
                    // The chosen first and last days are passed as plain dates, together with the
                    // kind state.
                    scope.launch { orbeBreaksAddRange(container, kind, start, d) }
                }
            },
            onDismiss = { picking = 0; from = null },
            min = if (picking == 2) from else null,
        )
    }
}
