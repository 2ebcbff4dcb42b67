/*
 * Renders the biological-age confidence screen: a dial for a 0–100 confidence score, a count of
 * up-to-date biomarkers, a blood-test panel listing stale or never-measured markers, and
 * per-source rows that expand into each marker's state. It has two entry points. One builds a
 * BioUi from the AppContainer and lays everything out as keyed items of an OrbePage list. The
 * other takes a ready BioUi and shows the dial above point bars grouped from ui.confidenceDetail.
 * Both use ConfidenceOrbe, which paints rings on a Canvas and hands the dial itself to
 * drawConfidenceOrbe. Each marker's Fresh state (MISSING, FRESH, OLD) drives the colours, badges
 * and summary sentences in FamilyRow and BloodNeedPlate.
 */
package com.braretix.coachsante.ui.screens.biology

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.HelpOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.bio.BloodMarker
import com.braretix.coachsante.scoring.BioCategory
import com.braretix.coachsante.scoring.BioMarker
import com.braretix.coachsante.ui.F
import com.braretix.coachsante.ui.components.Atmosphere
import com.braretix.coachsante.ui.components.GlassIntensity
import com.braretix.coachsante.ui.components.StrokePlate
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.orbe.OrbePage
import com.braretix.coachsante.ui.orbe.OrbePageTitle
import com.braretix.coachsante.ui.orbe.OrbePlate
import com.braretix.coachsante.ui.orbe.OrbeSectionHeader
import com.braretix.coachsante.ui.orbe.OrbeTopBar
import com.braretix.coachsante.ui.orbe.OrbeTopButton
import com.braretix.coachsante.ui.orbe.ocon
import com.braretix.coachsante.ui.theme.sora
import java.time.format.DateTimeFormatter
import java.util.Locale
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.rememberTextMeasurer
import com.braretix.coachsante.ui.orbe.GlassButton
import com.braretix.coachsante.ui.orbe.OrbeDetailHeader
import com.braretix.coachsante.ui.theme.Lucide
import android.graphics.BlurMaskFilter
import android.graphics.Paint
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.TextMeasurer
import com.braretix.coachsante.ui.theme.inter
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import com.braretix.coachsante.ui.orbe.OrbeButton
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.text.style.TextOverflow
import com.braretix.coachsante.ui.components.coachClickable

/**
 * java.time formatters are immutable, so these top-level instances are shared by every
 * composition; all three use the French locale so month names match the French UI text.
 */
private val shortFmt = java.time.format.DateTimeFormatter.ofPattern("d MMM", java.util.Locale.FRENCH)
private val dayFmt = DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.FRENCH)
private val mFmt = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.FRENCH)

/**
 * Maps a scored marker to its freshness state. A null deltaYears wins over the fresh flag, so a
 * marker with no measurement is MISSING even if fresh were set; otherwise the fresh flag splits
 * FRESH from OLD.
 */
private fun freshOf(m: BioMarker): Fresh = when {
    m.deltaYears == null -> Fresh.MISSING
    m.fresh -> Fresh.FRESH
    else -> Fresh.OLD
}

/**
 * Full confidence screen built from the AppContainer: a header with a help button, the dial, the
 * "x sur y" counter, the optional info panel, the blood-test plate, then one expandable row per
 * data family. Blood rows call onBloodMarker with the BloodMarker enum name, and the plate's add
 * button calls onAddBlood.
 */
@Composable
fun BiologyConfidenceOrbe(
    container: AppContainer,
    onBack: () -> Unit,
    onAddBlood: () -> Unit,
    onBloodMarker: (String) -> Unit,
) {
    // Everything below reads from this one BioUi, so the dial, the counter and the family rows
    // stay consistent with each other within a composition.
    val ui = rememberBioUi(container)
    val result = ui.bio
    // With no bio result the dial still draws and shows 0 %, with an empty value arc, instead of
    // leaving a blank screen.
    val confidence = result?.confidence ?: 0
    // upToDate is a pair (fresh, total). The counter text and BloodNeedPlate both take it, so the
    // plate's projected "potential/total" uses the same denominator as the headline count.
    val (fresh, total) = ui.upToDate
    // Plain remember, not rememberSaveable: the help panel's visibility resets on configuration
    // change. The top-bar button only ever sets it to true.
    var info by remember { mutableStateOf(false) }
    val markers = result?.markers ?: emptyList()

    OrbePage(
        atmosphere = Atmosphere.AUBE,
        headerHeight = 340.dp,
        contentTopPadding = 0.dp,
        header = {
            OrbeTopBar(onBack = onBack, right = {
                OrbeTopButton(
                    glyph = ocon({ Icon(Icons.Filled.HelpOutline, null, tint = BioO.text, modifier = it) })
                ) { info = true }
            }) {
                OrbePageTitle("Détail confiance", "Sommeil · activité · cardio · sang. La certitude de ton âge estimé, automesurée.")
            }
        },
    ) {
        // Each LazyColumn item has a stable string key, so recompositions keep item identity, for
        // example the expanded state inside the family rows, instead of relying on position.
        item("gauge") {
            ConfidenceOrbe(
                value = confidence,
            )
        }
        item("count") {
            Text(
                text = buildAnnotatedString {
                    withStyle(SpanStyle(color = O.text, fontWeight = FontWeight.SemiBold, fontFamily = sora)) {
                        // Only the "fresh sur total" part gets the bold display style; for
                        // instance (7, 12) renders "7 sur 12" emphasised, followed by the lilac "
                        // biomarqueurs à jour".
                        append("$fresh sur $total")
                    }
                    append(" biomarqueurs à jour")
                },
                style = OType.body.copy(color = BioO.lilac, fontSize = 14.sp, textAlign = TextAlign.Center),
                modifier = Modifier.fillMaxWidth().padding(top = 2.dp),
            )
        }

        item("info") {
            // AnimatedVisibility keeps this item in the list at zero height while hidden, so the
            // items below slide rather than jump when the panel appears.
            AnimatedVisibility(visible = info) {
                ConfidenceInfoPanel()
            }
        }

        // Missing-data plate
        item("missing") {
            Box(Modifier.padding(top = 14.dp)) {
                // The plate receives the screen-wide fresh/total pair as well as ui, because its
                // projected score combines the overall count with its own blood-only freshness
                // count.
                BloodNeedPlate(ui = ui, fresh = fresh, total = total, onAdd = onAddBlood)
            }
        }

        item("fam-h") { OrbeSectionHeader("FAMILLES DE DONNÉES", "CERTITUDE PAR SOURCE") }
        item("fam") {
            // The four non-blood families are listed in a fixed order, with a divider before every
            // row except the first. Blood is appended last with its own divider, so five rows
            // appear even when a category has no markers.
            OrbePlate(
                modifier = Modifier.fullBleed(4.dp),
                corner = 26.dp,
                contentPadding = PaddingValues(vertical = 4.dp),
                spacing = 0.dp,
                content = {
                val order = listOf(BioCategory.SLEEP, BioCategory.ACTIVITY, BioCategory.CARDIO, BioCategory.LIFESTYLE)
                order.forEachIndexed { idx, cat ->
                    if (idx > 0) BioDivider(16.dp, 14.dp, BioO.divider)
                    // Markers are grouped by filtering the full list once per category. A marker
                    // whose category is not one of the four listed, or is BLOOD, never appears in
                    // these rows.
                    val ms = markers.filter { it.category == cat }
                    // Rows without a value get a fallback sub-text: the "alcohol" and "tobacco"
                    // keys point the user to the Journal, every other key says data is missing.
                    // These lines pass a null onClick, so they are not tappable and show no
                    // chevron.
                    FamilyRow(cat.label, cat, ms.map { m ->
                        val v = m.valueText ?: (if (m.key == "alcohol" || m.key == "tobacco") "À renseigner dans le Journal" else "Données manquantes")
                        FactorLine(m.label, v, freshOf(m), null)
                    })
                }
                BioDivider(16.dp, 14.dp, BioO.divider)
                FamilyRow("Sang", BioCategory.BLOOD, BloodMarker.entries.map { m ->
                    val latest = ui.latestBlood[m]
                    // latestBlood gives a (date, value) pair. Example: a pair of (a date, 5.2) for
                    // a marker whose unit is mmol/L becomes the number, the unit, then the date in
                    // "d MMM yyyy" form, joined by " · ".
                    val value = latest?.let { "${F.n1(it.second)} ${m.unit} · ${mFmt.format(it.first)}" } ?: "Données manquantes"
                    // Blood freshness comes from ui.bloodFresh rather than freshOf, because these
                    // lines are built from BloodMarker entries and not from BioMarker results;
                    // having no stored value at all is what makes a line MISSING.
                    val lineFresh = if (latest == null) Fresh.MISSING else if (ui.bloodFresh(m)) Fresh.FRESH else Fresh.OLD
                    // Every blood line is tappable, missing ones included, and reports the enum
                    // name, so the detail screen can open even for a marker that was never
                    // measured.
                    FactorLine(m.short, value, lineFresh, { onBloodMarker(m.name) })
                })
            })
        }
    }
}

/**
 * Alternate confidence screen driven by a ready BioUi: the dial plus one TrendCard per
 * confidenceDetail section. Each card holds a segmented points bar and a list of its items.
 * Tapping any item row calls onBloodMarker with item.key, whatever the section.
 */
@Composable
fun BiologyConfidenceOrbe(ui: BioUi, onBack: () -> Unit, onBloodMarker: (String) -> Unit) {
    // Unlike the other entry point, the info button here toggles, so a second tap hides the panel
    // again.
    var infoOpen by remember { mutableStateOf(false) }
    Column(modifier = Modifier.fillMaxSize().background(O.BgGrad)) {
        // The subtitle names the week through the Monday of ui.now, formatted as day and short
        // French month.
        OrbeDetailHeader(
            title = "Niveau de confiance",
            onBack = onBack,
            subtitle =
                "Âge biologique · semaine du ${shortFmt.format(ui.now.monday)}",
            actions = {
                GlassButton(
                    icon = Lucide.info,
                    contentDescription = "Comprendre le niveau de confiance",
                    onClick = { infoOpen = !infoOpen },
                )
            },
        )
        Box(modifier = Modifier.fillMaxSize()) {
            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
            ) {
                // ── Main gauge orbe ────────────────────────────────────────
                ConfidenceOrbe(value = ui.confidence)
                // The panel sits between the dial and the first section inside the scrolling
                // column, so opening it pushes the sections down.
                AnimatedVisibility(visible = infoOpen) { ConfidenceInfoPanel() }
                Spacer(Modifier.height(OrbeSp.lg))

                // ── Detail sections ────────────────────────────────────────
                ui.confidenceDetail.forEach { section ->
                    TrendCard(
                        icon = section.icon,
                        iconTint = O.accent,
                        header = section.group,
                        modifier = Modifier.padding(bottom = 12.dp),
                    ) {
                        Row(
                            modifier =
                                Modifier
                                    .fillMaxWidth()
                                    .height(6.dp)
                                    .clip(RoundedCornerShape(OrbeRadii.r12)),
                        ) {
                            // One segment per item, each weighted by the item's pts. Example:
                            // items worth 10 and 5 pts split the 6 dp bar 2:1. A pts of 0 is
                            // raised to weight 1, so that item still gets a sliver and the Row
                            // never receives a zero weight.
                            section.items.forEach { item ->
                                val frac = if (item.pts > 0) item.value.toFloat() / item.pts else 0f
                                // The outer box is the faint track, and the inner box fills
                                // fraction value/pts of it. frac is 0 when pts is 0, so that
                                // division never runs with a zero divisor.
                                Box(
                                    modifier =
                                        Modifier
                                            .weight((item.pts.coerceAtLeast(1)).toFloat())
                                            .fillMaxHeight()
                                            .background(Color.White.copy(alpha = 0.10f)),
                                ) {
                                    // A segment turns full accent only once value reaches pts; a
                                    // partly earned segment is drawn at 40 % alpha. Example: 5 of
                                    // 10 pts fills half the segment in the dimmer colour.
                                    Box(
                                        modifier =
                                            Modifier
                                                .fillMaxHeight()
                                                .fillMaxWidth(frac)
                                                .background(
                                                    if (frac >= 1f) {
                                                        O.accent
                                                    } else {
                                                        O.accent.copy(alpha = 0.40f)
                                                    },
                                                ),
                                    )
                                }
                            }
                        }
                        Spacer(Modifier.height(OrbeSp.md))
                        // Item rows show the raw key as the label, then the earned value in a
                        // pill, then "/max". The label is item.max, a separate field from the pts
                        // used for the bar's weights.
                        section.items.forEach { item ->
                            Row(
                                modifier =
                                    Modifier
                                        .fillMaxWidth()
                                        .clickable { onBloodMarker(item.key) }
                                        .padding(vertical = 4.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(
                                    item.key,
                                    modifier = Modifier.weight(1f),
                                    style = TextStyle(fontSize = 12.sp, color = O.TextDim),
                                )
                                Box(
                                    modifier =
                                        Modifier
                                            .background(
                                                Color.White.copy(alpha = 0.06f),
                                                RoundedCornerShape(OrbeRadii.r12),
                                            )
                                            .padding(horizontal = 6.dp, vertical = 2.dp),
                                ) {
                                    Text(
                                        item.value.toString(),
                                        style =
                                            TextStyle(
                                                fontSize = 11.sp,
                                                fontWeight = FontWeight.Bold,
                                                color = O.accent,
                                                fontFamily = FontFamily.Monospace,
                                            ),
                                    )
                                }
                                Text(
                                    "/${item.max}",
                                    style =
                                        TextStyle(
                                            fontSize = 10.sp,
                                            fontFamily = FontFamily.Monospace,
                                            color = O.TextFaint,
                                        ),
                                )
                            }
                        }
                    }
                }

                Spacer(Modifier.height(OrbeSp.xl2))
            }
        }
    }
}

/**
 * Confidence dial block: a radial-gradient halo behind a 240×230 dp Canvas that draws five
 * concentric rings and then the dial. The box is 230 dp tall, so the halo and the canvas overlap
 * at the top.
 */
@Composable
private fun ConfidenceOrbe(value: Int) {
    val textMeasurer = rememberTextMeasurer()
    // The level colour is worked out once from the value and passed down, so the badge fill and
    // the badge text share one colour.
    val color = orbeConfidenceColor(value)
    Box(
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp).height(230.dp),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Halo
        Box(
            modifier =
                Modifier
                    .padding(top = 36.dp)
                    .size(168.dp)
                    .drawBehind {
                        drawCircle(
                            brush =
                                Brush.radialGradient(
                                    listOf(
                                        O.surface(0x592C1E46),
                                        O.surface(0x99100D1E),
                                    ),
                                    center = Offset(size.width * 0.5f, size.height * 0.4f),
                                    radius = size.width * 0.62f,
                                ),
                        )
                    },
        )

        Canvas(
            modifier =
                Modifier
                    .size(240.dp, 230.dp)
                    .semantics {
                        // Screen readers get the number and the lower-cased level name in one
                        // phrase, because the canvas text itself is not exposed to accessibility.
                        contentDescription = "Niveau de confiance $value %, ${confidenceLevel(value).lowercase()}"
                    },
        ) {
            // The rings are centred 8 dp lower than the dial's centre (120, 120) dp used in
            // drawConfidenceOrbe, so they sit slightly below the arc's middle.
            val outerC = Offset(120f.dp.toPx(), 128f.dp.toPx())
            val outerR = 78f.dp.toPx()
            val stroke = 7f.dp.toPx()
            val innerR = 60f.dp.toPx()

            // Concentric glowing rings
            for (i in 0 until 5) {
                // Ring i spans radii 78−12i to 60−12i dp, an 18 dp wide stroke at its midpoint
                // radius: 69 dp for i=0 down to 21 dp for i=4.
                val ro = outerR - i * 12f.dp.toPx()
                val ri = innerR - i * 12f.dp.toPx()
                // Opacity falls from the outside in: i=0 gives 0.06+0.042×5 = 0.27, and i=4 gives
                // 0.06+0.042 = 0.102.
                val alpha = 0.06f + 0.042f * (5 - i)
                drawCircle(
                    Color.White.copy(alpha = alpha),
                    radius = (ro + ri) / 2f,
                    center = outerC,
                    style = Stroke(width = ro - ri),
                )
            }
            // The dial is drawn after the rings, so the arc, the ticks and the texts paint on top
            // of them.
            drawConfidenceOrbe(value, textMeasurer, color)
        }
    }
}

// Cadran de confiance : arc de fond, graduations, arc de valeur, badge de niveau et libellés.
private fun DrawScope.drawConfidenceOrbe(value: Int, measurer: TextMeasurer, level: Color) {
    // d is the pixel size of one dp. Every coordinate below is written in dp of the 240 dp-wide
    // canvas and multiplied by d.
    val d = 1.dp.toPx()
    val sw = 14f * d
    // The arc starts at 129.6° and sweeps 280.8°, ending at 410.4°, which is 50.4°. The 79.2° gap
    // is centred on 90°, straight down in y-down canvas angles, so the dial opens symmetrically at
    // the bottom.
    val arcStart = 129.6f
    val sweep = 280.8f
    val cc = Offset(120f * d, 120f * d)
    val r = 96f * d
    val tl = Offset(cc.x - r, cc.y - r)
    val sz = Size(r * 2, r * 2)

    // Arc de fond
    drawArc(color = O.w(0x1FFFFFFF), startAngle = arcStart, sweepAngle = sweep, useCenter = false, topLeft = tl, size = sz, style = Stroke(width = sw, cap = StrokeCap.Round))

    // Graduations
    for (i in 0..20) {
        // 21 ticks, one every 280.8/20 = 14.04°. i % 5 == 0 marks the five major ticks at 0, 25,
        // 50, 75 and 100 %. Ticks run inward to 72 or 75 dp and end at 78 dp, inside the arc's
        // inner edge at 96 − 7 = 89 dp.
        val a = arcStart + sweep * i / 20.0
        val major = i % 5 == 0
        drawLine(
            color = O.w(if (major) 0x59FFFFFF else 0x29FFFFFF),
            start = polarOffset(cc, a, if (major) 72f * d else 75f * d),
            end = polarOffset(cc, a, 78f * d),
            strokeWidth = if (major) 1.6f * d else 1.2f * d,
            cap = StrokeCap.Round
        )
    }

    // Arc de valeur — ROSE → Gold, halo lueur
    val frac = (value / 100f).coerceIn(0f, 1f)
    // The value is an Int, so frac is 0 or at least 0.01; this check therefore skips the glow, the
    // arc and the tip dot only for values of 0 or below.
    if (frac > 0.003f) {
        val s = sweep * frac
        // The glow is drawn through the platform Paint because BlurMaskFilter needs the native
        // canvas. It uses the same bounds and start and sweep angles in degrees, so it lines up
        // under the gradient arc.
        drawIntoCanvas { c ->
            val halo = Paint().apply {
                isAntiAlias = true; style = Paint.Style.STROKE; strokeWidth = sw
                strokeCap = Paint.Cap.ROUND; color = O.text(0xFFF9B675).copy(alpha = 0.6f).toArgb()
                maskFilter = BlurMaskFilter(7f * d, BlurMaskFilter.Blur.NORMAL)
            }
            c.nativeCanvas.drawArc(
                cc.x - r, cc.y - r, cc.x + r, cc.y + r, arcStart, s, false, halo
            )
        }
        // The gradient runs from the canvas's bottom-left to its top-right corner, so longer arcs
        // reach warmer colours. The white dot sits at the arc's end, at angle 129.6+s: for value
        // 50, s is 140.4 and the dot lands at 270°, the top of the dial.
        drawArc(
            brush = Brush.linearGradient(listOf(BioO.pink, O.accent(0xFFFFC94A)), start = Offset(0f, size.height), end = Offset(size.width, 0f)),
            startAngle = arcStart, sweepAngle = s, useCenter = false, topLeft = tl, size = sz,
            style = Stroke(width = sw, cap = StrokeCap.Round)
        )
        // Puce brillante à la pointe
        drawCircle(color = Color.White, radius = 4f * d, center = polarOffset(cc, arcStart + s.toDouble(), r))
    }

    // Niveau (badge)
    val lvlMeasure = measurer.measure(confidenceLevel(value), TextStyle(color = level.orbeSoft(), fontSize = 12.sp, fontWeight = FontWeight.SemiBold, fontFamily = inter))
    // The badge is at least 58 dp wide and otherwise hugs the measured level text plus 10 dp on
    // each side. The measure uses the same style as the drawn text, so the two widths agree.
    val bw = max(58f * d, lvlMeasure.size.width + 20f * d)
    drawRoundRect(color = level.copy(alpha = 0.18f), topLeft = Offset(cc.x - bw / 2f, 72f * d), size = Size(bw, 22f * d), cornerRadius = CornerRadius(8f * d))
    textAt(measurer, confidenceLevel(value), TextStyle(color = level.orbeSoft(), fontSize = 12.sp, fontWeight = FontWeight.SemiBold, fontFamily = inter), cc.x, 87.5f * d)

    // Grand chiffre
    val numStr = buildAnnotatedString {
        append("$value")
        withStyle(SpanStyle(color = O.w(0xBFFFFFFF), fontSize = 22.sp)) { append(" %") }
    }
    textAt(measurer, numStr, TextStyle(color = O.w(Color.White), fontSize = 46.sp, fontWeight = FontWeight.SemiBold, fontFamily = sora, letterSpacing = (-1.5).sp), cc.x, 140f * d)

    textAt(measurer, "Niveau de confiance", TextStyle(color = O.text2, fontSize = 12.sp, fontFamily = inter), cc.x, 162f * d)

    // Bornes de l'échelle
    val bounds = TextStyle(color = O.w(0x80F3F2F7), fontSize = 11.sp, fontWeight = FontWeight.Medium, fontFamily = inter)
    // The bound labels sit horizontally under the arc ends: cos(129.6°)×96 ≈ −61.2 dp puts the "0"
    // at 120−61.2 = 58.8 dp, and "100" mirrors it at 181.2 dp. At y 222 dp they are below the
    // ends, which lie near y 194 dp.
    textAt(measurer, "0", bounds, 58.8f * d, 222f * d)
    textAt(measurer, "100", bounds, 181.2f * d, 222f * d)
}

/** Point sur le cercle : angle en degrés (convention trigonométrique, y vers le bas). */
private fun polarOffset(center: Offset, angleDeg: Double, radius: Float): Offset {
    // Both Compose and the native canvas measure degrees clockwise from 3 o'clock with y pointing
    // down, so feeding the same angles here puts the ticks and the tip dot exactly on the drawn
    // arcs.
    val rad = Math.toRadians(angleDeg)
    return Offset(
        x = center.x + cos(rad).toFloat() * radius,
        y = center.y + sin(rad).toFloat() * radius
    )
}


/**
 * Blood-test call-to-action: it summarises which BloodMarker entries are stale or never measured,
 * shows them as chips, and offers the add button with the projected count once every blood marker
 * is fresh.
 */
@Composable
private fun BloodNeedPlate(ui: BioUi, fresh: Int, total: Int, onAdd: () -> Unit) {
    val shape = RoundedCornerShape(30.dp)
    // A marker counts as missing whenever bloodFresh is false. Among those, missingOld have a
    // stored value and missingNever have none, so the two lists split missing without overlap.
    val freshCount = BloodMarker.entries.count { ui.bloodFresh(it) }
    val missing = BloodMarker.entries.filterNot { ui.bloodFresh(it) }
    val missingOld = missing.filter { ui.latestBlood[it] != null }
    val missingNever = missing.filter { ui.latestBlood[it] == null }
    val allFresh = missing.isEmpty()
    // The first branch that holds decides the sub-text. No stored blood at all wins over
    // everything else. When all markers are fresh, the text names the date of the latest test in
    // ui.tests, or a fixed sentence if there are none.
    val sub = when {
        ui.latestBlood.isEmpty() -> "Aucun bilan enregistré : il pèse beaucoup dans la confiance"
        allFresh -> ui.tests.maxByOrNull { it.date }
            ?.let { "Dernier bilan du ${dayFmt.format(it.localDate)}" } ?: "Les 9 marqueurs sont à jour"
        else -> buildList {
            if (missingOld.isNotEmpty()) {
                // Distinct dates among the stale markers decide the wording. Example: three stale
                // markers all from one test read "3 marqueurs datent du …" with that date. If they
                // come from two different tests, the text only says "3 marqueurs de plus d'un an".
                val dates = missingOld.mapNotNull { ui.latestBlood[it]?.first }.distinct()
                add(if (dates.size == 1) "${missingOld.size} marqueur${if (missingOld.size > 1) "s" else ""} ${if (missingOld.size > 1) "datent" else "date"} du ${dayFmt.format(dates[0])}"
                else "${missingOld.size} marqueurs de plus d'un an")
            }
            // The singular or plural ending follows the count, for instance "1 jamais mesuré"
            // against "2 jamais mesurés". When both parts exist they are joined by " · ".
            if (missingNever.isNotEmpty()) add("${missingNever.size} jamais mesuré${if (missingNever.size > 1) "s" else ""}")
        }.joinToString(" · ")
    }
    Column(
        modifier = Modifier
            .fullBleed(4.dp)
            .fillMaxWidth()
            .clip(shape)
            .drawBehind {
                // The diagonal gradient runs only to 36 % of the width, fading from a pink tint
                // into the dark surface. A pink radial glow centred 60 dp from the right edge and
                // 40 dp down lights the top-right corner.
                drawRect(
                    Brush.linearGradient(
                        0f to BioO.pink.copy(alpha = 0.22f),
                        0.45f to O.surface(0xD92C1E3A),
                        1f to O.surface(0xF214121E),
                        start = Offset.Zero,
                        end = Offset(size.width * 0.36f, size.height),
                    )
                )
                val c = Offset(size.width - 60.dp.toPx(), 40.dp.toPx())
                drawCircle(
                    Brush.radialGradient(listOf(BioO.pink.copy(alpha = 0.22f), Color.Transparent), center = c, radius = 120.dp.toPx()),
                    center = c, radius = 120.dp.toPx(),
                )
            }
            .border(1.dp, BioO.pink.copy(alpha = 0.28f), shape)
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier
                    .size(50.dp)
                    .clip(CircleShape)
                    .background(BioO.pink.copy(alpha = 0.12f))
                    .dashedBorder(BioO.pinkText.copy(alpha = 0.8f), 25.dp, 2.dp, 5.dp, 4.dp),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Lucide.testTube, null, tint = BioO.pinkText, modifier = Modifier.size(22.dp))
            }
            Column(Modifier.weight(1f)) {
                Text(
                    (if (allFresh) "Bilan sanguin" else "Ce qui manque").uppercase(),
                    style = OType.kicker.copy(color = BioO.pinkText, letterSpacing = 1.sp),
                )
                Text(
                    if (allFresh) "À jour" else "Bilan sanguin",
                    modifier = Modifier.padding(top = 1.dp),
                    style = OType.sheetTitle.copy(fontWeight = FontWeight.Bold),
                )
                Text(sub, modifier = Modifier.padding(top = 1.dp), style = OType.caption.copy(color = BioO.mauve))
            }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // With no stored blood at all, one summary chip replaces the per-marker list.
            // Otherwise each missing marker, stale or never measured, gets its own dashed chip.
            if (ui.latestBlood.isEmpty()) {
                DashedChip("9 marqueurs à saisir", O.warn, BioO.oldTick)
            } else {
                missing.forEach { m -> DashedChip(m.short, O.warn, BioO.oldTick) }
            }
            // The green "n à jour" pill appears only when at least one blood marker is fresh.
            if (freshCount > 0) {
                Box(
                    Modifier
                        .height(28.dp)
                        .clip(RoundedCornerShape(50))
                        .background(O.normal.copy(alpha = 0.16f))
                        .padding(horizontal = 11.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        "$freshCount à jour",
                        style = OType.small.copy(color = O.normalSoft, fontWeight = FontWeight.SemiBold),
                    )
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            OrbeButton(
                "Ajouter un bilan", onAdd, Modifier.weight(1f),
                icon = Lucide.plus, gradient = listOf(BioO.pink, BioO.peach), height = 50.dp,
            )
            if (!allFresh) {
                // Score reached once the missing markers are entered
                val potential = fresh - freshCount + BloodMarker.entries.size
                Text(
                    buildAnnotatedString {
                        append("À jour après le bilan ")
                        withStyle(SpanStyle(color = O.text, fontWeight = FontWeight.SemiBold, fontFamily = sora)) {
                            append("$potential/$total")
                        }
                    },
                    style = OType.small.copy(color = BioO.mauve),
                    modifier = Modifier.width(100.dp),
                )
            }
        }
    }
}

// ── Composables ───────────────────────────────────────────────

@Composable
private fun FamilyRow(
    name: String,
    c: BioCategory,
    lines: List<FactorLine>,
) {
    // The saveable key includes the category name, so each family's expanded state is stored
    // separately and survives configuration changes.
    var open by rememberSaveable("fam-${c.name}") { mutableStateOf(false) }
    val n = lines.size
    val nFresh = lines.count { it.state == Fresh.FRESH }
    val nOld = lines.count { it.state == Fresh.OLD }
    val nMissing = lines.count { it.state == Fresh.MISSING }
    val firstOld = lines.firstOrNull { it.state == Fresh.OLD }
    // Badge precedence: "À jour" only when there are lines and all are fresh; otherwise any stale
    // line shows the stale count in warning colour; otherwise the missing count. With no lines at
    // all this last branch gives "0 manquant".
    val (badge, badgeColor) = when {
        n > 0 && nFresh == n -> "À jour" to O.normal
        nOld > 0 -> "$nOld ancien${if (nOld > 1) "s" else ""}" to O.warn
        else -> "$nMissing manquant${if (nMissing > 1) "s" else ""}" to O.text3
    }
    // The last branch runs only with at least one line, not all fresh and none stale, so a MISSING
    // line is guaranteed and first does not throw. Example: Sleep lines FRESH and MISSING read
    // "<missing title> : manquant", while the blood row always shows "fresh sur n".
    val sub = when {
        n == 0 -> "Aucun marqueur"
        nFresh == n -> "$n sur $n"
        c == BioCategory.BLOOD -> "$nFresh sur $n"
        firstOld != null -> "${firstOld.title} : ancien"
        c == BioCategory.LIFESTYLE -> "Alcool, tabac · Journal"
        else -> (lines.first { it.state == Fresh.MISSING }).title + " : manquant"
    }
    Column(Modifier.fillMaxWidth().animateContentSize()) {
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                .coachClickable { open = !open }
                .padding(start = 16.dp, end = 14.dp, top = 4.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Column(Modifier.weight(1f)) {
                Text(name, style = OType.bodyStrong, maxLines = 1)
                Text(
                    sub,
                    style = OType.small,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // marker line
            Row(
                Modifier.width(92.dp).height(8.dp),
                horizontalArrangement = Arrangement.spacedBy(if (n > 6) 2.dp else 3.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // One equal-width tick per line across 92 dp, coloured by state. Rows with more
                // than six lines, such as the blood row, use 2 dp gaps instead of 3 dp so the
                // ticks keep some width.
                lines.forEach { l ->
                    Box(
                        Modifier
                            .weight(1f)
                            .height(8.dp)
                            .clip(RoundedCornerShape(4.dp))
                            .background(
                                when (l.state) {
                                    Fresh.FRESH -> O.normal
                                    Fresh.OLD -> O.warn
                                    Fresh.MISSING -> O.w(0x1FFFFFFF)
                                }
                            ),
                    )
                }
            }
            SmallBadge(badge, badgeColor, width = 76.dp)
        }
        // The expanded list is added or removed in the same column, and animateContentSize on that
        // column animates the height change.
        if (open) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, end = 14.dp, bottom = 10.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // A line is tappable, and shows a chevron, only when it has an onClick. In this
                // screen that means the blood rows.
                lines.forEach { l ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .let { m -> if (l.onClick != null) m.coachClickable { l.onClick.invoke() } else m }
                            .padding(vertical = 7.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(
                                l.title,
                                style = OType.bodyStrong.copy(
                                    fontSize = 14.sp,
                                    color = if (l.state == Fresh.MISSING) O.text3 else O.text,
                                ),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            Text(
                                l.sub,
                                style = OType.small.copy(
                                    color = if (l.state == Fresh.MISSING) O.text3 else O.text2,
                                ),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                        // Each line's badge takes its text and colour from its Fresh state, the
                        // same state that coloured its tick in the strip above.
                        SmallBadge(l.state.label, l.state.color)
                        if (l.onClick != null) {
                            Icon(
                                Lucide.chevronRight,
                                contentDescription = null,
                                tint = O.text3,
                                modifier = Modifier.padding(start = 6.dp).size(15.dp),
                            )
                        }
                    }
                }
            }
        }
    }
}

/** How the certainty is measured, shown by the help button. */
@Composable
private fun ConfidenceInfoPanel() {
    // Static explanation card with no state of its own. Callers decide when it is shown, through
    // AnimatedVisibility.
    StrokePlate(
        modifier = Modifier.fillMaxWidth(),
        glow = null,
        intensity = GlassIntensity.Regular,
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("COMMENT ON MESURE TA CERTITUDE", style = OType.caption.copy(color = BioO.violet))
            Text("Plus tu synchronises de sources et maintiens tes mesures à jour, plus ton âge biologique est précis. Connecte Apple Health puis Samsung Health pour combler les lacunes sommeil / activité, et ajoute une prise de sang récente.",
                style = OType.caption.copy(color = BioO.lilac, lineHeight = 17.sp))
        }
    }
}
