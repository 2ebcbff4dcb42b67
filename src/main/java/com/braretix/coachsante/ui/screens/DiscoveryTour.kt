/*
 * Runs a step-by-step guided tour over the home screen. Composables tagged with tourTarget record
 * their root bounds in a shared map under a key. Each step names keys, and the overlay merges
 * their rectangles into one highlighted hole cut through a dim layer, with a bubble placed above
 * or below it. A KV entry marks the tour as pending, while the requested and active flows carry a
 * manual request and the shown state. DiscoveryTourHost decides when to show it and builds the
 * steps with the first name. On exit it clears the flags and stores the acknowledgement, and after
 * a completed run it calls onPersona.
 */
package com.braretix.coachsante.ui.screens

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.geometry.Rect
import com.braretix.coachsante.data.db.KvDao
import com.braretix.coachsante.data.db.KvEntity
import com.braretix.coachsante.ui.components.BuddyMood
import kotlinx.coroutines.flow.MutableStateFlow
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.ui.components.OrbeBuddy
import com.braretix.coachsante.ui.components.coachClickable
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.orbe.OrbeButton
import com.braretix.coachsante.ui.theme.Design
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.launch

/**
 * Tuto d'accueil où Halyn montre l'essentiel de l'App.
 *
 * La cible de chaque étape est résolue à partir du registre d'ancres [targets].
 */
object DiscoveryTour {
    // Clé KV : "1" tant que le tuto reste à montrer, "0" une fois acquitté.
    private const val PENDING = "discovery_tour_pending"

    /** Registre des ancres : clé logique -> rectangle. */
    val targets = mutableStateMapOf<String, Rect>()

    /** Le tuto est affiché. */
    val active = MutableStateFlow(false)

    /** Un tuto a été demandé. */
    val requested = MutableStateFlow(false)

    /**
     * Only the exact stored value "1" counts as pending, so a missing key or any other value gives
     * false.
     */
    suspend fun pending(kv: KvDao): Boolean = kv.get(PENDING) == "1"

    /** Demande le tuto et le marque en attente. */
    suspend fun request(kv: KvDao) {
        // The in-memory flag is set before the suspending write, so a collector of requested sees
        // the request without waiting for the database.
        requested.value = true
        kv.put(KvEntity(PENDING, "1"))
    }

    /** Acquitte le tuto : il n'est plus en attente. */
    suspend fun done(kv: KvDao) {
        // Clears the manual request along with the stored flag, so neither source can reopen the
        // tour.
        requested.value = false
        kv.put(KvEntity(PENDING, "0"))
    }

    /** Étapes du tuto. [keys] désigne la ou les ancres ciblées. */
    data class Step(
        val title: String,
        val text: String,
        val keys: List<String>,
        val mood: BuddyMood = BuddyMood.PLAYFUL,
        val action: String = "Suivant",
    )

    /**
     * Builds eight steps. Only the first has an empty key list, so it gets no highlight and a
     * centred bubble. A null or blank firstName gives a greeting without a name.
     */
    fun steps(firstName: String?): List<Step> {
        val hello = if (firstName.isNullOrBlank()) "Bienvenue." else "Bienvenue, $firstName."
        return listOf(
            Step(
                hello,
                "Je suis Halyn. Je te montre l'essentiel en 7 étapes, ça prend une minute.",
                emptyList(),
                mood = BuddyMood.EXCITED,
                action = "C'est parti",
            ),
            Step(
                "Tes 3 scores du jour",
                "Sommeil, récupération, effort. Touche une tuile pour voir ce qui l'a fait bouger.",
                listOf("home.scores", "home.tiles"),
            ),
            Step(
                "Remonte le temps",
                "Glisse vers la gauche ou la droite pour changer de jour. Touche « Bonjour » pour ouvrir le calendrier.",
                listOf("home.title"),
            ),
            Step(
                "Malade, blessé, en pause ?",
                "Dis-le ici. J'adapte mes conseils, et rien ne compte comme raté.",
                listOf("home.status"),
            ),
            Step(
                "Le Journal, chaque soir",
                "Quelques questions en 30 secondes : café, alcool, écrans, stress. Je relie tes habitudes à tes nuits.",
                listOf("tab.journal"),
            ),
            Step(
                "L'Activité",
                "Tes séances, ton programme, tes pas. Lance une séance ici : ta montre suit ton cœur, série par série.",
                listOf("tab.activity"),
            ),
            Step(
                "Parle-moi",
                "Touche-moi pour me poser une question ou me demander d'agir : ajuster ta séance, noter un rappel. Appui long : actions rapides.",
                listOf("coach"),
            ),
            Step(
                "Ton espace",
                "Ton profil, ta montre, tes dossiers de santé et tous les réglages. Tu peux revoir ce tuto ici.",
                listOf("home.profile"),
                mood = BuddyMood.HAPPY,
                action = "Choisir ma personnalité",
            ),
        )
    }
}

/**
 * Rewrites the rectangle for key each time the node's global position is reported. A later tag
 * with the same key replaces the earlier rectangle.
 */
fun Modifier.tourTarget(key: String): Modifier =
    onGloballyPositioned { DiscoveryTour.targets[key] = it.boundsInRoot() }

@Composable
fun DiscoveryTourHost(container: AppContainer, route: String?, enabled: Boolean, onPersona: () -> Unit) {
    // When disabled, the host returns before reading the KV store or touching the shared active
    // flow.
    if (!enabled) return
    val pending = remember { mutableStateOf(false) }
    // Re-reads the stored flag on every route change, and a failing read counts as not pending.
    LaunchedEffect(route) {
        pending.value = runCatching { DiscoveryTour.pending(container.db.kv()) }.getOrDefault(false)
    }
    val manual = DiscoveryTour.requested.collectAsStateWithLifecycle().value
    // The tour shows only on the "home" route and only when the stored flag or a manual request is
    // set. For example, pending false, manual true and route "home" give active true.
    val active = (pending.value || manual) && route == "home"
    // Publishes the decision to the shared flow from an effect, after composition, so other code
    // can tell that the overlay is showing.
    LaunchedEffect(active) { DiscoveryTour.active.value = active }
    if (!active) return

    val firstName = remember { mutableStateOf<String?>(null) }
    // The first name is loaded once. Until it arrives, or if loading fails, steps receive null and
    // the greeting has no name.
    LaunchedEffect(Unit) {
        firstName.value = runCatching { container.settings.current().profile.firstName }.getOrNull()
    }
    val steps = DiscoveryTour.steps(firstName.value)

    // Both skip and finish clear the local and shared flags right away. The KV write runs on the
    // container scope, so it outlives this composable. Only completed true, which comes from the
    // last step's button, opens persona selection.
    DiscoveryTourOverlay(steps) { completed ->
        pending.value = false
        DiscoveryTour.active.value = false
        DiscoveryTour.requested.value = false
        container.scope.launch { DiscoveryTour.done(container.db.kv()) }
        if (completed) onPersona()
    }
}

@Composable
private fun DiscoveryTourOverlay(steps: List<DiscoveryTour.Step>, onEnd: (Boolean) -> Unit) {
    // The step position lives in this overlay and starts at zero each time the overlay enters
    // composition.
    var index by remember { mutableIntStateOf(0) }
    val step = steps[index]
    // Back returns to the previous step. On the first step it ends the tour as skipped.
    BackHandler(enabled = true) {
        if (index > 0) index -= 1 else onEnd(false)
    }
    val density = LocalDensity.current
    // Keeps only registered, non-empty rectangles for the step's keys and merges them into their
    // bounding box. For example, (0,100,200,150) and (0,160,200,300) give (0,100,200,300). If no
    // rectangle is usable, the result is null and the step is drawn without a hole.
    val hole =
        step.keys.mapNotNull { DiscoveryTour.targets[it] }
            .filter { it.width > 0f && it.height > 0f }
            .reduceOrNull { a, b -> Rect(min(a.left, b.left), min(a.top, b.top), max(a.right, b.right), max(a.bottom, b.bottom)) }
    val pad = with(density) { 8.dp.toPx() }
    val overlayColor = Color(0xFF08090E).copy(alpha = if (Design.light) 0.58f else 0.72f)
    val gold = Color(0xFFFFC94A)
    // The full-screen pointer loop waits on every event without acting, so touches land on the
    // overlay itself. The bubble's controls, laid out inside it, still respond.
    BoxWithConstraints(
        Modifier.fillMaxSize().pointerInput(Unit) { awaitPointerEventScope { while (true) awaitPointerEvent() } },
    ) {
        val screenH = with(density) { maxHeight.toPx() }

        // Offscreen layer so BlendMode.Clear cuts the highlight hole through the dim overlay.
        Canvas(Modifier.fillMaxSize().graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)) {
            drawRect(overlayColor)
            hole?.let { h ->
                val r = Rect(h.left - pad, h.top - pad, h.right + pad, h.bottom + pad)
                // The hole is widened by pad, which is 8 dp, on every side. The corner radius is
                // half its height capped at 28 dp, so short targets get fully rounded ends.
                val corner = CornerRadius(min((r.height) / 2f, 28.dp.toPx()))
                drawRoundRect(Color.Black, topLeft = Offset(r.left, r.top), size = Size(r.width, r.height), cornerRadius = corner, blendMode = BlendMode.Clear)
                // The gold outline is drawn after the clear, on the same padded rounded rectangle,
                // so it frames the cut-out.
                drawRoundRect(gold, topLeft = Offset(r.left, r.top), size = Size(r.width, r.height), cornerRadius = corner, style = Stroke(width = 3.dp.toPx()))
            }
        }

        // Starts at 0 and is filled in by onSizeChanged after the bubble's first layout. The first
        // placement therefore uses a zero height, and the next recomposition corrects it.
        val bubbleH = remember { mutableIntStateOf(0) }
        val gap = with(density) { 18.dp.toPx() }
        // A hole in the upper half puts the bubble below it and one in the lower half puts it
        // above, with pad plus gap between them. Without a hole the bubble is centred. For
        // example, screenH 2000, bubble 400 and a hole whose bottom is 600 and centre 500 give raw
        // = 600 + pad + gap.
        val raw =
            if (hole == null) {
                (screenH - bubbleH.intValue) / 2f
            } else if (hole.center.y < screenH / 2f) {
                hole.bottom + pad + gap
            } else {
                hole.top - pad - gap - bubbleH.intValue
            }
        val margin = with(density) { 24.dp.toPx() }
        // Keeps the bubble at least margin from the top and bottom edges. For example, screenH
        // 2000, bubble 400 and margin 60 allow y from 60 to 1540.
        val y = raw.coerceIn(margin, (screenH - bubbleH.intValue - margin).coerceAtLeast(0f))

        // Advances one step, or ends the tour as completed when already on the last step.
        fun next() {
            if (index < steps.lastIndex) index += 1 else onEnd(true)
        }

        // onSizeChanged feeds the measured height back into bubbleH, which the placement above
        // reads.
        TourBubble(
            step = step,
            index = index,
            count = steps.size,
            onNext = ::next,
            onSkip = { onEnd(false) },
            modifier = Modifier.offset { IntOffset(0, y.toInt()) }.padding(horizontal = 16.dp).onSizeChanged { bubbleH.intValue = it.height },
        )
    }
}

@Composable
private fun TourBubble(step: DiscoveryTour.Step, index: Int, count: Int, onNext: () -> Unit, onSkip: () -> Unit, modifier: Modifier) {
    val shape = RoundedCornerShape(24.dp)
    Column(
        modifier
            .fillMaxWidth()
            .clip(shape)
            .background(if (Design.light) Color.White else O.surface(0xFA161824))
            .border(1.dp, O.border, shape)
            .padding(16.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // A step with no target gets a larger buddy, 60 dp instead of 44 dp.
            OrbeBuddy(step.mood, if (step.keys.isEmpty()) 60.dp else 44.dp)
            Column(Modifier.weight(1f)) {
                Text(step.title, style = OType.sheetTitle.copy(fontWeight = FontWeight.SemiBold))
                Text(step.text, modifier = Modifier.padding(top = 4.dp), style = OType.caption.copy(color = O.textSoft))
            }
        }
        Row(Modifier.fillMaxWidth().padding(top = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
                // Draws one dot per step. The current step's dot is 16 dp wide instead of 6 dp and
                // uses the accent colour.
                repeat(count) { i ->
                    Box(
                        Modifier
                            .width(if (i == index) 16.dp else 6.dp)
                            .height(6.dp)
                            .clip(RoundedCornerShape(3.dp))
                            .background(if (i == index) O.accent(0xFFFF8A3D) else O.track),
                    )
                }
            }
            // The skip link is hidden on the last step, so the only way forward there is the
            // button, which completes the tour.
            if (index < count - 1) {
                Text("Passer", Modifier.coachClickable(onClick = onSkip).padding(horizontal = 10.dp, vertical = 8.dp), style = OType.small.copy(color = O.text3))
                Spacer(Modifier.width(4.dp))
            }
            OrbeButton(step.action, onClick = onNext, gradient = listOf(O.accent(0xFFFF8A3D), O.accent(0xFFFFC94A)), height = 40.dp)
        }
    }
}
