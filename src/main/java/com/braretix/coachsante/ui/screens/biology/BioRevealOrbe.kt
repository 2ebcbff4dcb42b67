package com.braretix.coachsante.ui.screens.biology

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.scaleIn
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.ai.ChatRunner
import com.braretix.coachsante.data.db.KvEntity
import com.braretix.coachsante.strength.SessionRecovery
import com.braretix.coachsante.strength.SessionStatus
import com.braretix.coachsante.ui.F
import com.braretix.coachsante.ui.components.BuddyMood
import com.braretix.coachsante.ui.components.OrbeBuddy
import com.braretix.coachsante.ui.orbe.GlassPill
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.orbe.OrbeButton
import com.braretix.coachsante.ui.screens.DemoBanner
import com.braretix.coachsante.ui.screens.MorningPopups
import com.braretix.coachsante.ui.theme.Lucide
import com.braretix.coachsante.ui.theme.LocalReduceMotion
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.Random
import kotlin.math.abs
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// `bio_reveal.week` holds the Monday of the last week that was revealed or silently seeded.
private val weekFmt = DateTimeFormatter.ofPattern("d MMMM", Locale.FRENCH)

/**
 * Hôte global de la révélation hebdomadaire de l'âge biologique : suspense → âge qui se pose
 * (compte qui défile) → verdict → diff vs la semaine d'avant → une phrase.
 * [BioReveal.Decision] décide si la révélation s'affiche ; elle attend au moins 5 s depuis
 * l'ouverture avant de se lancer.
 */
@Composable
fun WeeklyBioRevealHost(
    container: AppContainer,
    route: String?,
    enabled: Boolean,
    onOpenBiology: () -> Unit,
) {
    if (!enabled || DemoBanner.hidden) return
    val kv = container.db.kv()
    // Re-observed whenever the data space changes.
    val shownFlow = remember(container.space) { kv.observe("bio_reveal.week") }
    // "?" means the ledger hasn't been read yet. It can never equal a stored week, so the checks
    // below can tell "not loaded" from "a different week".
    val shownV by shownFlow.collectAsStateWithLifecycle(initialValue = "?")
    val replay by BioReveal.replay.collectAsStateWithLifecycle()
    val settled by MorningPopups.settled.collectAsStateWithLifecycle()
    val session by container.space.strength.active.collectAsStateWithLifecycle()
    val recovering by SessionRecovery.pending.collectAsStateWithLifecycle()
    val chat by ChatRunner.state.collectAsStateWithLifecycle()

    // Re-read the local date every minute so the current Monday re-anchors when the week turns.
    val today by produceState(LocalDate.now()) { while (true) { delay(60_000); value = LocalDate.now() } }
    val monday = BiologyData.currentMonday(today)

    var showing by remember { mutableStateOf(false) }
    // Stay silent until the ledger has been read.
    if (shownV == "?") return
    // Read before the return below, so that a replay finds the age already loaded.
    val ui = rememberBioUi(container)
    // This week is already recorded. Keep composing only while the overlay is up or a replay is
    // asked for; otherwise the ledger write in SHOW would tear the overlay down.
    if (shownV == monday.toString() && !showing && !replay) return

    val bio = ui.bio
    val hasAge = bio?.age != null
    // « Au calme » must hold for THIS moment: no active workout, no session being recovered, no
    // chat reply in progress — and we’re on a screen where a reveal belongs at all.
    val screenOk = route in setOf("home", "journal", "activity", "biology") &&
        !MorningPopups.blockedRoute(route) &&
        session?.status != SessionStatus.ACTIVE &&
        !recovering &&
        chat?.busy != true

    val opened = remember { System.currentTimeMillis() }
    // Any change in these keys cancels and restarts the effect. If screenOk turns false during the
    // delays, the pending SHOW is dropped before it opens anything or writes the ledger.
    LaunchedEffect(shownV, monday, hasAge, settled, screenOk) {
        when (BioReveal.decide(shownV, monday, hasAge, settled, screenOk)) {
            // Seed the ledger silently with the current week.
            BioReveal.Decision.INIT -> kv.put(KvEntity("bio_reveal.week", monday.toString()))
            BioReveal.Decision.SHOW -> {
                // Wait until at least 5 s after this host first composed, then a further 1.2 s beat.
                delay(maxOf(0L, 5_000 - (System.currentTimeMillis() - opened)))
                delay(1_200)
                onOpenBiology()
                // Must be set before the ledger write below. Once the week is stored, the check
                // above returns early unless showing is already true.
                showing = true
                BioReveal.setShowing(true)
                // Mark this week as shown.
                kv.put(KvEntity("bio_reveal.week", monday.toString()))
            }
            BioReveal.Decision.NONE -> Unit
        }
    }

    // Reads as (!showing && !replay) || !hasAge. The overlay needs a pending show or replay and an
    // age.
    if (!showing && !replay || !hasAge) {
        // A replay with no age is acknowledged at once so the replay flag is not left set.
        if (replay && !hasAge) LaunchedEffect(Unit) { BioReveal.replayDone() }
    } else {
        // Closing clears the local flag, the shared flag and any replay request together.
        BioRevealOverlay(ui = ui, monday = monday, onClose = {
            showing = false
            BioReveal.setShowing(false)
            BioReveal.replayDone()
        })
    }
}

/* ─────────────── The reveal itself — phases 0 (suspense) to 3 (settled) ─────────────── */

@Composable
fun BioRevealOverlay(ui: BioUi, monday: LocalDate, onClose: () -> Unit) {
    val bio = ui.bio ?: return
    val age = bio.age ?: return
    val prev = ui.prev.result

    // The trend pill and its sign use the age difference from the previous result.
    val d = BioReveal.diff(bio, prev)
    // A change under 0.05 year counts as stable, as does having no previous result. Example: d =
    // -0.04 is calm, d = -0.3 is younger.
    val calm = d == null || abs(d) < 0.05
    val young = d != null && d < 0 && !calm
    val tone = when { calm -> O.text2; young -> BioO.young; else -> O.warn }

    val phrase = remember(bio, prev) { BioReveal.phrase(bio, prev) }
    val reduce = LocalReduceMotion.current
    val haptic = LocalHapticFeedback.current
    // Registered but disabled: the reveal does not intercept the hardware Back.
    BackHandler(enabled = false, onBack = onClose)

    // With reduced motion the overlay opens already settled: phase 3, full veil, final age, so no
    // step of the timeline runs.
    var phase by remember { mutableIntStateOf(if (reduce) 3 else 0) }
    val veil = remember { Animatable(if (reduce) 1f else 0f) }
    // The count rolls from last week's age, or from the real age when there is none. Example: 38.4
    // → 37.9.
    val shownAge = remember { Animatable(if (reduce) age.toFloat() else (prev?.age ?: bio.realAgeExact).toFloat()) }

    LaunchedEffect(Unit) {
        if (reduce) return@LaunchedEffect
        launch { veil.animateTo(1f, tween(600)) }   // fade the overlay in
        // The 600 ms fade runs alongside this 1.9 s suspense.
        delay(1_900)
        phase = 1                                   // ring closes — the age drops into focus
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        // animateTo suspends, so the verdict only comes after the 1.1 s count ends.
        shownAge.animateTo(age.toFloat(), tween(1_100, easing = FastOutSlowInEasing))
        phase = 2                                   // verdict pops, diff shows
        delay(650)
        phase = 3                                   // phrase + "Voir le détail"
    }

    Box(
        Modifier.fillMaxSize().alpha(veil.value)
            .background(O.bg.copy(alpha = 0.97f))
            .background(Brush.radialGradient(listOf((if (phase == 0) O.sleepSoft else tone).copy(alpha = 0.22f), Color.Transparent), radius = 900f))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                // Taps before the phrase appears are swallowed; indication = null also removes the
                // ripple.
                if (phase >= 3) onClose()           // anywhere on the card closes once settled
            }
            // Describes the whole overlay for accessibility services.
            .semantics { contentDescription = "Nouvel âge biologique de la semaine" },
    ) {
        // The skip pill closes at any phase, unlike the tap-anywhere rule.
        GlassPill(onClose, Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(top = 12.dp, end = 16.dp),
            diameter = 36.dp, contentDescription = "Passer l'animation") {
            Icon(Lucide.x, null, tint = O.textSoft, modifier = Modifier.size(16.dp))
        }

        Column(
            Modifier.align(Alignment.Center).widthIn(max = 420.dp).fillMaxWidth().padding(horizontal = 28.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("SEMAINE DU ${weekFmt.format(monday)}".uppercase(), style = OType.kicker)
            Text("Ton nouvel âge biologique après cette semaine", style = OType.sheetTitle.copy(textAlign = TextAlign.Center))

            // ── The ring (the reveal's centrepiece) ──
            Box(Modifier.size(250.dp), contentAlignment = Alignment.Center) {
                RevealRing(phase = phase, tone = tone)
                if (phase == 0) {
                    // Suspense: a scrambled number while the ring spins.
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        OrbeBuddy(BuddyMood.THINKING, size = 54.dp)
                        ScrambledAge(age)
                    }
                } else {
                    // Created when phase leaves 0, so the number bounces in once from 0.55 scale.
                    val pop = remember { Animatable(if (reduce) 1f else 0.55f) }
                    LaunchedEffect(Unit) { pop.animateTo(1f, spring(Spring.DampingRatioMediumBouncy, Spring.StiffnessLow)) }
                    Column(
                        Modifier.scale(pop.value).semantics {
                            // Polite live region with the final age, not the rolling value, so
                            // screen readers announce the result once instead of each frame of the
                            // count.
                            liveRegion = LiveRegionMode.Polite
                            contentDescription = "${F.n1(age)} ans"
                        },
                        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // One decimal. Before the verdict, and when the week is stable, the number
                        // stays in the plain text colour; otherwise it takes the verdict tone.
                        val settledTone = if (phase >= 2 && !calm) tone else O.text
                        Text(F.n1(shownAge.value), style = OType.hero.copy(color = settledTone, fontSize = 72.sp, lineHeight = 76.sp))
                        Text("ans", style = OType.bodyLarge.copy(color = O.text2))
                    }
                }
            }

            AnimatedVisibility(phase >= 2, enter = fadeIn(tween(350)) + scaleIn(tween(400), initialScale = 0.8f)) {
                Row(
                    Modifier.clip(RoundedCornerShape(50)).background(tone.copy(alpha = 0.16f))
                        .padding(horizontal = 14.dp, vertical = 7.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // No arrow when calm; down means younger than last week.
                    if (!calm) Icon(if (young) Lucide.arrowDown else Lucide.arrowUp, null, Modifier.size(15.dp), tint = tone)
                    Text(BioReveal.diffText(d), style = OType.bodyStrong.copy(color = tone))
                }
            }

            AnimatedVisibility(phase >= 3, enter = fadeIn(tween(500)) + slideInVertically(tween(500)) { it / 3 }) {
                Column(verticalArrangement = Arrangement.spacedBy(18.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(phrase, style = OType.body.copy(color = O.textSoft, textAlign = TextAlign.Center))
                    Text(
                        "Pour ${F.n1(bio.realAgeExact)} ans réels · ${BiologyData.deltaText(bio.delta)}",
                        style = OType.small.copy(color = O.text3, textAlign = TextAlign.Center),
                    )
                    OrbeButton("Voir le détail", onClick = onClose, modifier = Modifier.fillMaxWidth())
                }
            }

            Spacer(Modifier.height(8.dp).navigationBarsPadding())
        }
    }
}

/** Suspense: the age jittered by up to ±3 years, redrawn every 70 ms. */
@Composable
private fun ScrambledAge(age: Double) {
    // nextDouble() is in [0, 1), so values fall in [age − 3, age + 3). Keyed on age, so a new age
    // restarts the jitter.
    val v by produceState(initialValue = age, age) {
        val rnd = Random()
        while (true) { delay(70); value = age + (rnd.nextDouble() * 6 - 3) }
    }
    Text(F.n1(v), style = OType.bigNumber.copy(color = O.text3, fontSize = 34.sp),
        modifier = Modifier.alpha(0.7f))
}

/** During suspense a sweeping arc spins around a faint track; from phase 1 the ring closes to a
 *  full circle in the verdict colour. */
@Composable
private fun RevealRing(phase: Int, tone: Color) {
    val spin = rememberInfiniteTransition(label = "suspense")
    val sweep by spin.animateFloat(
        0f, 360f,
        animationSpec = infiniteRepeatable(tween(1_100), RepeatMode.Restart),
        label = "rotation",
    )
    val arc = remember { Animatable(0f) }
    // Keyed on the boolean, so the ring closes once when phase reaches 1 and is not restarted by
    // phases 2 or 3.
    LaunchedEffect(phase >= 1) { if (phase >= 1) arc.animateTo(1f, tween(1_100, easing = FastOutSlowInEasing)) }
    Canvas(Modifier.fillMaxSize()) {
        val stroke = 10.dp.toPx()
        // Inset by a full stroke so the centred stroke and the wider halo stay inside the canvas.
        // Example: 250 dp box, 10 dp stroke → r = 115 dp.
        val r = size.minDimension / 2 - stroke
        val tl = Offset(center.x - r, center.y - r)
        val sz = Size(r * 2, r * 2)
        // The faint track is drawn in every phase, under the moving arc.
        drawArc(O.w(0x1AFFFFFF), 0f, 360f, false, tl, sz, style = Stroke(stroke))
        if (phase == 0) {
            // A 120° arc starting at the spinning angle, one full turn every 1.1 s.
            drawArc(
                Brush.sweepGradient(listOf(Color.Transparent, O.sleepSoft, Color.Transparent), center),
                sweep, 120f, false, tl, sz, style = Stroke(stroke, cap = StrokeCap.Round),
            )
        } else {
            // Starts at 12 o'clock (-90°). The halo sits 4 px further out, 1.8× thicker and at 35%
            // alpha behind the main arc.
            drawArc(tone.copy(alpha = 0.35f), -90f, arc.value * 360f, false,
                Offset(tl.x - 4f, tl.y - 4f), Size(sz.width + 8f, sz.height + 8f), style = Stroke(stroke * 1.8f, cap = StrokeCap.Round))
            drawArc(tone, -90f, arc.value * 360f, false, tl, sz, style = Stroke(stroke, cap = StrokeCap.Round))
        }
    }
}
