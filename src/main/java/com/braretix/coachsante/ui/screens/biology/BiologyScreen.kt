/*
 * Builds the data for the biology screen and a few drawing helpers it uses. rememberBioUi collects
 * the health state, the settings profile, blood records, journal entries, the always-no set,
 * definitions, strength history and the screen-time cache. From these it remembers a BioUi holding
 * snapshots for the current and previous week, the blood list and the latest blood record.
 * BiologyScreen only hands off to BiologyOrbe, while fullBleed, confidenceLevel and SealBadge are
 * layout, label and badge helpers.
 */
package com.braretix.coachsante.ui.screens.biology

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.bio.BloodStore
import com.braretix.coachsante.data.prefs.AppSettings
import com.braretix.coachsante.journal.JournalSince
import com.braretix.coachsante.screen.ScreenTime
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.theme.Lucide
import kotlin.math.cos
import kotlin.math.sin

@Composable
fun rememberBioUi(container: AppContainer): BioUi {
    val health by container.health.state.collectAsStateWithLifecycle()
    val profile = container.settings.settings
        .collectAsStateWithLifecycle(initialValue = AppSettings())
        .value.profile

    // The store and every flow here are keyed on container.space, so switching space rebuilds them
    // and restarts collection.
    val bloodStore = remember(container.space) { BloodStore(container.db) }
    val bloodFlow = remember(container.space) { bloodStore.observe() }
    val blood by bloodFlow.collectAsStateWithLifecycle(initialValue = emptyList())
    val journal = container.space.journal
    val monday = BiologyData.currentMonday()
    // Keying on monday makes a new week re-subscribe; the window starts 40 days before that
    // Monday, giving the earlier week room.
    val entriesFlow = remember(container.space, monday) { journal.observeEntries(monday.minusDays(40)) }
    val entries by entriesFlow.collectAsStateWithLifecycle(initialValue = emptyList())
    val neverFlow = remember(container.space) { journal.observeAlwaysNo() }
    val never by neverFlow.collectAsStateWithLifecycle(initialValue = emptySet<String>())
    val defsFlow = remember(container.space) { journal.observeDefs() }
    val defs by defsFlow.collectAsStateWithLifecycle(initialValue = null)
    // Until defs first emits it is null and counts as empty; hidden definitions are left out of
    // the ids.
    val defIds = (defs ?: emptyList()).filter { !it.hidden }.map { it.id }.toSet()

    // Charge le temps d’écran ; les erreurs sont ignorées.
    LaunchedEffect(container.space) { runCatching { ScreenTime.ensureLoaded(container.db) } }
    // This is a plain read of the cache at each recomposition; its value then serves as a remember
    // key below.
    val screenDays = ScreenTime.Cache.days

    val strengthFlow = remember(container.space) { container.space.strength.observeHistory() }
    val strength by strengthFlow.collectAsStateWithLifecycle(initialValue = emptyList())

    // Reste à null si la lecture échoue.
    val totalEntries = entries.size
    // Reruns since() whenever the space, the entry count or the definitions change.
    val journalSince by produceState<JournalSince?>(
        null, container.space, totalEntries, defs,
    ) { value = runCatching { journal.since() }.getOrNull() }
    // Semaine courante et semaine précédente, pour la comparaison.
    val biology = remember(health.updatedAt, profile, blood, entries, never, defIds, screenDays, strength, journalSince) {
        // Health enters the keys only through updatedAt, so a health change that keeps the same
        // updatedAt does not rebuild the snapshots.
        BioUi(
            BiologyData.snapshot(health, profile, container.demo, blood, entries, never, defIds,
                monday, screenDays, strength, journalSince),
            BiologyData.snapshot(health, profile, container.demo, blood, entries, never, defIds,
                monday.minusWeeks(1), screenDays, strength, journalSince),
            blood,
            BloodStore.latest(blood),
        )
    }
    return biology
}

@Composable
fun BiologyScreen(container: AppContainer, nav: BiologyNav) = BiologyOrbe(container, nav)

/** Élargit le contenu de `extra` de chaque côté, au-delà de la largeur maximale du parent. */
fun Modifier.fullBleed(extra: Dp) = layout { measurable, constraints ->
    val ext = (2 * extra).roundToPx()
    // The child is forced to the parent's max width plus both margins. With extra 16dp at density
    // 1 and a 300px parent, ext is 32 and the child is 332px wide.
    val p = measurable.measure(
        constraints.copy(
            minWidth = constraints.maxWidth + ext,
            maxWidth = constraints.maxWidth + ext,
        ),
    )
    // The reported width stays the parent's, and placing at -ext/2 (-16px in that example) lets
    // the child overhang equally on both sides.
    layout(constraints.maxWidth, p.height) { p.place(-ext / 2, 0) }
}

/**
 * Thresholds are inclusive lower bounds: 80 gives Élevé, 79 and 50 give Modéré, and 49 or any
 * negative gives Faible.
 */
fun confidenceLevel(c: Int): String = when {
    c >= 80 -> "Élevé"
    c >= 50 -> "Modéré"
    else -> "Faible"
}

/** Sceau "certifié" dentelé (anneau de cercles) + coche. */
@Composable
fun SealBadge(color: Color, modifier: Modifier = Modifier) {
    Box(modifier.size(26.dp), contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            val c = center
            // On the 26dp box the ring radius is about 9.4dp and each dot is about 3.4dp. Dot
            // centres sit on this radius every 36 degrees, from 0 to 324.
            val ring = size.minDimension * 0.36f
            for (i in 0 until 10) {
                val ang = Math.toRadians(i * 36.0)
                val pos = Offset(c.x + (ring * cos(ang)).toFloat(), c.y + (ring * sin(ang)).toFloat())
                drawCircle(color, radius = size.minDimension * 0.13f, center = pos)
            }
            // The central disc fills the space between the dots, so they show only as a scalloped
            // edge.
            drawCircle(color, radius = ring, center = c)
        }
        // Box draws children in order, so the check sits above the canvas.
        Icon(Lucide.check, null, Modifier.size(14.dp), tint = O.onAccent(0xFF241A0CL))
    }
}
