package com.braretix.coachsante.ui.screens.biology

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.bio.BloodMarker
import com.braretix.coachsante.bio.BloodStore
import com.braretix.coachsante.ui.F
import com.braretix.coachsante.ui.components.Atmosphere
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OrbePage
import com.braretix.coachsante.ui.screens.activity.ActivityMetrics
import com.braretix.coachsante.ui.screens.activity.Period
import java.time.LocalDate

/** Drilldown d'un MARQUEUR SANGUIN. Valeur du dernier bilan, orbe + tendance, plage, historique, conseil — chaque bilan s'ouvre dans sa revue. Aucune intelligence ici : le statut vient de BloodMarker.status. */
@Composable
fun BloodMarkerOrbe(
    container: AppContainer,
    key: String,
    onBack: () -> Unit,
    onAdd: () -> Unit,
    onOpenTest: (String) -> Unit,
    onNudge: (String, String) -> Unit,
) {
    // An unknown key falls back to ALBUMIN, so the page always has a marker to render.
    val marker = BloodMarker.of(key) ?: BloodMarker.ALBUMIN
    val store = remember(container.space) { BloodStore(container.db) }
    // The flow is keyed on container.space, so a space change re-subscribes. The first frame sees
    // an empty list and shows the no-value state.
    val tests by remember(container.space) { store.observe() }.collectAsStateWithLifecycle(initialValue = emptyList())
    var period by rememberSaveable { mutableStateOf(Period.Y) }
    // The end date is stored as an epoch day because rememberSaveable can save a Long.
    var endDay by rememberSaveable { mutableLongStateOf(LocalDate.now().toEpochDay()) }
    val end = LocalDate.ofEpochDay(endDay)
    // Tests without a value for this marker are dropped, and the rest are sorted oldest first so
    // that lastOrNull below finds the most recent one.
    val pts = tests.mapNotNull { t -> t.value(marker)?.let { t.localDate to it } }
        .sortedBy { (d, _) -> d }
    // Courbe = la période, comme les métriques du suivi
    val (from, to) = period.window(end)
    // If two tests fall on the same day, toMap keeps the later one in the sorted list.
    val byDay = pts.toMap()
    // Dernière valeur mesurée jusqu'à la fin de la période affichée
    val last = pts.lastOrNull { (d, _) -> !d.isAfter(to) }
    // There is one entry per day of the window, with null where no test exists, so the chart gets
    // gaps instead of interpolated points.
    val series = ActivityMetrics.days(from, to).map { d -> d to byDay[d] }
    val status = last?.let { marker.status(it.second) }
    // Only the exact status "Normal" gets the normal colour, and any other status gets the warning
    // colour.
    val accent = when (status) {
        null -> O.text2
        "Normal" -> O.normal
        else -> O.warn
    }
    val lastTxt = last?.let { F.n1(it.second) } ?: "—"
    val optimal = "Plage normale : ${F.n1(marker.refLow)} – ${F.n1(marker.refHigh)} ${marker.unit}"
    val nudge = last?.let { "${marker.short} : ${marker.status(it.second).lowercase()}" } ?: "Ajouter un bilan"
    val withValue = tests.filter { it.value(marker) != null }.sortedByDescending { it.date }
    Box(Modifier.fillMaxSize()) {
        OrbePage(
            Atmosphere.AUBE,
            orbSize = 300.dp,
            contentTop = 84.dp,
            contentBottom = 0.dp,
            header = { BioHeader(marker = marker, onBack = onBack, onAdd = onAdd) },
        ) {
            item("hero") {
                HeroMetric(
                    label = "DERNIER BILAN",
                    value = lastTxt,
                    unit = marker.unit,
                    sub = status ?: "Ajouter un bilan",
                    accent = accent,
                    orb = last != null,
                )
            }
            item("range") {
                PanelCard(title = "PLAGE", meta = "Plage normale : ${F.n1(marker.refLow)} – ${F.n1(marker.refHigh)} ${marker.unit}") {
                    RangeIndicator(value = last?.second, refLow = marker.refLow, refHigh = marker.refHigh)
                }
            }
            item("chart") {
                PanelCard(
                    title = "ÉVOLUTION",
                    meta = "${marker.label} · ${period.range.names.short}",
                ) {
                    PeriodNav(
                        period = period,
                        end = end,
                        onPeriod = { period = it; endDay = LocalDate.now().toEpochDay() },
                        onStep = { n -> endDay = endDay + n * period.windowDays },
                        onToday = { endDay = LocalDate.now().toEpochDay() },
                    )
                    // The chart is drawn only when at least one day in the window has a value.
                    if (series.any { it.second != null }) {
                        FloatingTrendChart(series = series, color = accent, valueFormat = F::n1)
                    } else {
                        Hint("Aucun bilan dans cette période.")
                    }
                }
            }
            item("hist-h") {
                Box(Modifier.padding(top = 18.dp, bottom = 10.dp)) {
                    BioSectionTitle(
                        "Historique",
                        meta = if (withValue.isEmpty()) null
                        else "${withValue.size} bilan" + (if (withValue.size > 1) "s" else ""),
                    )
                }
            }
            item("hist") {
                if (withValue.isEmpty()) {
                    Hint("Aucune valeur enregistrée.")
                    PageAction("Ajouter un bilan", onAdd)
                } else withValue.forEach { t ->
                    val v = t.value(marker) ?: return@forEach
                    ListRow(
                        title = t.date,
                        subtitle = "$v ${marker.unit}",
                        onClick = { onOpenTest(t.id) },
                        leadOrb = marker.status(v) == "Normal",
                    )
                }
            }
            item("eh") {
                Box(Modifier.padding(top = 18.dp, bottom = 10.dp)) {
                    BioSectionTitle("À propos")
                }
            }
            item("eb") {
                BioTextPlate(
                    marker.about,
                    Modifier.fullBleed(4.dp),
                    "Valeurs indicatives : seul ton médecin interprète ton bilan.",
                )
            }
        }
        val pageCtx = buildString {
                    if (pts.isEmpty()) {
                            append("" + marker.label + " : aucune valeur enregistrée.")
                    } else {
                            // The context lists every value, not just those inside the displayed
                            // period.
                            val med = marker.label + " (" + marker.unit + "), plage normale " + marker.refLow + "–" + marker.refHigh + ". Valeurs : " + pts.joinToString(", ") { (d, v) -> "${d}=$v" }
                            append(med)
                    }
                }
        val pageKey = "sang:${marker.key}"
        val title = "Biologie · bilan sanguin · ${marker.label}"
        val nudgeText = buildString {
                    if (pts.isEmpty()) {
                            append("Pas encore de valeur : ajoute un bilan sanguin (saisi ou pris en photo) " + "pour suivre ${marker.label.lowercase()}.")
                    } else {
                            append("" + marker.label + " : $lastTxt ${marker.unit}, " + "${optimal.replaceFirstChar { it.lowercase() }}. " + "${marker.about.substringBefore(". ")}.")
                    }
                }
        val insight = rememberPageInsight(container, pageKey, title, pageCtx, nudge, nudgeText)
        OrbeFloatingNudge(
            insight,
            { question, answer -> onNudge(question, "$answer\n$pageCtx") },
            Modifier.align(Alignment.BottomCenter),
        )
    }
}
