/*
 * Draws a pinned "live session" mini-player: a status dot, a title and text taken from LiveCard, a
 * running timer, and pause and finish buttons, all placed under the status bar. A produceState
 * clock ticks every 500 ms, and that tick drives both the timer text and the recomputation of the
 * LiveCard data. A single Animatable holds the extra height, in pixels, that sits below the
 * collapsed banner. Tap and drag handlers write to it, and the corner radius, the background fade
 * and whether the full-screen page is composed are all derived from it. openBanner runs the full
 * open sequence and then collapses the banner again.
 */
package com.braretix.coachsante.ui.screens.strength

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.strength.LiveCard
import com.braretix.coachsante.strength.WorkoutSession
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.theme.Lucide
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Hauteur collapsée de la bannière. */
val LiveSessionBannerHeight = 64.dp

/**
 * Mini-lecteur "séance en direct" : point d'état, titre + texte (via [LiveCard]),
 * chrono temps réel, boutons pause/reprise et Terminer (accent).
 *
 * Tap ou glisser vers le bas déroule un panneau plein écran par-dessous
 * (300 ms, rayon des coins 26→0) : [page] y est rendu. [onOpen] est appelé
 * une fois le déroulé terminé.
 */
@Composable
fun LiveSessionBanner(
    session: WorkoutSession,
    onOpen: () -> Unit,
    onPauseToggle: () -> Unit,
    onFinish: () -> Unit,
    modifier: Modifier = Modifier,
    page: @Composable () -> Unit,
) {
    // Horloge rafraîchie toutes les 500 ms pour le chrono.
    val now by produceState(initialValue = System.currentTimeMillis()) {
        // The loop has no exit condition; the produceState coroutine stops only when this
        // composable leaves composition.
        while (true) {
            value = System.currentTimeMillis()
            delay(500L)
        }
    }

    // The key now / 500 changes about once per tick, so LiveCard.of reruns roughly twice a second
    // and not on every drag frame. For example, 1_000_250 gives 2000 and 1_000_750 gives 2001. A
    // new session also re-keys the call.
    val m = remember(session, now / 500) { LiveCard.of(session, now) }

    val density = LocalDensity.current
    // The status-bar inset in px is added to the collapsed height so that the banner's background
    // extends under the status bar.
    val topInset = WindowInsets.statusBars.getTop(density)
    val topInsetDp = with(density) { topInset.toDp() }
    // Hauteur collapsée en px : bannière + barre d'état.
    val basePx = with(density) { LiveSessionBannerHeight.toPx() } + topInset.toFloat()
    // Screen height is the drag upper bound and, minus basePx, the open animation's target. The
    // expanded total, basePx + (screenPx - basePx), therefore equals the screen height exactly.
    val screenDp = LocalConfiguration.current.screenHeightDp.dp
    val screenPx =
        with(density) { screenDp.toPx() }
    // This is the extra height in px below the collapsed banner: 0 means collapsed. Because
    // remember has no key, a drag in progress survives recomposition.
    val expand = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()

    // Seuil au-delà duquel un glissé relâché ouvre le panneau.
    val openPx = screenPx * 0.3f

    // Progression du déroulé, bornée à [0, 1].
    val t = (expand.value / openPx).coerceIn(0f, 1f)

    // When countDown is set, the timer shows base - now (time remaining); otherwise it shows now -
    // base. A null chrono falls back to the session's elapsed time at the Text below.
    val chrono = m.chrono?.let {
        if (it.countDown) LiveCard.mmss(it.base - now) else LiveCard.mmss(now - it.base)
    }
    // The elapsed time is computed on every recomposition, even when chrono is used instead.
    val elapsed = LiveCard.mmss(session.elapsedMs(now))
    val paused = session.pausedAt != null

    // The fade, corner radius and release threshold all use openPx, so they finish at 30% of the
    // screen. With screenPx 2400, openPx is 720; an expand of 360 gives t = 0.5, a radius of 13 dp
    // and alpha 0.5.
    val r = 26.dp * (1f - t)

    Box(
        modifier
            .fillMaxWidth()
            .height(with(density) { (basePx + expand.value).toDp() })
            .clip(RoundedCornerShape(bottomStart = r, bottomEnd = r)),
    ) {
        // Panneau plein écran, composé seulement pendant le déroulé.
        if (expand.value > 1f) {
            // Unbounded wrapContentHeight with a fixed screen height lays the page out at full
            // size inside the shorter, clipped parent. The page is revealed from the top as the
            // banner grows and is not squeezed. It is composed only once expand passes 1 px.
            Box(
                Modifier.fillMaxWidth().wrapContentHeight(Alignment.Top, unbounded = true).height(screenDp)
            ) { page() }
        }
        // ── Bannière collapsée : tap ou glissé vertical pour dérouler ──
        Box(
            Modifier.matchParentSize()
                .pointerInput(Unit) {
                    // A tap opens the panel straight away, with no threshold.
                    detectTapGestures(onTap = { openBanner(scope, expand, screenPx, basePx, onOpen) })
                }
                .pointerInput(Unit) {
                    // Drag and tap detection sit in separate pointerInput blocks so that each
                    // detector owns its own gesture loop.
                    detectVerticalDragGestures(
                        onDragEnd = {
                            if (expand.value > openPx) {
                                // A release past 30% of the screen finishes the open sequence.
                                // Anything shorter springs back to 0 with the default animation
                                // spec.
                                openBanner(scope, expand, screenPx, basePx, onOpen)
                            } else {
                                scope.launch { expand.animateTo(0f) }
                            }
                        },
                        onDragCancel = { scope.launch { expand.animateTo(0f) } },
                        onVerticalDrag = { change, dy ->
                            change.consume()
                            scope.launch {
                                // A downward dy grows the panel and an upward dy shrinks it. The
                                // sum is clamped to [0, screenPx] so that the height never goes
                                // negative or past the screen.
                                expand.snapTo((expand.value + dy).coerceIn(0f, screenPx))
                            }
                        },
                    )
                },
        ) {
            // Le fond s'efface à mesure que le panneau se déroule.
            Box(
                Modifier.fillMaxWidth().height(with(density) { basePx.toDp() }).alpha(1f - t).background(
                    Brush.verticalGradient(
                        listOf(
                            O.surface(0xFF2A1A3A),
                            O.surface(0xFF1A1426),
                            O.surface(0xFF14111E),
                        )
                    )
                )
                    .border(1.dp, O.w(0x24FFFFFF),
                        RoundedCornerShape(
                            bottomStart = 26.dp, bottomEnd = 26.dp)),
            ) {
                // The top padding adds the inset so that the row sits just below the status bar
                // inside the taller background.
                Row(
                    Modifier.fillMaxWidth()
                        .padding(start = 16.dp, top = topInsetDp + 8.dp, end = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // When paused, the dot's gradient uses the same color twice, which gives a
                    // flat fill.
                    Box(
                        Modifier.size(10.dp).clip(CircleShape).background(
                            Brush.linearGradient(
                                if (paused) listOf(O.text2, O.text2) else O.effort
                            )
                        )
                    )
                    Spacer(Modifier.width(10.dp))
                    // The weight gives the text column all leftover width, so long titles are
                    // ellipsized instead of pushing the timer and buttons off screen.
                    Column(Modifier.weight(1f)) {
                        Text(
                            if (paused) "Séance en pause" else m.title,
                            style = OType.bodyStrong, maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Text(
                            m.text, style = OType.small, maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    Spacer(Modifier.width(8.dp))
                    // The font size is fixed at 17 sp over the bodyStrong style for the timer.
                    Text(chrono ?: elapsed, style = OType.bodyStrong.copy(fontSize = 17.sp))
                    Spacer(Modifier.width(8.dp))
                    // The icon and spoken label swap on the paused flag, but the same
                    // onPauseToggle is called in both states.
                    BannerButton(if (paused) Lucide.play else Lucide.pause,
                        if (paused) "Reprendre la séance" else "Mettre la séance en pause", onClick = onPauseToggle)
                    Spacer(Modifier.width(6.dp))
                    // Only the finish button uses the accent style.
                    BannerButton(Lucide.check, "Terminer la séance", onFinish, accent = true)
                }
                // Poignée de glissement.
                Box(
                    Modifier.align(Alignment.BottomCenter).padding(bottom = 5.dp).width(36.dp)
                        .height(4.dp).clip(CircleShape).background(O.w(0x40FFFFFF))
                )
            }
        }
    }
}

/**
 * Déroule le panneau jusqu'en haut de l'écran, notifie [onOpen], puis remet
 * la bannière à zéro après 400 ms.
 */
internal fun openBanner(
    scope: CoroutineScope,
    extra: Animatable<Float, AnimationVector1D>,
    screenH: Float,
    baseH: Float,
    onOpen: () -> Unit,
): Job = scope.launch {
    // The target is screenH - baseH because extra is added on top of the collapsed height, so the
    // banner ends exactly at screen height.
    extra.animateTo(screenH - baseH, tween(300, easing = FastOutSlowInEasing))
    // onOpen fires only after the 300 ms animation has completed, not at its start.
    onOpen()
    // The panel stays fully open for 400 ms before the reset below.
    delay(400L)
    // Snapping to 0 collapses the banner immediately, with no animation. Once expand drops below 1
    // px, the page leaves composition.
    extra.snapTo(0f)
}

/**
 * Bouton rond de 36 dp de la bannière ; [accent] lui donne le dégradé d'effort.
 */
@Composable
private fun BannerButton(
    icon: ImageVector,
    description: String,
    onClick: () -> Unit,
    accent: Boolean = false,
) {
    // The description is attached to the clickable Box; the Icon passes null so that the label is
    // not announced twice.
    Box(
        Modifier.size(36.dp).clip(CircleShape)
            .background(
                if (accent) Brush.linearGradient(O.effort)
                else Brush.linearGradient(
                    listOf(O.w(0x1FFFFFFF), O.w(0x1FFFFFFF)))
            )
            .clickable(onClick = onClick)
            .semantics { this.contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        // Accent buttons tint the icon with a dark surface color over the gradient; other buttons
        // use the regular text color.
        Icon(
            icon, contentDescription = null, Modifier.size(17.dp),
            tint = if (accent) O.surface(0xFF14110F) else O.text,
        )
    }
}
