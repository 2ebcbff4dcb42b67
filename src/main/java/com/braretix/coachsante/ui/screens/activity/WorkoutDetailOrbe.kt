/*
 * Shows the detail page of one workout, found in health state by id. Several loads run side by
 * side: a linked strength session observed from the repository, a detailed session read from
 * Health Connect except in demo mode, and a route. The route comes from a local store or, failing
 * that, from the detail, and is then stored. The minimum heart rate over the workout's span is
 * loaded too. The list renders the summary, map, kilometre splits, swim lengths, zones, a 1–10
 * effort picker that saves through saveWorkoutSession, metric rows and exercise rows. Navigation
 * goes through the WorkoutNav callbacks.
 */
package com.braretix.coachsante.ui.screens.activity

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.sport.GeoPoint
import com.braretix.coachsante.data.healthconnect.HrRange
import com.braretix.coachsante.sport.RouteStore
import com.braretix.coachsante.sport.SportDetail
import com.braretix.coachsante.sport.SportInsights
import com.braretix.coachsante.sport.SportSessionReader
import com.braretix.coachsante.ui.map.RouteMap
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OrbeChip
import com.braretix.coachsante.ui.orbe.OrbePage
import com.braretix.coachsante.ui.orbe.OrbePlate
import com.braretix.coachsante.ui.orbe.OrbeRow
import com.braretix.coachsante.ui.orbe.OrbeSectionHeader
import com.braretix.coachsante.ui.orbe.OrbeZoneBar
import com.braretix.coachsante.ui.rememberBodyKg
import com.braretix.coachsante.ui.share.LocalShare
import com.braretix.coachsante.ui.share.ShareKind
import com.braretix.coachsante.ui.share.shareRoute
import com.braretix.coachsante.ui.theme.Lucide
import com.braretix.coachsante.ui.theme.Design
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Full French weekday, day, month and 24-hour time of the workout start.
 */
private val workoutDate = DateTimeFormatter.ofPattern("EEEE d MMMM · HH:mm", Locale.FRENCH)

/**
 * Fiche d'un entraînement lu dans Santé Connect : résumé, tracé, zones, métriques, effort perçu
 * et exercices de la séance de musculation liée.
 */
@Composable
fun WorkoutDetailOrbe(container: AppContainer, workoutId: String, nav: WorkoutNav) {
    val repo = container.space.strength
    val scope = rememberCoroutineScope()
    val health by container.health.state.collectAsStateWithLifecycle()
    // The State object is kept as well as its value, because saveWorkoutSession receives it.
    val linkedState = remember(container.space, workoutId) { repo.observeLinked(workoutId) }.collectAsStateWithLifecycle(null)
    val linked = linkedState.value
    val bodyKg = rememberBodyKg(container)
    val share = LocalShare.current
    // La séance lue dans Santé Connect (tracé, longueurs de bassin), hors démo.
    val detail by produceState<SportDetail?>(null, workoutId) {
        // Null in demo mode or when no Health Connect client is available; otherwise the session
        // is read by workout id.
        value = if (container.demo) null
            else container.healthConnect.clientOrNull()?.let { SportSessionReader.read(it, workoutId) }
    }
    // Parcours : d'abord le cache local, sinon celui de la séance, mis en cache (comme la carte de partage).
    val route by produceState<List<GeoPoint>?>(null, workoutId, detail) {
        val store = RouteStore(container.db)
        // A stored route wins; a route from the detail is saved only when the store had none, and
        // the value is null if neither has one.
        value = store.get(workoutId) ?: detail?.route?.also { store.save(workoutId, it) }
    }
    val w = health.days.asSequence().flatMap { it.workouts }.firstOrNull { it.id == workoutId }
    // FC la plus basse pendant la séance, pour la ligne « FC min ».
    val minHr by produceState<Double?>(null, w?.id) {
        // Null until the read finishes, without a workout, or when there are no samples.
        value = w?.let { HrRange.read(container, it.start, it.end).minOfOrNull { s -> s.bpm } }
    }
    OrbePage(w?.typeLabel ?: "Séance", nav.back) {
        // Without the workout only this message is shown, though the loads above still run.
        if (w == null) {
            item { Text("Séance introuvable.", color = O.muted, fontSize = 14.sp) }
            return@OrbePage
        }
        val day = SessionMetrics.dayOf(w)
        item {
            OrbePlate {
                // The start time is in epoch milliseconds and is shown in the device time zone.
                Text(Instant.ofEpochMilli(w.start).atZone(ZoneId.systemDefault()).format(workoutDate), color = O.muted, fontSize = 13.sp)
                Text("${w.minutes} min", color = O.text, fontSize = 34.sp, fontWeight = FontWeight.Bold)
                // Only the present parts are joined. 5230 m, 410 kcal and an average of 142 give
                // "5,23 km · 410 kcal · FC moy. 142". A zero distance is dropped.
                Text(listOfNotNull(
                    w.distanceM?.takeIf { it > 0 }?.let { "%.2f km".format(Locale.FRENCH, it / 1000) },
                    w.kcal?.let { "${it.toInt()} kcal" },
                    w.avgHr?.let { "FC moy. ${it.toInt()}" },
                    w.maxHr?.let { "max ${it.toInt()}" },
                ).joinToString(" · "), color = O.text2, fontSize = 14.sp)
            }
        }
        // A map needs at least two points.
        route?.takeIf { it.size >= 2 }?.let { pts ->
            item { RouteMap(pts, Modifier.fillMaxWidth().height(220.dp), dark = !Design.light) }
        }
        route?.let { SportInsights.route(it) }?.splitsSec?.takeIf { it.isNotEmpty() }?.let { splits ->
            item { OrbeSectionHeader("Kilomètres") }
            // Keys "k0", "k1"… keep the rows stable, while the labels count from 1.
            splits.forEachIndexed { i, sec -> item("k$i") { OrbeRow("Km ${i + 1}", value = SportInsights.pace(sec)) } }
        }
        // Shown only once the detail is loaded and swim analysis returns a result.
        detail?.let { d -> SportInsights.swim(d.laps, w.distanceM) }?.let { sw ->
            item { OrbeSectionHeader("Longueurs") }
            item {
                OrbePlate {
                    Text(listOfNotNull("${sw.lengths} longueurs", sw.poolM?.let { "bassin de $it m" },
                        sw.distanceM.takeIf { it > 0 }?.let { "${it.toInt()} m" }).joinToString(" · "), color = O.text, fontSize = 15.sp)
                    // "pause" takes an s only above one, so 0 and 1 read "pause" and 2 reads
                    // "pauses".
                    Text(listOfNotNull(sw.pacePer100Sec?.let { "${SportInsights.mmss(it)} /100 m" },
                        "${sw.restCount} pause${if (sw.restCount > 1) "s" else ""} (${SportInsights.mmss(sw.restSec)})").joinToString(" · "),
                        color = O.text2, fontSize = 14.sp)
                }
            }
        }
        // Each bar is its share of the total: 10 and 30 minutes give 0.25 and 0.75. Labels count
        // from Z0. Zones beyond the colour list fall back to a text-based accent.
        if (w.zoneMinutes.any { it > 0 }) item {
            val total = w.zoneMinutes.sum().coerceAtLeast(1e-6)
            val colors = getZoneColors()
            OrbePlate { w.zoneMinutes.forEachIndexed { i, v -> OrbeZoneBar("Z$i", (v / total).toFloat(), colors.getOrElse(i) { O.accent(O.text) }, "${v.toInt()} min") } }
        }
        item { OrbeSectionHeader("Effort perçu") }
        item {
            // The chip equal to the linked session's rpe is selected, and none is selected without
            // a link. A tap saves in a coroutine, and the selection then follows the observed
            // linked state.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                (1..10).forEach { r ->
                    OrbeChip("$r", selected = linked?.rpe == r, onClick = { scope.launch { saveWorkoutSession(repo, w, r, container, linkedState) } })
                }
            }
        }
        item { OrbeSectionHeader("Métriques") }
        SessionMetrics.available(w, linked).forEach { m ->
            item("m" + m.key) {
                // The value is formatted by the metric's own formatter plus an optional unit; a
                // null value leaves the row without value text.
                val v = SessionMetrics.value(m, w, health, linked, bodyKg, minHr)
                OrbeRow(m.title, value = v?.let { SessionMetrics.format(m)(it) + (SessionMetrics.unit(m)?.let { u -> " $u" } ?: "") },
                    chevron = true, onClick = { nav.metric(m.key) })
            }
        }
        item { OrbeRow("Effort du jour", chevron = true, onClick = { nav.effortChart(day) }) }
        // Exercises appear only when a strength session is linked; the rows are keyed by exercise
        // uid.
        linked?.let { s ->
            item { OrbeSectionHeader("Exercices") }
            s.exercises.forEach { ex ->
                item("e" + ex.uid) { OrbeRow(ex.name, value = "${ex.sets.size} séries", chevron = true, onClick = { nav.exercise(ex.exerciseId) }) }
            }
        }
        // The label depends on whether a session is linked; both cases open the same edit
        // callback.
        item { OrbeRow(if (linked == null) "Ajouter les exercices" else "Modifier les exercices", chevron = true, onClick = nav.editExercises) }
        item { OrbeRow("Partager la séance", icon = Lucide.share2, chevron = true, onClick = { share(shareRoute(ShareKind.WORKOUT, w.id)) }) }
        // The prefilled question names the workout type and its minutes.
        item { OrbeRow("Demander à Halyn", chevron = true, onClick = { nav.nudge("workout", "Que penses-tu de ma séance « ${w.typeLabel} » de ${w.minutes} min ?") }) }
    }
}
