/*
 * Builds the Biology screen as one lazy page: a dial comparing biological age with real age, a
 * confidence banner, expandable category rows, a blood-panel row, a list of other tracked signals,
 * an orbe commentary and a footer. BiologyOrbe collects health state and settings from the
 * container and gets a BioUi from rememberBioUi. It then passes the result, the weekly snapshot,
 * navigation callbacks, the list state and a coroutine scope into biologyOrbePage, which emits
 * keyed items in a set order. The hero chip scrolls by item index, so its target depends on
 * whether the confidence item was emitted. Marker rows share OrbeMarkerTicks, which places a value
 * on a min..max scale and hands the tick drawing to drawOrbeMarkerTicks. Small helpers turn signed
 * year deltas into text, colour and ring fill.
 */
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
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.orbe.GlassButton
import com.braretix.coachsante.ui.theme.Lucide
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import com.braretix.coachsante.data.prefs.Profile
import com.braretix.coachsante.scoring.BioAgeResult
import com.braretix.coachsante.ui.orbe.OrbePlate
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.CoroutineScope
import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.data.prefs.Sex
import com.braretix.coachsante.ui.F
import com.braretix.coachsante.ui.orbe.OrbeSays
import kotlinx.coroutines.launch
import kotlin.math.ceil
import kotlin.math.floor
import android.graphics.BlurMaskFilter
import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.ui.components.coachClickable
import com.braretix.coachsante.ui.orbe.OrbeGhostButton
import com.braretix.coachsante.ui.theme.Inter
import com.braretix.coachsante.ui.theme.Sora
import com.braretix.coachsante.ui.theme.themed
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.math.min
import androidx.compose.ui.text.style.TextOverflow
import kotlin.math.abs
import com.braretix.coachsante.scoring.BioMarker
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import com.braretix.coachsante.ui.theme.sora
import androidx.compose.foundation.layout.Spacer
import com.braretix.coachsante.bio.BloodMarker
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp
import com.braretix.coachsante.ui.orbe.OrbeColors
import kotlin.ranges.ClosedFloatingPointRange
import com.braretix.coachsante.scoring.BioAge
import com.braretix.coachsante.ui.screens.activity.ActivityMetrics
import com.braretix.coachsante.ui.screens.activity.orbeTone

/**
 * Day plus full French month name, uppercased for the header kicker; longFmt below adds the year
 * and is used for blood-test dates.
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

/**
 * Screen entry point: reads state from the container and hands everything to OrbePage, whose
 * content lambda fills the lazy list.
 */
@Composable
fun BiologyOrbe(container: AppContainer, nav: BiologyNav) {
    // Kept as a State rather than read here, so the value is first read inside the "others" item,
    // which casts it back to HealthState.
    val health = container.health.state.collectAsStateWithLifecycle()
    // Until the settings flow emits, a default AppSettings supplies the profile.
    val profile = container.settings.settings.collectAsStateWithLifecycle(initialValue = AppSettings()).value.profile

    // ui carries the current result (bio), the current week snapshot (now) and the previous one,
    // all shared by every section below.
    val ui = rememberBioUi(container)
    val bio = ui.bio
    val now = ui.now

    val listState = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()
    val context = LocalContext.current
    val openShare = LocalShare.current
    // Keyed on openShare so the click lambda keeps its identity across recompositions unless the
    // share opener itself changes.
    val onShare = remember(openShare) { { openShare(shareRoute(ShareKind.BIOLOGY)) } }
    // Mirrors the condition that emits the confidence item; the hero chip needs it to compute
    // which list index to scroll to.
    val hasConfidence = bio?.age != null
    // The header shows the week and actions; every list item comes from biologyOrbePage, in the
    // order given there.
    OrbePage(atmosphere = Atmosphere.AUBE, heroHeight = 470.dp, listState = listState, bottomChrome = BOTTOM_CHROME, topInset = 0.dp, header = { BiologyHeader(now, onShare, nav) }) { biologyOrbePage(bio, now, ui, nav, coroutineScope, listState, hasConfidence, container, profile, health) }
}

/**
 * Header row: a week kicker and title on the left, then a share button and an overflow menu on the
 * right.
 */
@Composable
private fun BiologyHeader(now: BioSnapshot, onShare: () -> Unit, nav: BiologyNav) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            // Formats the snapshot's Monday, then uppercases it so the month name matches the
            // capitalised kicker text.
            Text("SEMAINE DU ${weekFmt.format(now.monday).uppercase()}", style = OType.kicker, maxLines = 1)
            Text("Biologie", modifier = Modifier.padding(top = 2.dp), style = OType.display)
        }
        // Menu entries are label-to-action pairs; nav.confidence and nav.settings go in as
        // function values directly, while the other two need wrapping lambdas because they take an
        // argument or call BioReveal.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // 1. Partager — action première (hors menu).
            GlassButton(Lucide.share2, "Partager", onClick = onShare)
            // 2. Menu des réglages rares — bouton unique.
            OrbeMoreMenu(
                listOf(
                    "Ajouter un bilan sanguin" to { nav.bloodTest(null) },
                    "Niveau de confiance"      to nav.confidence,
                    "Profil (âge, sexe)"       to nav.settings,
                    "Revoir l'annonce de la semaine" to { BioReveal.requestReplay() },
                ),
                "Plus d'options : bilan sanguin, niveau de confiance, profil",
            )
        }
    }
}

//
// Layout du fil :
//   1. HERO
//   2. Banner confiance (si âge calculé)
//   3. Cartes catégorie
//   4. « Autres signaux »
//   5. Résumé du bilan
//   6. Footer (prochaine mise à jour + avertissement)
private fun LazyListScope.biologyOrbePage(
    bio: BioAgeResult?,
    now: BioSnapshot,
    ui: BioUi,
    nav: BiologyNav,
    scope: CoroutineScope,
    list: LazyListState,
    hasConfidence: Boolean,
    container: AppContainer,
    profile: Profile?,
    state: State<*>,
) {
    // 1. HERO
    item(key = "hero") {
        // Always emitted first, so the hero sits at index 0 and the chip's scroll targets are
        // counted from it.
        BiologyHeroOrbe(now = now, ui = ui, nav = nav, scope = scope, list = list, hasConfidence = hasConfidence)
    }

    // 2. Banner confiance (si âge calculé)
    if (bio?.age != null) {
        // Emitted only when an age exists; it then takes index 1 and pushes the category header to
        // index 2, which is why the hero chip scrolls to 2 in that case and to 1 otherwise.
        item(key = "confidence") {
            Column {
                VSpace(14.dp)
                // The subtitle comes from confidenceReason, which picks a reason from blood-test
                // coverage before it looks at the score.
                ConfidenceBannerOrbe(
                    confidence = bio.confidence,
                    sub = confidenceReason(bio.confidence, ui),
                    onClick = nav.confidence,
                )
            }
        }
    }

    // 3. CARTES CATÉGORIE
    if (bio != null) {
        // The header and plate need a result object, but not an age, so they can appear even while
        // the dial shows no age.
        item(key = "cats-h") { CatsHeader() }
        item(key = "cats") {
            Column {
                VSpace(8.dp)
                // The category plate also ends with the blood row, so blood is listed after the
                // four lifestyle categories.
                CategoriesPlate(container, bio, ui, now, nav)
            }
        }
    }

    // 4. « AUTRES SIGNAUX »
    item(key = "others-h") { OthersHeader() }
    // Unlike the category section, this item is emitted whatever the result, so the other signals
    // stay visible with no biological age.
    item(key = "others") {
        Column {
            VSpace(8.dp)
            // Zero spacing and no horizontal padding: the rows supply their own padding and
            // BioDivider separators.
            OrbePlate(
                modifier = Modifier
                    .fullBleed(4.dp),
                radius = 26.dp,
                padding = PaddingValues(horizontal = 0.dp, vertical = 4.dp),
                spacing = 0.dp,
            ) {
                // Passes the raw State through so the HealthState read happens inside this item's
                // composition.
                BiologyOthersPlateOrbe(profile = profile, nav = nav, state = state)
            }
        }
    }

    // 5. RÉSUMÉ DU BILAN
    item(key = "nudge") { BiologyNudge(bio = bio, container = container, ui = ui, nav = nav, now = now) }

    // 6. FOOTER
    item(key = "disclaimer") {
        // Counts whole days from today to the Monday after the snapshot week; for example, two
        // days after now.monday this gives 7 − 2 = 5.
        val nextUpdateIn = ChronoUnit.DAYS
            .between(LocalDate.now(), now.monday.plusWeeks(1))
        Column(
            modifier = Modifier.padding(start = 4.dp, top = 16.dp, end = 4.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The countdown only makes sense once an age has been computed, so it is hidden
            // otherwise; the disclaimer below always shows.
            if (bio?.age != null) {
                Text(
                    buildAnnotatedString {
                        append("Prochaine mise à jour dans ")
                        withStyle(SpanStyle(color = O.text, fontWeight = FontWeight.SemiBold)) {
                            // The plural "s" is added only above 1, so counts of 0 and 1 stay
                            // singular.
                            append(
                                "$nextUpdateIn jour${if (nextUpdateIn > 1) "s" else ""}",
                            )
                        }
                    },
                    style = OType.caption,
                )
            }
            Text(
                "Âge biologique indicatif, calculé à partir de normes publiques simplifiées et, si tu " +
                    "l'ajoutes, de ton bilan sanguin (PhenoAge, Levine 2018). Ce n'est pas un avis médical.",
                style = OType.small.copy(color = O.text3),
            )
        }
    }
}

/**
 * A shorter list builder: hero, a default-styled OrbePlate with the other-signal rows, and the
 * nudge. It emits unkeyed items and takes a non-null profile and a typed State<HealthState>.
 */
private fun LazyListScope.biologyOrbe(
    profile: Profile,
    container: AppContainer,
    ui: BioUi,
    now: BioSnapshot,
    bio: BioAgeResult?,
    nav: BiologyNav,
    scope: CoroutineScope,
    list: LazyListState,
    hasConfidence: Boolean,
    stateDelegate: State<HealthState>,
) {
    // ── hero : le dial ──
    item { BiologyHeroOrbe(now, ui, nav, scope, list, hasConfidence) }

    // ── mesures quotidiennes ──
    item { OrbePlate { BiologyOthersPlateOrbe(profile, nav, stateDelegate) } }

    // ── l'orbe qui commente la page ──
    item { BiologyNudge(bio, container, ui, nav, now) }
}

/**
 * Wraps BioDial with the previous week's age and a chip action that scrolls the list down to the
 * categories.
 */
@Composable
private fun BiologyHeroOrbe(now: BioSnapshot, ui: BioUi, nav: BiologyNav, scope: CoroutineScope, list: LazyListState, hasConfidence: Boolean) {
        // Null when last week had no result or no age; BioDial then hides the week-on-week chip.
        val prevAge = ui.prev.result?.age
        // animateScrollToItem suspends, so it runs in the composition's scope; the trailing Unit
        // makes the lambda return Unit instead of the launched Job, so it fits () -> Unit.
        val onChip = remember(scope, list, hasConfidence) {
            { scope.launch { list.animateScrollToItem(if (hasConfidence) 2 else 1) }; Unit }
        }
        BioDial(now, prevAge, nav, onChip)
}

// ── mesures quotidiennes ──
@Composable
private fun BiologyOthersPlateOrbe(profile: Profile?, nav: BiologyNav, state: State<*>) {
            // A divider goes before every row except the first.
            OtherMarker.entries.forEachIndexed { i, m ->
                if (i > 0) BioDivider()
                // Unchecked cast: the State passed in must hold a HealthState, or this throws
                // ClassCastException.
                val health = state.value as HealthState
                // With no profile or no age, the bands are looked up for age 30.
                val age = profile?.age ?: 30
                // A missing profile or sex counts as not female for band selection.
                val female = profile?.sex == Sex.FEMALE
                // Remembered per nav and marker so each row's click lambda stays stable across
                // recompositions.
                val onClick = remember(nav, m) { { nav.biomarker(m.key) } }
                OtherRowOrbe(m, health, age, female, onClick)
            }
}

// ── l'orbe qui commente la page ──
@Composable
private fun BiologyNudge(bio: BioAgeResult?, container: AppContainer, ui: BioUi, nav: BiologyNav, now: BioSnapshot) {
        // facts is a plain-text digest of the result, used both as insight input and as context
        // appended to the question; without an age it falls back to a fixed sentence.
        val facts = if (bio != null && bio.age != null) buildString {
            append("Âge biologique ${F.n1(bio.age)} ans pour ${bio.realAge} ans réels ")
            append("(confiance ${bio.confidence} %). ")
            ui.prev.result?.age?.let { append("Semaine dernière : ${F.n1(it)} ans. ") }
            // Only categories that have a delta contribute a sentence; the others are skipped
            // silently.
            BioCategory.entries.forEach { c ->
                bio.byCategory(c)?.let { d -> append("${c.label} : ${BiologyData.deltaText(d)}. ") }
            }
            append("Marqueurs : ")
            // Each marker shows its value text or "—", and its delta or "?", so markers with no
            // data still appear in the list.
            append(bio.markers.joinToString("; ") { m ->
                "${m.label} ${m.valueText ?: "—"} (${m.deltaYears?.let(F::n1) ?: "?"} an)"
            })
        } else {
            "Pas encore assez de marqueurs pour estimer l'âge biologique."
        }
        // Short line for the insight: the overall delta when known, otherwise a generic question.
        val nudge = bio?.delta?.let { "Âge biologique : ${BiologyData.deltaText(it)}" } ?: "Questions sur ta biologie ?"
        // best is the category with the lowest delta (most rejuvenating), worst the highest; both
        // are null when there is no result or no category has a delta.
        val best = bio?.let { r -> BioCategory.entries.mapNotNull { c -> r.byCategory(c)?.let { c to it } }.minByOrNull { it.second } }
        val worst = bio?.let { r -> BioCategory.entries.mapNotNull { c -> r.byCategory(c)?.let { c to it } }.maxByOrNull { it.second } }
        // For example, SLEEP −1.2 and CARDIO +0.8 give best SLEEP and worst CARDIO, and both
        // sentences are added. If every delta is positive, best still exists but its sentence is
        // skipped because it is not below 0.
        val inferred = if (bio != null && bio.age != null) buildString {
            append("Tu as ${F.n1(bio.age)} ans d'âge biologique pour ${bio.realAge} ans réels. ")
            if (best != null && best.second < 0) {
                append("${best.first.label} te rajeunit (${BiologyData.deltaText(best.second)}). ")
            }
            if (worst != null && worst.second > 0) {
                append("${worst.first.label} te vieillit (${BiologyData.deltaText(worst.second)}).")
            }
        } else null
        // The insight is keyed by page; facts, nudge and inferred are its inputs, and it reports a
        // thinking flag while it is being produced.
        val insight = rememberPageInsight(
            container = container, pageKey = "biologie",
            pageName = "Biologie · âge biologique",
            facts = facts, nudge = nudge, inferred = inferred,
        )
        Column {
            VSpace(22.dp)
            // While thinking, onAsk is null so no question can be sent.
            OrbeSays(
                insight.title, insight.detail,
                thinking = insight.thinking,
                onAsk = if (insight.thinking) null else {
                    { nav.nudge("nudge:biologie:${now.monday}", "${insight.title}\n\n${insight.detail ?: ""}" +
                        "\n\n⟦Contexte pour Halyn⟧\n$facts") }
                },
            )
        }
    }

/**
 * Returns "level · reason" for the banner. The branch order matters: blood coverage is checked
 * before the score, so c = 85 with one missing blood marker still reads "bilan sanguin en partie
 * ancien".
 */
private fun confidenceReason(c: Int, ui: BioUi): String {
    val level = confidenceLevel(c)
    val why = when {
        // An empty latest-blood map means no panel was ever entered, and that reason wins over
        // everything else.
        ui.latestBlood.isEmpty() -> "sans bilan sanguin"
        ui.missingBlood > 0 -> "bilan sanguin en partie ancien"
        c >= 80 -> "données complètes et récentes"
        else -> "données partielles ou vieillissantes"
    }
    return "$level · $why"
}

/** Repères du dial : âges extrêmes ± 2,5 ans, arrondis à l'année,
 *  sur une largeur d'au moins 4 ans. */
private fun dialScale(a: Double, b: Double): Pair<Double, Double> {
    // Example: ages 42.3 and 44.1 give lo = floor(39.8) = 39 and hi = ceil(46.6) = 47, so the dial
    // spans 39 to 47.
    val lo = floor(minOf(a, b) - 2.5)
    val hi = ceil(maxOf(a, b) + 2.5)
    // The upper bound is raised to lo + 4 if needed; otherwise hi is returned as computed.
    return lo to maxOf(hi, lo + 4.0)
}

/**
 * Draws the hero dial: a 280.8° track, tick marks lit between the real-age and bio-age angles, a
 * glowing arm between them, central text, and an optional chip with the weekly change.
 */
@Composable
private fun BioDial(s: BioSnapshot, prevAge: Double?, nav: BiologyNav, onChip: () -> Unit) {
    val bio = s.result
    val measurer = rememberTextMeasurer()
    // Prefers the exact fractional real age from the result and falls back to the snapshot's
    // whole-year age.
    val real = bio?.realAgeExact ?: s.realAge?.toDouble()
    // The arm, numbers and scale are drawn only when both a biological and a real age are known.
    val ready = bio?.age != null && real != null
    // Deltas up to +0.05 years count as not older, so a near-zero delta uses the young colours.
    val delta = bio?.delta ?: 0.0
    val older = delta > 0.05
    // The same sentence serves as the Canvas content description for accessibility.
    val label = if (ready)
        "Âge biologique ${F.n1(bio!!.age!!)} ans pour ${F.n1(real!!)} ans réels, soit ${BiologyData.deltaText(bio.delta)}"
    else "Âge biologique non disponible"

    // A fixed 290dp box; the halo, canvas, fallback text and chip are layered in it from the top
    // centre.
    Box(modifier = Modifier.fillMaxWidth().pullUp(8.dp).height(290.dp), contentAlignment = Alignment.TopCenter) {
        // Halo radial derrière le cadran
        Box(Modifier.padding(top = 44.dp).size(212.dp).drawBehind {
            // Radial gradient circle behind the dial; its centre sits at 40% of the height, above
            // the box's centre.
            drawCircle(
                Brush.radialGradient(
                    listOf(O.surface(0x4D281E48), O.surface(0x8C120E28)),
                    center = Offset(size.width * 0.5f, size.height * 0.40f),
                    radius = size.width * 0.62f
                )
            )
        })
        // Every geometry value below is in dp multiplied by u, so the drawing scales with screen
        // density.
        Canvas(Modifier.size(300.dp, 290.dp).semantics { contentDescription = label }) {
            // u is the pixel size of one dp in this DrawScope.
            val u = 1.dp.toPx()
            // Dial centre at (150, 150)dp with a 104dp track radius.
            val c = Offset(150f * u, 150f * u)
            val r = 104f * u
            // Angles are in degrees, clockwise from 3 o'clock. The track runs from 129.6° through
            // the top to 410.4° (50.4°), leaving a 79.2° gap centred on the bottom.
            val s0 = 129.6f; val sp = 280.8f
            val arcTL = Offset(c.x - r, c.y - r); val arcSz = Size(r * 2f, r * 2f)
            // piste
            drawArc(O.w(0x1AFFFFFF), s0, sp, false, arcTL, arcSz, style = Stroke(12f * u, cap = StrokeCap.Round))

            // Both angles stay 0 when not ready, so f and t are both 0 and no tick is lit.
            var aBio = 0.0; var aReal = 0.0
            // Mutable DoubleRef holders carry the scale ends into angleOf and the end labels; hi
            // starts at 1.0 until dialScale fills both.
            val lo = Ref.DoubleRef(); val hi = Ref.DoubleRef(); hi.element = 1.0
            if (ready) {
                val sc = dialScale(real!!, bio!!.age!!); lo.element = sc.first; hi.element = sc.second
                aBio = angleOf(lo, hi, bio.age!!); aReal = angleOf(lo, hi, real)
            }
            // f and t are the smaller and larger angle, so the arm always sweeps forward whichever
            // age is larger.
            val f = min(aBio, aReal); val t = max(aBio, aReal)
            val tick = if (older) BioO.oldTick else BioO.youngTick

            // 33 ticks (i = 0..32) spaced 280.8 / 32 = 8.775° apart; every fourth one, 9 in all,
            // is major.
            for (i in 0..32) {
                val a = i * sp / 32.0 + s0; val major = i % 4 == 0
                // A tick is lit when it lies between the two ages' angles, with 0.5° of slack at
                // each end.
                val lit = ready && a >= f - 0.5 && a <= t + 0.5
                val col = if (lit) tick else O.w(if (major) 0x6BFFFFFFL else 0x33FFFFFFL)
                // Major ticks run from 116 to 130dp and minor ones from 120 to 128dp, so major
                // ticks stick out on both sides.
                drawLine(col, pointAt(c, a, (if (major) 116 else 120) * u), pointAt(c, a, (if (major) 130 else 128) * u),
                    strokeWidth = (if (major) 2.0f else 1.4f) * u, cap = StrokeCap.Round)
            }

            val tickStyle = TextStyle(color = O.w(0x80F3F2F7L), fontSize = 12.sp, fontWeight = FontWeight.Medium, fontFamily = Inter)
            if (ready) {
                // The end points of the arm sit on the track radius, where the two dots are drawn.
                val pBio = pointAt(c, aBio, r); val pReal = pointAt(c, aReal, r)
                val bioCol = if (older) O.warn else BioO.youngArc
                // The sweep is at least 0.8°, so equal ages still draw a visible dot-like arm.
                val sw = (t - f).toFloat().coerceAtLeast(0.8f)
                // Halo flou sous le bras — Canvas natif + BlurMaskFilter
                drawContext.canvas.nativeCanvas.drawArc(c.x - r, c.y - r, c.x + r, c.y + r, f.toFloat(), sw, false,
                    Paint().apply {
                        // Native Paint matches the Compose stroke (12dp, round cap) so the blurred
                        // halo lines up under the gradient arm drawn next.
                        isAntiAlias = true; style = Paint.Style.STROKE; strokeWidth = 12f * u; strokeCap = Paint.Cap.ROUND
                        color = bioCol.copy(alpha = 0.70f).toArgb()
                        // The 7dp NORMAL blur spreads the halo beyond the stroke; the Paint is
                        // created on every draw pass.
                        maskFilter = BlurMaskFilter(7f * u, BlurMaskFilter.Blur.NORMAL)
                    })
                // bras en dégradé par-dessus le halo
                drawArc(
                    Brush.linearGradient(listOf(bioCol, themed(Color(0xFFF1F6E8), bioCol.copy(alpha = 0.35f))), start = pBio, end = pReal),
                    f.toFloat(), sw, false, arcTL, arcSz, style = Stroke(12f * u, cap = StrokeCap.Round)
                )
                // Real age is a small solid dot at the arm's real-age end.
                drawCircle(O.w(Color.White), 4.5f * u, center = pReal)   // pastille âge réel
                // The 10dp white disc drawn before the 6dp fill leaves a 4dp white ring around the
                // bio-age dot; drawing them in the other order would hide the fill.
                drawCircle(O.w(Color.White), 10f * u, center = pBio)   // pastille âge bio (liseré)
                drawCircle(if (older) BioO.oldDeep else BioO.youngDeep, 6f * u, center = pBio) // remplissage
                // âge réel à l'extérieur du cadran, dans l'axe du bras
                val pReal2 = pointAt(c, aReal, 146f * u)
                // The real-age label sits outside the dial at 146dp radius along the real-age
                // angle, nudged 4dp down.
                textAt(measurer, "${F.n1(real!!)} réels",
                    TextStyle(color = O.w(0xD9F3F2F7L), fontSize = 12.sp, fontWeight = FontWeight.SemiBold, fontFamily = Inter),
                    pReal2.x, pReal2.y + 4f * u)
                // Fixed label positions at radius 100dp on the track's start angle: 150 −
                // 100·cos(50.4°) ≈ 86.3dp across and 150 + 100·sin(50.4°) ≈ 227dp down, plus 4dp.
                textAt(measurer, F.n0(lo.element), tickStyle, 86.3f * u, 231f * u)
                // The mirror of the lo label about x = 150dp, at the track's end angle.
                textAt(measurer, F.n0(hi.element), tickStyle, 213.7f * u, 231f * u)

                // The centre text stacks at 102, 162, 189 and 208dp: kicker, big age, delta
                // phrase, then the real-age reminder.
                textAt(measurer, "ÂGE BIOLOGIQUE", TextStyle(color = O.kicker, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, fontFamily = Inter, letterSpacing = 1.4.sp), c.x, 102f * u)
                textAt(measurer, F.n1(bio!!.age!!), TextStyle(color = O.w(Color.White), fontSize = 58.sp, fontWeight = FontWeight.SemiBold, fontFamily = Sora, fontFeatureSettings = "tnum", letterSpacing = (-2).sp), c.x, 162f * u)
                textAt(measurer, BiologyData.deltaText(bio.delta), TextStyle(color = if (older) BioO.warnSoft else BioO.young, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = Inter), c.x, 189f * u)
                textAt(measurer, "que tes ${F.n1(real)} ans réels", TextStyle(color = O.w(0x99F3F2F7L), fontSize = 12.sp, fontFamily = Inter), c.x, 208f * u)
            } else {
                // Without data only the kicker is drawn; the explanation is composed as real Text
                // below the canvas.
                textAt(measurer, "ÂGE BIOLOGIQUE", TextStyle(color = O.kicker, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, fontFamily = Inter, letterSpacing = 1.4.sp), c.x, 102f * u)
            }
        }
        // Fallback under the kicker: a profile prompt when the real age is missing, otherwise the
        // list of markers that can feed the estimate.
        if (!ready) {
            Column(Modifier.padding(top = 116.dp).width(196.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                if (s.realAge == null) {
                    Text("Renseigne ton âge et ton sexe pour l'estimer.", style = OType.caption.copy(color = O.textSoft, textAlign = TextAlign.Center))
                    OrbeGhostButton("Ouvrir le profil", nav.settings, icon = Lucide.user, height = 40.dp)
                } else {
                    Text("Pas encore assez de marqueurs : VO₂ max, FC au repos, VFC, sommeil, pas, masse grasse ou bilan sanguin.",
                        style = OType.small.copy(color = O.textSoft, textAlign = TextAlign.Center))
                }
            }
        }
        // The chip needs both this week's and last week's ages; it shows the change and scrolls to
        // the categories on tap.
        if (bio?.age != null && prevAge != null) {
            // Example: 41.3 now against 41.8 last week gives d = −0.5, so the chip reads "−" plus
            // the formatted 0.5 in the young colour.
            val d = bio.age!! - prevAge
            val col = when {
                // Changes within ±0.05 years count as stable and take neutral text colour with no
                // sign.
                d < -0.05 -> BioO.young     // rajeuni
                d > 0.05 -> BioO.warnSoft   // vieilli
                else -> O.text              // stable
            }
            val chipShape = RoundedCornerShape(50)
            // Placed at 258dp, near the 290dp bottom of the box, below the dial's central text.
            Row(
                Modifier.padding(top = 258.dp).height(32.dp).clip(chipShape).background(O.surface(0x8C181428)).border(1.dp, O.w(0x1FFFFFFF), chipShape).coachClickable(onClick = onChip).padding(start = 14.dp, end = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically,
            ) {
                // A typographic minus is used for drops, and abs() keeps the formatter from adding
                // a second sign.
                Text((if (d > 0.05) "+" else if (d < -0.05) "−" else "") + F.n1(kotlin.math.abs(d)) + " an",
                    style = TextStyle(color = col, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, fontFamily = Sora))
                Text("depuis la semaine dernière", style = OType.caption.copy(color = BioO.lilac), maxLines = 1)
                Icon(Lucide.chevronRight, null, Modifier.size(14.dp), tint = O.text2)
            }
        }
    }
}

/**
 * Same ±0.05 dead zone as the dial: 0.03 shows no sign, −0.4 gets the typographic minus.
 */
private fun signedYears(d: Double) =
    (if (d > 0.05) "+" else if (d < -0.05) "−" else "") + F.n1(abs(d))

// ═════════════════════════════════════════════════════════════════════════
// ORBE — bandeau de confiance
//
// Un léger dégradé teinté par la couleur de confiance suggère la qualité
// des données.
// ═════════════════════════════════════════════════════════════════════════

@Composable
private fun ConfidenceBannerOrbe(
    confidence: Int, sub: String,
    onClick: () -> Unit,
) {
    // One colour, chosen from the confidence score, tints the gradient, border, seal and title.
    val c = orbeConfidenceColor(confidence)
    val shape = RoundedCornerShape(22.dp)
    // Pulled out by 4dp to full bleed; the gradient fades from the tinted colour at the start to a
    // dark surface from 60% of the way across.
    Row(
        Modifier
            .fullBleed(4.dp)
            .fillMaxWidth()
            .height(62.dp)
            .clip(shape)
            .background(Brush.linearGradient(
                0.0f to c.copy(alpha = 0.16f),
                0.6f to O.surface(0xC7161420),
            ))
            .border(1.dp, c.copy(alpha = 0.28f), shape)
            .coachClickable(onClick = onClick)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SealBadge(c)
        Column(Modifier.weight(1f)) {
            Text("Niveau de confiance : $confidence %",
                maxLines = 1,
                style = OType.bodyStrong.copy(color = c.orbeSoft(), fontSize = 16.sp))
            // A long reason is cut with an ellipsis so the banner keeps its fixed 62dp height.
            Text(sub, style = OType.small.copy(color = O.muted),
                modifier = Modifier.padding(top = 1.dp),
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Icon(Lucide.moveRight, null, Modifier.size(18.dp), tint = O.muted)
    }
}

// ═════════════════════════════════════════════════════════════════════════
// ORBE — cercle âge biologique
// ═════════════════════════════════════════════════════════════════════════

// Fraction de l'anneau selon l'écart signé, null sans écart connu.
private fun ringFraction(delta: Double?): Float? =
    delta?.let { (0.55 - it / 8.0).toFloat().coerceIn(0.08f, 0.96f) }

/**
 * Only deltas above +0.05 turn to the warning colour; a slightly positive delta such as 0.03 still
 * reads normal.
 */
private fun deltaTone(d: Double?): Color = when {
    d == null -> O.text3
    d > 0.05 -> O.warn
    else -> O.normal
}

// Écart toujours signé ; les très petits écarts gardent deux décimales.
private fun markerYears(d: Double) =
    if (abs(d) < 0.005) "0,0"
    else "${if (d > 0) "+" else "−"}${if (abs(d) < 0.05) "%.2f".format(Locale.FRENCH, abs(d)) else F.n1(abs(d))}"

/** Résumé propre d'une famille de marqueurs (à partir des valeurs affichées, déjà localisées). */
private fun familySummary(markers: List<BioMarker>): String? {
    // Markers without value text are dropped; the others become short phrases with unit suffixes
    // stripped, and unknown keys fall back to "label value".
    val out = markers.mapNotNull { m ->
        val v = m.valueText ?: return@mapNotNull null
        // Keys are matched literally, so a key missing here gets the generic "label value"
        // phrasing.
        when (m.key) {
            "rhr"        -> "FC au repos ${v.removeSuffix(" bpm")}"
            "vo2"        -> "VO₂ max $v"
            "sleep"      -> v
            "steps"      -> "$v pas"
            "regularity" -> "Régularité $v"
            "strength"   -> "Force ${v.removeSuffix(" / sem.")}"
            "zone23"     -> "${v.removeSuffix(" / sem.")} zones 2–3"
            "zone45"     -> "${v.removeSuffix(" / sem.")} zones 4–5"
            "alcohol"    -> "alcool ${v.replace(" / ", " sur ")}"
            "tobacco"    -> if (v == "Non-fumeur") v else "tabac ${v.replace(" / ", " sur ")}"
            "screen"     -> "écran ${v.removeSuffix(" / jour")}"
            "night_screen" -> "écran la nuit ${v.removeSuffix(" / nuit")}"
            "lean"       -> "Masse maigre $v"
            "social"     -> "proches ${v.replace(" / ", " sur ")}"
            "sauna"      -> "sauna ${v.replace(" / ", " sur ")}"
            "daylight"   -> "lumière du jour ${v.replace(" / ", " sur ")}"
            "stress"     -> "stress ${v.removeSuffix(" / 100")}"
            "relationship" -> v
            "diet"       -> v
            else         -> "${m.label} $v"
        }
    }.take(2).joinToString(" · ")
    // Only the first two phrases are kept. For example, rhr "52 bpm" and vo2 "45" give "FC au
    // repos 52 · VO₂ max 45". An empty result becomes null so the caller shows the delta text
    // instead.
    return out.replaceFirstChar { it.uppercase() }.ifEmpty { null }
}

/**
 * Plate listing the four lifestyle categories as expandable rows, each holding its markers' tick
 * scales, with the blood row last.
 */
@Composable
private fun CategoriesPlate(
    container: AppContainer,
    bio: BioAgeResult, ui: BioUi, snap: BioSnapshot, nav: BiologyNav,
) {
    // BLOOD is left out on purpose: it gets its own row, built from the blood marker, at the end
    // of the plate.
    val ordered = listOf(BioCategory.SLEEP, BioCategory.ACTIVITY, BioCategory.CARDIO, BioCategory.LIFESTYLE)
    OrbePlate(
        modifier = Modifier.fullBleed(4.dp),
        radius = 26.dp,
        borderColor = O.accent(Color(0xFFC98BB0)),
        contentAlignment = Alignment.TopStart,
        contentPadding = PaddingValues(vertical = 4.dp),
        spacing = 0.dp,
    ) {
        // Dividers go before every row except the first, indented 62dp past the mini orbe.
        for ((index, category) in ordered.withIndex()) {
            if (index > 0) BioDivider(inset = 62.dp, marginTop = 14.dp, color = BioO.divider)
            val family = bio.markers.filter { it.category == category }
            val score = bio.byCategory(category)
            // The subtitle prefers the value summary and falls back to the category's delta text
            // when no marker has a value.
            val sub = familySummary(family) ?: BiologyData.deltaText(bio.byCategory(category))
            CategoryRowOrbe(
                c = category,
                delta = score,
                subtitle = sub,
            ) {
                for (m in family) {
                    // The scale comes from the snapshot inputs; with no inputs, the defaults below
                    // (0..1, no value) render an empty scale.
                    val s = snap.inputs?.let { BiologyData.scale(m.key, it) }
                    // Only rhr, vo2, hrv, fat and lean open a detail page, and lean opens the
                    // "fat" page; other markers get no onClick and so are not tappable.
                    val key = when (m.key) { "rhr" -> "rhr"; "vo2" -> "vo2"; "hrv" -> "hrv"; "fat", "lean" -> "fat"; else -> null }
                    // Markers in betterHigh light ticks from the left; others light them from the
                    // right (see drawOrbeMarkerTicks).
                    OrbeMarkerTicks(
                        label = m.label,
                        min = s?.min ?: 0.0,
                        max = s?.max ?: 1.0,
                        value = s?.value,
                        valueLabel = m.valueText,
                        lo = s?.lo ?: "",
                        hi = s?.hi ?: "",
                        higherIsBetter = m.key in betterHigh,
                        trailing = m.deltaYears?.let { markerYears(it) } ?: "—",
                        trailingUnit = "ans",
                        tone = deltaTone(m.deltaYears),
                        empty = if (s?.value == null) (if (m.key in LIFESTYLE_INPUT) lifestyleEmpty(m.key) else "Aucune donnée") else null,
                        onClick = key?.let { k -> remember(nav, k) { { nav.biomarker(k) } } },
                        // Saisie intégrée quand aucune valeur n'est encore enregistrée.
                        action = if (s?.value == null && m.key in LIFESTYLE_INPUT) {
                            { LifestyleActions(container, m.key) }
                        } else null,
                    )
                }
            }
        }

        // Analyse sanguine comme un biomarqueur à part entière.
        BioDivider(inset = 62.dp, marginTop = 14.dp, color = BioO.divider)
        // The blood row uses the result's marker keyed "blood"; null when the result has none, and
        // the row then shows a dimmed orbe.
        BloodRowOrbe(bio.markers.firstOrNull { it.key == "blood" }, ui, nav)
    }
}

/**
 * Expandable category row: a tappable header with a mini orbe, label, subtitle and
 * delta, and the content shown while the row is open.
 */
@Composable
private fun CategoryRowOrbe(
    c: BioCategory,
    delta: Double?,
    subtitle: String,
    content: @Composable () -> Unit,
) {
    // Per-category open flag, saved across configuration changes and starting closed.
    var open by rememberSaveable(c) { mutableStateOf(false) }
    // getValue throws if c has no entry in catRing; the pair gives the ring colour and the softer
    // icon tint.
    val (ring, icon) = catRing.getValue(c)
    Column(modifier = Modifier.fillMaxWidth().animateContentSize()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 46.dp)
                .coachClickable { open = !open }
                .padding(start = 12.dp, end = 14.dp, top = 4.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // ringFraction maps the delta to fill: −2 years gives 0.55 + 0.25 = 0.80; +4 gives
            // 0.05, clamped up to 0.08; null leaves the ring unfilled.
            MiniOrbe(
                fraction = ringFraction(delta),
                ring = ring,
                icon = BiologyData.categoryIcon(c),
                iconTint = if (delta != null) icon else O.text3,
            )
            Column(modifier = Modifier.weight(1f)) {
                Text(c.label, maxLines = 1, style = OType.bodyStrong)
                Text(
                    subtitle,
                    style = OType.small,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Column(horizontalAlignment = Alignment.End) {
                // Shows a signed delta with the ±0.05 dead zone, or an em dash when the category
                // has no delta.
                Text(
                    delta?.let { signedYears(it) } ?: "\u2014",
                    style = TextStyle(
                        fontFamily = sora, fontWeight = FontWeight.SemiBold,
                        fontSize = 17.sp, lineHeight = 20.sp,
                        color = deltaTone(delta),
                    ),
                )
                Text("an", style = OType.micro.copy(color = O.text3))
            }
            Icon(
                imageVector = if (open) Lucide.chevronDown else Lucide.chevronRight,
                contentDescription = if (open) "Replier" else "D\u00e9plier",
                tint = O.text3,
                modifier = Modifier.size(16.dp),
            )
        }
        // The content is composed only while open; animateContentSize on the parent animates the
        // height change.
        if (open) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, end = 16.dp, bottom = 14.dp),
            ) { content() }
        }
    }
}

/**
 * Blood row: summarises how many blood markers are fresh and, when expanded, shows each marker's
 * scale, an add button and the saved panels.
 */
@Composable
private fun BloodRowOrbe(
    marker: BioMarker?,
    ui: BioUi,
    nav: BiologyNav,
) {
    val (ring, icon) = catRing.getValue(BioCategory.BLOOD)
    // Counts BloodMarker entries whose latest value BioUi considers fresh.
    val freshCount = BloodMarker.entries.count { ui.bloodFresh(it) }
    // Example: 7 fresh markers with a +1.2 delta gives "7 marqueurs sur 9 à jour" followed by the
    // signed delta; with no saved panel a fixed message replaces it.
    val rowSub = when {
        ui.latestBlood.isEmpty() -> "Aucun bilan enregistré"
        else -> {
            val s = if (freshCount > 1) "s" else ""
            val year = marker?.deltaYears?.let { " · ${signedYears(it)} an" }.orEmpty()
            "$freshCount marqueur$s sur 9 à jour$year"
        }
    }
    // Fewer than 9 fresh markers gives the warning colour; with no panel at all the subtitle is
    // muted.
    val rowSubColor = when {
        ui.latestBlood.isEmpty() -> O.text3
        freshCount < 9           -> BioO.warnSoft
        else                     -> O.normalSoft
    }
    // Saved under a fixed key, so there is a single blood-row state per screen.
    var expanded by rememberSaveable("blood") { mutableStateOf(false) }

    Column(modifier = Modifier.fillMaxWidth().animateContentSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = 46.dp)
                .coachClickable { expanded = !expanded }.padding(start = 12.dp, top = 4.dp, end = 14.dp, bottom = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically,
        ) {
            // The ring is dimmed and left unfilled when the blood marker has no delta.
            MiniOrbe(
                fraction = ringFraction(marker?.deltaYears), ring = ring,
                icon = Lucide.testTube, iconTint = icon,
                dim = marker?.deltaYears == null,
            )
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text("Sang", style = OType.bodyStrong)
                Text(rowSub, style = OType.small.copy(color = rowSubColor), maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // « Ajouter un bilan » : puce rose à droite de la ligne.
            Row(
                Modifier.height(30.dp).clip(RoundedCornerShape(50))
                    .background(BioO.pink.copy(alpha = 0.16f))
                    .border(1.dp, BioO.pink.copy(alpha = 0.35f), RoundedCornerShape(50))
                    .coachClickable { nav.bloodTest(null) }
                    .semantics(mergeDescendants = true) { contentDescription = "Ajouter un bilan sanguin" }
                    .padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The pink chip opens a new blood test (null id) and exposes one merged
                // accessibility description.
                Icon(Lucide.plus, null, Modifier.size(13.dp), tint = BioO.pinkSoft)
                Text("Bilan", style = OType.small.copy(color = BioO.pinkSoft, fontSize = 13.sp, fontWeight = FontWeight.SemiBold))
            }
            // The chevron reflects the expanded state; it has no click handler of its own, so the
            // whole row toggles.
            Icon(
                if (expanded) Lucide.chevronDown else Lucide.chevronRight,
                if (expanded) "Replier" else "Déplier", Modifier.size(16.dp), tint = O.text3,
            )
        }

        if (expanded) {
            Column(
                Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 14.dp),
                verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
            ) {
                // Shows the phenotypic age with the date of the panel the snapshot used, or
                // explains that all 9 markers from one panel are needed.
                Text(
                    text = ui.now.blood?.let {
                        "Âge phénotypique ${marker?.valueText ?: "—"} · bilan du ${it.localDate.format(longFmt)}"
                    } ?: "Les 9 marqueurs d'un même bilan sont nécessaires pour l'âge phénotypique (PhenoAge).",
                    style = OType.small, modifier = Modifier.padding(top = 4.dp),
                )
                // Each marker's latest record is a pair: first is the date shown as "MMM yy",
                // second is the value placed on the 0..scaleMax scale.
                BloodMarker.entries.forEach { m ->
                    val rec = ui.latestBlood[m]
                    // Only the status string "Normal" gives the normal tone; any other status uses
                    // the warning tone, and no record leaves it muted.
                    val st = rec?.let { m.status(it.second) }
                    OrbeMarkerTicks(
                        label = m.label, min = 0.0, max = m.scaleMax,
                        value = rec?.second, valueLabel = rec?.second?.let { F.n1(it) },
                        lo = "0", hi = F.n0(m.scaleMax),
                        higherIsBetter = true,
                        trailing = st ?: "—",
                        trailingUnit = rec?.first?.format(DateTimeFormatter.ofPattern("MMM yy", Locale.FRENCH)) ?: m.unit,
                        tone = if (st == null) O.text3 else if (st == "Normal") O.normal else O.warn,
                        empty = "Aucune valeur · plage ${F.n1(m.refLow)}–${F.n1(m.refHigh)} ${m.unit}",
                        onClick = { nav.bloodMarker(m.key) },
                        normal = m.refLow..m.refHigh, smallTrailing = true,
                    )
                }
                // Same action as the pink chip, repeated at the bottom of the expanded list.
                OrbeGhostButton(
                    "Ajouter un bilan sanguin", { nav.bloodTest(null) }, Modifier.fillMaxWidth().padding(top = 14.dp),
                    lead = Lucide.plus, height = 46.dp,
                )
                // Saved panels are listed newest first; each row opens that test by id.
                if (ui.tests.isNotEmpty()) {
                    Text("BILANS ENREGISTRÉS", style = OType.tileLabel, modifier = Modifier.padding(top = 14.dp, bottom = 2.dp))
                    ui.tests.sortedByDescending { it.date }.forEach { t ->
                        Row(
                            Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).coachClickable { nav.bloodTest(t.id) }.padding(vertical = 9.dp),
                            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start,
                        ) {
                            // Photo-sourced panels show a camera icon; any other source shows a
                            // pencil.
                            Icon(if (t.source == "photo") Lucide.camera else Lucide.pencil, null, Modifier.size(16.dp), tint = O.text2)
                            Spacer(Modifier.width(10.dp))
                            Text(
                                t.localDate.format(longFmt) + (t.lab?.let { " · $it" } ?: ""),
                                style = OType.body, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis,
                            )
                            // Shows how many of the 9 values the panel holds.
                            Text("${t.values.size}/9", style = OType.numberSmall.copy(fontSize = 13.sp, color = O.text2))
                            Icon(Lucide.chevronRight, null, Modifier.padding(start = 4.dp).size(16.dp), tint = O.text3)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Generic marker row: a label, a horizontal tick scale with the value placed on it, edge legends,
 * and a fixed-width trailing column. An optional action can be appended below.
 */
@Composable
fun OrbeMarkerTicks(
    label: String,
    min: Double, max: Double, value: Double?, valueLabel: String?,
    lo: String, hi: String, higherIsBetter: Boolean,
    trailing: String, trailingUnit: String, tone: Color,
    empty: String?, onClick: (() -> Unit)?, normal: ClosedFloatingPointRange<Double>? = null,
    smallTrailing: Boolean = false,
    action: (@Composable () -> Unit)? = null,
) {
    // Normalised position: with min 40 and max 80, a value of 50 gives 0.25 and 90 is clamped to
    // 1.0; null when there is no value.
    val pos = value?.let { ((it - min) / (max - min)).coerceIn(0.0, 1.0).toFloat() }
    // Cliquable seulement quand une action est fournie.
    var base = Modifier.fillMaxWidth().padding(top = 14.dp)
    // Clipped before the click modifier so the ripple follows the rounded shape; without onClick
    // the row is not tappable.
    if (onClick != null) base = base.clip(RoundedCornerShape(10.dp)).coachClickable(onClick = onClick)
    Column(base) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                label, style = OType.bodyStrong.copy(fontSize = 14.sp),
                maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            if (onClick != null) Icon(Lucide.chevronRight, null, Modifier.size(15.dp), tint = O.text3)
        }
        Row(verticalAlignment = Alignment.Bottom) {
            Column(Modifier.weight(1f)) {
                // Légendes ancrées à gauche/droite, masquées quand le marqueur
                // s'en approche ou quand aucune valeur n'est disponible.
                BoxWithConstraints(Modifier.fillMaxWidth().height(18.dp)) {
                    // Legends hide when the marker comes within 64dp of the left edge or 84dp of
                    // the right. For example, a 300dp box with pos 0.15 puts the marker at 45dp,
                    // so the lo legend is hidden.
                    val boxW = maxWidth
                    val offDp: Dp? = pos?.let { boxW * it }
                    // Both legends also hide when there is no value and an empty message takes
                    // their place.
                    val hideLo = (offDp != null && offDp < 64.dp) ||
                        (pos == null && empty != null)
                    val hideHi = (offDp != null && offDp > boxW - 84.dp) ||
                        (pos == null && empty != null)
                    Text(
                        lo, color = O.text3.copy(alpha = if (hideLo) 0f else 0.85f),
                        style = OType.micro,
                        modifier = Modifier.align(Alignment.BottomStart),
                    )
                    Text(
                        hi, color = O.text3.copy(alpha = if (hideHi) 0f else 0.85f),
                        style = OType.micro,
                        modifier = Modifier.align(Alignment.BottomEnd),
                    )
                    // Libellé de la valeur placé sous le marqueur, gardé dans la largeur.
                    if (pos != null && valueLabel != null) {
                        // The label starts 20dp left of the marker and is clamped to [0, width −
                        // 56dp]; in a 300dp box, pos 0.9 gives 250dp, pulled back to 244dp.
                        val off = boxW * pos - 20.dp
                        val maxOff = boxW - 56.dp
                        Text(
                            valueLabel,
                            style = OType.micro.copy(color = O.text, fontWeight = FontWeight.SemiBold),
                            maxLines = 1,
                            modifier = Modifier.align(Alignment.BottomStart)
                                .offset(x = off.coerceIn(0.dp, maxOff.coerceAtLeast(0.dp))),
                        )
                    }
                    // Drawn in the legends' place when there is no value.
                    if (pos == null && empty != null) Text(
                        empty, style = OType.micro, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.align(Alignment.BottomStart),
                    )
                }
                // The draw lambda is remembered on its inputs, so a new one is created only when
                // the position, direction, range, tone or normal band changes.
                Canvas(
                    modifier = Modifier.fillMaxWidth().height(16.dp).padding(top = 3.dp),
                    onDraw = remember<DrawScope.() -> Unit>(pos, higherIsBetter, min, max, tone, normal) {
                        { drawOrbeMarkerTicks(pos, higherIsBetter, min, max, tone, normal) }
                    },
                )
            }
            // Colonne à largeur fixe, alignée à droite.
            Spacer(Modifier.width(14.dp))
            // Fixed 62dp width so trailing values line up across rows.
            Column(Modifier.width(62.dp), horizontalAlignment = Alignment.End) {
                // The muted colour is kept as is; any other tone is softened with orbeSoft for the
                // text.
                Text(
                    trailing, maxLines = 1,
                    style = TextStyle(
                        color = if (tone == O.text3) O.text3 else tone.orbeSoft(),
                        fontSize = if (smallTrailing) 13.sp else 17.sp,
                        fontWeight = FontWeight.SemiBold, fontFamily = sora,
                    ),
                )
                Text(trailingUnit, style = OType.micro)
            }
        }
        // Inline input, used by category rows for lifestyle markers that have no value yet.
        action?.invoke()
    }
}

// Draws the tick marks of the orbe marker: ticks up to the marker are lit in the tone colour,
// ticks inside the normal range are tinted, and a vertical line marks the current position.
private fun DrawScope.drawOrbeMarkerTicks(position: Float?, higherIsBetter: Boolean,rangeMin: Double, rangeMax: Double,tone: Color,normal: ClosedFloatingPointRange<Double>? ) {
    // 46 ticks spread evenly, so the first sits at x = 0 and the last at the full width; each is
    // 9dp tall and centred vertically.
    val count=46; val step=size.width/(count-1); val tickWidth=1.6.dp.toPx(); val tickHeight=9.dp.toPx(); val top=(size.height-tickHeight)/2f
    repeat(count){
        val p=it/(count-1f)
        // Example with the marker at 0.5: when higher is better, ticks 0..22 (p ≤ 0.489) are lit;
        // otherwise ticks 23..45 (p ≥ 0.511) are; either way 23 ticks are lit.
        val active=position?.let{marker-> if(higherIsBetter) p<=marker else p>=marker} == true
        // Maps the tick back to a value in the range so it can be tested against the normal band.
        val value=rangeMin+(rangeMax-rangeMin)*p
        // Lit ticks take precedence over the normal-band tint, which takes precedence over the dim
        // default; the default is fainter when there is no position.
        val color=when{
            active->tone.copy(alpha=0.95f)
            normal!=null && value in normal->OrbeColors.normal.copy(alpha=0.30f)
            else->OrbeColors.adaptWhiteSoft(Color.White.copy(alpha=if(position==null)0.08f else 0.16f))
        }
        drawLine(color,Offset(it*step,top),Offset(it*step,top+tickHeight),tickWidth,StrokeCap.Round)
    }
    // A 3dp full-height line marks the value, drawn after the ticks so it stays on top.
    position?.let{marker->
        val x=marker*size.width
        drawLine(OrbeColors.adaptWhiteSoft(Color.White),Offset(x,0f),Offset(x,size.height),3.dp.toPx(),StrokeCap.Round)
    }
}

/**
 * One "other signal" row: a band label, or a trend, or "Aucune mesure", then the latest value, a
 * sparkline and a chevron.
 */
@Composable
private fun OtherRowOrbe(marker: OtherMarker, state: HealthState, age: Int, female: Boolean, onClick: () -> Unit) {
    // Points are recomputed only when the marker or the state's updatedAt changes.
    val pts = remember(marker, state.updatedAt) { marker.points(state) }
    // Keeps points dated strictly after 90 days ago.
    val recent = pts.filter { it.first > LocalDate.now().minusDays(90) }
    // The row's value is the last element of pts.
    val last = pts.lastOrNull()?.second
    // The band exists only when there is a latest value and the marker defines bands for this age
    // and sex.
    val band = last?.let { marker.bands(age, female)?.let { bands -> ActivityMetrics.band(bands, it) } }
    // The trend needs at least 4 recent points and compares the mean of the first quarter with the
    // last. For example, 10 points give q = 2, so the first two are compared with the last two.
    val trend = if (recent.size >= 4) {
        val q = recent.size / 4
        val first = recent.take(q).map { it.second }.average()
        val lastq = recent.takeLast(q).map { it.second }.average()
        // HRV and RHR use a wider 1.5 threshold; every other marker uses 0.4.
        BioAge.trendLabel(first, lastq, if (marker == OtherMarker.HRV || marker == OtherMarker.RHR) 1.5 else 0.4)
    } else null
    // Without a band there is no tone; the sparkline then falls back to pink.
    val tone = band?.let { orbeTone(it.color) }
    Row(
        Modifier.fillMaxWidth()
            .heightIn(min = 58.dp)
            .coachClickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f)) {
            Text(marker.label, maxLines = 1, style = OType.bodyStrong)
            Row(Modifier.padding(top = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                // A band label wins over a trend, and a trend wins over the "no measurement" text.
                if (band != null) {
                    Text(band.label, style = OType.small.copy(color = tone!!.orbeSoft(), fontWeight = FontWeight.SemiBold))
                } else if (trend != null) {
                    // Any trend label other than the two matched ones maps to the flat arrow and
                    // "Stabilisation".
                    val icon = when (trend) { "En hausse" -> Lucide.circleArrowUp; "En baisse" -> Lucide.circleArrowDown; else -> Lucide.moveRight }
                    Icon(icon, null, Modifier.size(13.dp), tint = O.text2)
                    Spacer(Modifier.width(4.dp))
                    Text(when (trend) { "En hausse" -> "Augmentation"; "En baisse" -> "Diminution"; else -> "Stabilisation" }, style = OType.small)
                } else {
                    Text("Aucune mesure", style = OType.small.copy(color = O.text3))
                }
                // The unit is appended only when the marker has a non-empty unit.
                if (last != null) {
                    Text(
                        " · ${marker.format(last)}${if (marker.unit.isNotEmpty()) " ${marker.unit}" else ""}",
                        maxLines = 1,
                        style = OType.small.copy(color = O.text),
                    )
                }
                // Marks lean mass as computed when the date of its latest entry is listed in
                // leanMassDerived.
                if (marker == OtherMarker.LEAN && state.longTerm.leanMass.lastOrNull()?.first in state.longTerm.leanMassDerived) {
                    Text(" · calculée", style = OType.small.copy(color = O.text3))
                }
            }
        }
        // Last 90 days, or the last 30 points when nothing is that recent.
        OrbeSpark(
            recent.map { it.second.toFloat() }.ifEmpty { pts.takeLast(30).map { it.second.toFloat() } },
            tone ?: BioO.pink,
            Modifier.width(80.dp).height(34.dp),
        )
        // The chevron is decorative only; the whole row carries the click.
        Icon(Lucide.chevronRight, null, Modifier.padding(start = 8.dp).size(16.dp), tint = O.text3)
    }
}
