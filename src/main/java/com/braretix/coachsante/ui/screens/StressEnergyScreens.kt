/*
 * Draws two day-detail pages, one for stress and one for energy, from the health state held by the
 * container. Each page collects `container.health.state` with the lifecycle. It rebuilds its
 * summary only when `health.updatedAt` or the date changes: `StressDay` for stress, and
 * `EnergyBank.compute` then `EnergyDay` for energy. Both pages show a hero plate with a 96-slot
 * bar chart from `DaySlots`, a group of key figures, and an ask button. That button passes a
 * marker ("stress:<date>" or "energy:<date>") and a French summary sentence to `onAsk`.
 */
package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.scoring.EnergyBank
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.orbe.OrbeButton
import com.braretix.coachsante.ui.orbe.OrbePage
import com.braretix.coachsante.ui.orbe.OrbePlate
import com.braretix.coachsante.ui.theme.Lucide
import java.time.LocalDate
import java.time.ZoneId

/** Journée en 96 tranches : barres de [values] sur 0..100, plages [bands] en fond. */
@Composable
private fun DaySlots(values: List<Number?>, color: Color, bands: List<Pair<Float, Float>> = emptyList()) {
    val track = O.track
    val shade = O.glass
    Canvas(Modifier.fillMaxWidth().height(120.dp)) {
        // Each of the 96 slots gets an equal share of the width; on a 960 px wide canvas, `w` is
        // 10 px.
        val w = size.width / 96f
        // Bands are painted before the bars, so bars sit on top of them. Each pair holds a start
        // and end slot index: (28f, 32f) shades from x = 28w with a width of 4w.
        bands.forEach { (a, b) -> drawRect(shade, Offset(a * w, 0f), Size((b - a) * w, size.height)) }
        // A value becomes a bar height as a fraction of 100, clamped to 0..1. On the 120 dp
        // canvas, 50 fills half the height, and a value of 140 or below 0 stays inside the canvas.
        values.forEachIndexed { i, v ->
            val h = ((v?.toFloat() ?: 0f) / 100f).coerceIn(0f, 1f) * size.height
            // A null slot draws a 2 px track line at the bottom, while a 0 value draws a
            // zero-height bar, so "no measure" stays visible and distinct from "zero". Bars use 70
            // % of the slot width, which leaves a gap between them.
            if (v == null) drawRect(track, Offset(i * w, size.height - 2f), Size(w * 0.7f, 2f))
            else drawRect(color, Offset(i * w, size.height - h), Size(w * 0.7f, h))
        }
    }
}

/** Page du stress d'une journée (`stress/{day}`). */
@Composable
fun StressScreen(
    container: AppContainer,
    date: LocalDate,
    onBack: () -> Unit,
    onAsk: (marker: String, text: String) -> Unit,
) {
    val health by container.health.state.collectAsStateWithLifecycle()
    // Keyed on `updatedAt` and `date`, so the day summary is recomputed only after a new health
    // update or a change of date. It uses the device's time zone.
    val s = remember(health.updatedAt, date) { StressDay(health.day(date), date, ZoneId.systemDefault()) }
    OrbePage(title = "Stress", onBack = onBack) {
        item("hero") {
            OrbePlate {
                Text(s.title, style = OType.section)
                // When `s.current` is null, the caption reads "Aucune mesure ce jour"; otherwise
                // it shows the current value with the clock time of slot `lastIdx`.
                Text(
                    s.current?.let { "$it maintenant (${s.clock(s.lastIdx)})" } ?: "Aucune mesure ce jour",
                    style = OType.caption,
                )
                // Sleep and workout ranges are joined into one band list, and both are drawn with
                // the same glass shade.
                DaySlots(s.values, O.stress, s.sleeps + s.workouts)
            }
        }
        item("chiffres") {
            RgGroup {
                // The peak shows `hi` at the clock time of `peakIdx`, or a dash when there is no
                // peak.
                RgRow("Pic", subtitle = s.hi?.let { "$it à ${s.clock(s.peakIdx)}" } ?: "—", chevron = false)
                RgDivider(16.dp)
                RgRow("Moyenne", subtitle = s.avg?.toString() ?: "—", chevron = false)
                RgDivider(16.dp)
                // `calmPct` is the share of the day spent under 30.
                RgRow("Temps au calme", subtitle = s.calmPct?.let { "$it % sous 30" } ?: "—", chevron = false)
            }
        }
        item("ask") {
            OrbeButton(
                "Demander à Halyn", {
                    // The marker embeds the date's ISO text, so each day gets its own marker.
                    // Missing figures appear as "—" in the message.
                    onAsk(
                        "stress:$date",
                        "Stress du $date : ${s.title.lowercase()}, moyenne ${s.avg ?: "—"}, pic ${s.hi ?: "—"}, " +
                            "${s.calmPct ?: "—"} % du temps au calme.",
                    )
                },
                Modifier.fillMaxWidth(), icon = Lucide.sparkles,
            )
        }
    }
}

/** Page de la banque d'énergie d'une journée (`energy/{day}`). */
@Composable
fun EnergyScreen(
    container: AppContainer,
    date: LocalDate,
    onBack: () -> Unit,
    onAsk: (marker: String, text: String) -> Unit,
) {
    val health by container.health.state.collectAsStateWithLifecycle()
    // Computed from all stored days and scores, keyed on `updatedAt` and `date`; the result can be
    // null, which is why later reads use `bank?.`.
    val bank = remember(health.updatedAt, date) {
        EnergyBank.compute(health.days, health.scores, date, ZoneId.systemDefault())
    }
    // `EnergyDay` is derived again only when a new bank instance is produced.
    val e = remember(bank) { EnergyDay(bank) }
    OrbePage(title = "Énergie", onBack = onBack) {
        item("hero") {
            OrbePlate {
                Text(e.level?.let { "$it %" } ?: "—", style = OType.hero)
                Text("Énergie du moment", style = OType.caption)
                // A null bank gives an empty list, so the chart draws no bars.
                DaySlots(bank?.levels.orEmpty(), O.energy)
            }
        }
        item("chiffres") {
            RgGroup {
                // `night` and `sport` go straight into `signed`, while `day` is nullable and falls
                // back to a dash.
                RgRow("La nuit", subtitle = signed(e.night), chevron = false)
                RgDivider(16.dp)
                RgRow("Les séances", subtitle = signed(e.sport), chevron = false)
                RgDivider(16.dp)
                RgRow("La journée", subtitle = e.day?.toString() ?: "—", chevron = false)
            }
        }
        // The events group is added only when the bank exists and has at least one event, so no
        // empty group is shown.
        bank?.events?.let { events ->
            if (events.isNotEmpty()) item("events") {
                RgGroup {
                    // A divider goes before every row except the first.
                    events.forEachIndexed { i, ev ->
                        if (i > 0) RgDivider(16.dp)
                        // `toInt` truncates toward zero, so a delta of 2.7 shows "+2" and -0.5
                        // shows "0".
                        RgRow(ev.title, subtitle = "${signed(ev.delta.toInt())} · ${ev.detail}", chevron = false)
                    }
                }
            }
        }
        item("ask") {
            OrbeButton(
                "Demander à Halyn", {
                    onAsk(
                        "energy:$date",
                        "Énergie du $date : ${e.level ?: "—"} %, nuit ${signed(e.night)}, séances ${signed(e.sport)}, " +
                            "journée ${e.day ?: "—"}.",
                    )
                },
                Modifier.fillMaxWidth(), icon = Lucide.sparkles,
            )
        }
    }
}

/**
 * Positive values get an explicit plus sign, while zero and negatives keep `toString`: 5 gives
 * "+5", 0 gives "0", -3 gives "-3".
 */
private fun signed(v: Int) = if (v > 0) "+$v" else v.toString()
