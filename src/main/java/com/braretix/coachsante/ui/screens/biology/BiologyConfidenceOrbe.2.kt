package com.braretix.coachsante.ui.screens.biology

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.ui.orbe.GlassButton
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OrbeDetailHeader
import com.braretix.coachsante.ui.theme.Lucide
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * The French locale makes month abbreviations follow French conventions. The "d MMM" pattern omits
 * the year.
 */
private val shortFmt = DateTimeFormatter.ofPattern("d MMM", Locale.FRENCH)

@Composable
fun BiologyConfidenceOrbe(ui: BioUi, onBack: () -> Unit, onBloodMarker: (String) -> Unit) {
    var infoOpen by remember { mutableStateOf(false) }
    // The header sits outside the scrolling column, so it stays fixed while the sections scroll.
    Column(modifier = Modifier.fillMaxSize().background(O.BgGrad)) {
        OrbeDetailHeader(
            title = "Niveau de confiance",
            onBack = onBack,
            trailing =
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
                            section.items.forEach { item ->
                                val frac = if (item.pts > 0) item.value.toFloat() / item.pts else 0f
                                // Each segment's share of the bar follows its pts. For example,
                                // pts 2, 3 and 5 give 20%, 30% and 50% of the width. Compose
                                // rejects a weight of zero or less, so pts of 0 or below is raised
                                // to 1.
                                Box(
                                    modifier =
                                        Modifier
                                            .weight((item.pts.coerceAtLeast(1)).toFloat())
                                            .fillMaxHeight()
                                            .background(Color.White.copy(alpha = 0.10f)),
                                ) {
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
                                // The suffix shows item.max, while the bar above scales by
                                // item.pts.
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

@Composable
private fun ConfidenceOrbe(value: Int) {
    val textMeasurer = rememberTextMeasurer()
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
                        // With no radius given, the circle fills the 168dp box (radius 84dp). The
                        // gradient is centred at 40% of the height. Its 0.62 × width radius (about
                        // 104dp) reaches past the circle's edge, so the outer colour never fully
                        // resolves.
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
                        // The spoken label gives both the number and the level word, so the gauge
                        // is readable without its visuals.
                        contentDescription = "Niveau de confiance $value %, ${confidenceLevel(value).lowercase()}"
                    },
        ) {
            // The x of 120dp is the horizontal middle of the 240dp canvas. All ring radii are
            // measured from this point.
            val outerC = Offset(120f.dp.toPx(), 128f.dp.toPx())
            val outerR = 78f.dp.toPx()
            val stroke = 7f.dp.toPx()
            val innerR = 60f.dp.toPx()

            // Concentric glowing rings
            for (i in 0 until 5) {
                // Each ring steps 12dp inward while keeping a constant 18dp thickness (78 − 60).
                // Neighbouring rings therefore overlap by 6dp. Ring 0 spans 60–78dp and ring 4
                // spans 12–30dp.
                val ro = outerR - i * 12f.dp.toPx()
                val ri = innerR - i * 12f.dp.toPx()
                // Opacity falls toward the centre. Ring 0 is 0.06 + 0.042·5 = 0.27, and ring 4 is
                // 0.06 + 0.042 = 0.102.
                val alpha = 0.06f + 0.042f * (5 - i)
                // A Stroke is drawn centred on the radius, so the midpoint radius with width ro −
                // ri fills exactly ri..ro. For ring 0 that is radius 69dp and width 18dp.
                drawCircle(
                    Color.White.copy(alpha = alpha),
                    radius = (ro + ri) / 2f,
                    center = outerC,
                    style = Stroke(width = ro - ri),
                )
            }
        }
    }
}
