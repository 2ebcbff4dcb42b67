package com.braretix.coachsante.ui.screens.biology

import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.data.prefs.AppSettings
import com.braretix.coachsante.scoring.BioCategory
import com.braretix.coachsante.ui.BOTTOM_CHROME
import com.braretix.coachsante.ui.components.Atmosphere
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OrbePage
import com.braretix.coachsante.ui.share.LocalShare
import com.braretix.coachsante.ui.share.ShareKind
import com.braretix.coachsante.ui.share.shareRoute
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Month names are spelled out in French; the long form adds the year.
 */
private val weekFmt = DateTimeFormatter.ofPattern("d MMMM", Locale.FRENCH)
private val longFmt = DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.FRENCH)

/** Couleur + couleur douce par catégorie (anneaux). */
private val catRing: Map<BioCategory, Pair<Color, Color>> = mapOf(
    BioCategory.SLEEP to (O.accent(0xFFB9A6FF) to O.accent(0xFFC9BEFF)),
    BioCategory.ACTIVITY to (O.accent(0xFFFFC94A) to O.accent(0xFFFFD27A)),
    BioCategory.CARDIO to (O.accent(0xFFFF8A3D) to O.accent(0xFFFFA76A)),
    BioCategory.LIFESTYLE to (O.accent(0xFF4FD8A0) to O.accent(0xFF7FE6BA)),
    BioCategory.BLOOD to (O.accent(0xFFFF8080) to O.accent(0xFFFF9A9A)),
)

/** Métriques pour lesquelles une valeur plus haute est meilleure. */
private val betterHigh = setOf(
    "vo2", "hrv", "steps", "sleep", "regularity", "strength",
    "zone23", "zone45", "lean", "social", "sauna", "daylight", "relationship", "diet",
)

@Composable
fun BiologyOrbe(container: AppContainer, nav: BiologyNav) {
    // Collection follows the lifecycle, so health updates stop while the screen is below STARTED.
    val health by container.health.state.collectAsStateWithLifecycle()
    // Until the settings flow emits, the profile comes from a default AppSettings(), so the first
    // frames may show default profile values.
    val profile = container.settings.settings.collectAsStateWithLifecycle(initialValue = AppSettings()).value.profile

    val ui = rememberBioUi(container)
    val bio = ui.bio
    val now = ui.now

    val listState = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()
    val context = LocalContext.current
    val openShare = LocalShare.current
    // Remembered per openShare so the same click lambda is reused across recompositions and is
    // only rebuilt when the share opener changes.
    val onShare = remember(openShare) { { openShare(shareRoute(ShareKind.BIOLOGY)) } }
    // True only when bio is non-null and has an age; a null bio also gives false.
    val hasConfidence = bio?.age != null
    // The same listState drives the page and its items, so coroutineScope lets items scroll that
    // list.
    OrbePage(atmosphere = Atmosphere.AUBE, heroHeight = 470.dp, listState = listState, bottomChrome = BOTTOM_CHROME, topInset = 0.dp, header = { BiologyHeader(now, onShare, nav) }) { biologyItems(bio, now, ui, nav, coroutineScope, listState, hasConfidence, container, profile, health, it) }
}
