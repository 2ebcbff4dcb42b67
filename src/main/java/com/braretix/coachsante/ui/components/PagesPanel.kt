/*
 * Shows a circular pop-up of app pages around a central orb, driven by a reveal progress value
 * read from a PagesReveal. rememberPagesReveal builds that object once per coroutine scope and
 * travel distance. PagesBubble reads the progress on each pass and uses it to dim the screen and
 * to scale, fade and slide the bubble up from the bottom. PagesBubbleContent places the orb and
 * the ring of entries. Every tap closes the reveal before it forwards the route or the coach
 * request.
 */
package com.braretix.coachsante.ui.components

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.theme.Lucide
import kotlin.math.cos
import kotlin.math.sin

/**
 * The order here sets each entry's place on the ring: index 0 sits at the top and the rest follow
 * clockwise, 45° apart for these eight. Each route string is passed unchanged to onPage.
 */
val PANEL_PAGES = listOf(
    PanelPage("Ton cycle", Lucide.droplet, "cycle"),
    PanelPage("Dossier de santé", Lucide.stethoscope, "health-records"),
    PanelPage("Objectifs", Lucide.target, "goals"),
    PanelPage("Expériences", Lucide.flaskConical, "experiments"),
    PanelPage("Bilan complet", Lucide.fileText, "bilan"),
    PanelPage("Points de suivi", Lucide.sparkles, "points"),
    PanelPage("Temps d'écran", Lucide.smartphone, "screen-time"),
    PanelPage("Voyages", Lucide.plane, "settings-travel"),
)

/** Crée (et se souvient d') un [PagesReveal] calibré sur la hauteur du panneau. */
@Composable
fun rememberPagesReveal(): PagesReveal {
    val scope = rememberCoroutineScope()
    // The 280dp travel is converted to pixels for the current density, for example 770px at
    // density 2.75.
    val travelPx = with(LocalDensity.current) { 280.dp.toPx() }
    // Keyed on scope and travelPx, so a density change builds a new PagesReveal rather than
    // reusing the old one.
    return remember(scope, travelPx) { PagesReveal(scope, travelPx) }
}

@Composable
fun PagesBubble(
    reveal: PagesReveal,
    mood: BuddyMood,
    onPage: (String) -> Unit,
    onCoach: () -> Unit,
) {
    val p = reveal.progress.value
    // Below this threshold nothing is composed, so the BackHandler and the scrim exist only while
    // the bubble is at least partly open.
    if (p <= 0.001f) return
    // Bouton retour : ferme la bulle (et ne quitte pas l'écran).
    BackHandler { reveal.close() }

    val nav = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Scrim derrière la bulle : un tap la ferme.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.42f * p))
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                    reveal.close()
                },
        )
        // Keeps at least 22dp of bottom clearance: with no navigation bar this gives 22dp, and
        // with a 24dp bar it gives 34dp. The bubble then sits a further 78dp higher.
        val bottomPad = maxOf(22.dp, nav + 10.dp)
        BoxWithConstraints(Modifier.align(Alignment.BottomCenter).padding(bottom = bottomPad + 78.dp)) {
            // Leaves a 16dp margin on each side, capped at 340dp: a 360dp-wide screen gives 328dp,
            // and a 400dp screen gives 340dp.
            val side = minOf(maxWidth - 32.dp, 340.dp)
            PagesBubbleContent(
                side = side,
                mood = mood,
                interactive = p > 0.6f,
                onPage = { r -> reveal.close(); onPage(r) },
                onCoach = { reveal.close(); onCoach() },
                modifier = Modifier.graphicsLayer {
                    // At p = 0.5 the scale is 0.775, alpha is 0.7 and the bubble sits 45dp low.
                    // Alpha reaches 1 at about p = 0.714, before the scale finishes.
                    val sc = 0.55f + 0.45f * p
                    scaleX = sc; scaleY = sc
                    alpha = minOf(1f, p * 1.4f)
                    translationY = (1f - p) * 90.dp.toPx()
                    // The pivot is the bottom centre, so the bubble grows upward from the point it
                    // rises from.
                    transformOrigin = TransformOrigin(0.5f, 1f)
                },
            )
        }
    }
}

/** Dock-bulle glass circulaire : Orbe au centre, les 8 entrées en anneau. */
@Composable
fun PagesBubbleContent(
    side: Dp,
    mood: BuddyMood,
    interactive: Boolean = true,
    onPage: (String) -> Unit,
    onCoach: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .size(side)
            .orbeGlass(CircleShape, O.surface(0xB3282A38), O.w(0x24FFFFFF))
            .semantics { contentDescription = "Tes pages" },
        contentAlignment = Alignment.TopStart,
    ) {
        // Orbe central : tap → coach.
        Box(
            Modifier
                .align(Alignment.Center)
                .size(side * 0.30f)
                .clip(CircleShape)
                .background(O.w(0x14FFFFFF))
                .border(1.dp, O.w(0x1FFFFFFF), CircleShape)
                .then(if (interactive) Modifier.panelClick("Demander à Halyn") { onCoach() } else Modifier),
            contentAlignment = Alignment.Center,
        ) { OrbeBuddy(mood, size = side * 0.20f) }

        // Anneau des pages, autour du centre.
        val radius = (side - 78.dp) / 2 - 6.dp
        // The angle starts at -π/2, the top. Because screen y grows downward, a rising angle moves
        // clockwise. With side 340dp the radius is (340 − 78) / 2 − 6 = 125dp, and index 2 lands
        // at angle 0, directly right (dx = 125dp, dy = 0).
        PANEL_PAGES.forEachIndexed { index, page ->
            val angle = -Math.PI / 2 + (2 * Math.PI * index / PANEL_PAGES.size)
            val dx = radius * cos(angle).toFloat()
            val dy = radius * sin(angle).toFloat()
            // Each column is centred on the bubble and then offset, so the column's centre lies on
            // the ring point.
            Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .offset(dx, dy)
                    .width(78.dp)
                    .then(if (interactive) Modifier.panelClick(page.label) { onPage(page.route) } else Modifier),
                verticalArrangement = Arrangement.spacedBy(3.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .clip(CircleShape)
                        .background(O.w(0x17FFFFFF))
                        .border(1.dp, O.w(0x1FFFFFFF), CircleShape),
                    contentAlignment = Alignment.Center,
                ) { Icon(page.icon, null, Modifier.size(20.dp), tint = O.text) }
                // Labels may wrap to two lines inside the 78dp column, as "Dossier de santé" does,
                // and never grow taller than that.
                Text(
                    page.label,
                    style = OType.micro.copy(color = O.text),
                    textAlign = TextAlign.Center,
                    maxLines = 2,
                )
            }
        }
    }
}

/**
 * The clip comes before clickable so the press ripple follows the 16dp rounded shape. The
 * semantics give screen readers the label together with a Button role.
 */
fun Modifier.panelClick(label: String, onClick: () -> Unit): Modifier =
    this
        .clip(RoundedCornerShape(16.dp))
        .clickable(onClickLabel = label, onClick = onClick)
        .semantics { contentDescription = label; role = Role.Button }
