package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.scoring.PlannedToday
import com.braretix.coachsante.scoring.Readiness
import com.braretix.coachsante.ui.F
import com.braretix.coachsante.ui.components.BuddyMood
import com.braretix.coachsante.ui.components.OrbeBuddy
import com.braretix.coachsante.ui.components.coachClickable
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.orbe.OrbeGhostButton
import com.braretix.coachsante.ui.theme.Lucide
import com.braretix.coachsante.ui.theme.sora
import java.time.LocalDate

/** Aptitude tile signal kind (controls the colored bar + value polarity). */
private enum class AptKind { Good, Warn, Bad, Info, CarbMeter }

/** One tile of "Aptitude du jour": label + colored value + sub + indicator/meter. */
private data class AptTile(
    val kind: AptKind,
    val label: String,
    val value: String,
    val sub: String,
    /** Value, 0..1, for Good/Warn/Bad tiles. */
    val indicator: Double? = null,
    /** For CarbMeter: carb grams remaining (of [carbMax]) + zone. */
    val carbLeft: Int? = null,
    val carbMax: Int? = null,
    val carbZone: String? = null,
)

/** Today's planned sessions as quick chips (icon + name + intensity tone). */
@Composable
private fun SessionChip(planned: PlannedToday, modifier: Modifier) {
    val icon = OrbeIcons.forType(planned.type)
    val tone = F.hexColor(OrbeIcons.toneHex(planned.type))
    Row(
        modifier.clip(ClipVertical).background(O.surfaceChip().copy(0.55f))
            .padding(horizontal = 9.dp, vertical = 8.dp).semantics { contentDescription = planned.type.label() },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        // The chip's spoken label comes from the Row's semantics, so the icon adds no description
        // of its own.
        Icon(icon, contentDescription = null, tint = tone, modifier = Modifier.size(14.dp))
        Text(planned.type.label(), style = OType.small.copy(fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
            color = O.text), maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * The "aptitude du jour" recommendation sheet: hero + optional note +
 * "Aptitude du jour" tile grid + risks + concerned session chips + buttons.
 */
@Composable
private fun OrbeReadinessDialog(note: String?, state: HealthState, date: LocalDate, readiness: Readiness,
                                strength: Boolean, heavy: List<String>, onStay: () -> Unit, onPause: () -> Unit) {
    val shape = RoundedCornerShape(28.dp)
    // Order matters: the outer padding leaves room for the shadow, the shadow comes before clip so
    // it isn't cut off, and the border and glows sit outside verticalScroll so they stay fixed
    // while the content scrolls.
    Column(Modifier.padding(horizontal = 20.dp, vertical = 24.dp).widthIn(max = 420.dp).fillMaxWidth()
        .shadow(30.dp, shape, ambientColor = Color.Black, spotColor = Color.Black)
        .clip(shape).background(O.surface(0xF21C1E2A))
        .drawBehind {
            // Top-center + bottom-right accent glows (radialGradient, not blur).
            val tc = Offset(size.width * 0.5f, 5.dp.toPx())
            // The oval spans 240×180 dp around a point 5 dp below the top edge. Its gradient fades
            // to transparent at 120 dp, which is the oval's half-width. The part above the sheet
            // is cut off by clip(shape).
            drawOval(Brush.radialGradient(listOf(O.accent(0x388A98FF), O.accent(0x108A98FF), Color.Transparent), center = tc, radius = 120.dp.toPx()), topLeft = Offset(tc.x - 120.dp.toPx(), tc.y - 90.dp.toPx()), size = Size(240.dp.toPx(), 180.dp.toPx()))
            // Placed 20 dp from the right edge and 100 dp from the bottom, so the 200×150 dp oval
            // runs past the right edge and is clipped there. Because drawBehind follows
            // background, both glows paint over the surface color but under the content.
            val br = Offset(size.width - 20.dp.toPx(), size.height - 100.dp.toPx())
            drawOval(Brush.radialGradient(listOf(O.accent(0x14FF8A3D), Color.Transparent), center = br, radius = 100.dp.toPx()), topLeft = Offset(br.x - 100.dp.toPx(), br.y - 75.dp.toPx()), size = Size(200.dp.toPx(), 150.dp.toPx()))
        }
        .border(1.dp, O.w(0x1FFFFFFF), shape)
        .verticalScroll(rememberScrollState())
        .padding(start = 20.dp, top = 20.dp, end = 20.dp, bottom = 18.dp)) {

        // Hero: sleeping buddy with "zz".
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // This description is the only spoken label for the hero; the "z" glyphs below clear
            // their own semantics so they aren't read out.
            Box(Modifier.size(56.dp).semantics { contentDescription = "Halyn est fatigué" }) {
                Box(Modifier.size(56.dp).drawBehind {
                    drawCircle(Brush.radialGradient(listOf(O.accent(0x4DC9B6FF), Color.Transparent),
                        center = Offset(size.width / 2f, size.height * 0.53f), radius = 30.dp.toPx()),
                        radius = 30.dp.toPx(), center = Offset(size.width / 2f, size.height * 0.53f))
                })
                OrbeBuddy(mood = BuddyMood.TIRED, size = 56.dp)
                // The 54 dp and 64 dp offsets place the glyphs past the 56 dp box on purpose. Box
                // doesn't clip, so they still draw beside the buddy.
                Text("z", Modifier.offset(x = 54.dp, y = 2.dp).clearAndSetSemantics { },
                    style = OType.small.copy(color = O.w(0x80E2DEFF), fontSize = 13.sp, fontWeight = FontWeight.SemiBold, fontFamily = sora))
                Text("z", Modifier.offset(x = 64.dp, y = (-10).dp).clearAndSetSemantics { },
                    style = OType.small.copy(color = O.w(0x4DE2DEFF), fontSize = 9.sp, fontWeight = FontWeight.SemiBold, fontFamily = sora))
            }
        }

        // The time is read once per composition and the clock isn't observed, so it changes only
        // when the dialog recomposes. uppercase() is locale-invariant.
        Text("Aptitude du jour · ${F.time(System.currentTimeMillis())}".uppercase(), Modifier.fillMaxWidth().padding(top = 10.dp),
            style = OType.tileLabel.copy(color = O.text2, letterSpacing = 1.2.sp, textAlign = TextAlign.Center))
        Text("Ton corps n'est pas prêt aujourd'hui", Modifier.fillMaxWidth().padding(top = 4.dp).semantics { heading() },
            style = OType.sheetTitle.copy(letterSpacing = (-0.2).sp, textAlign = TextAlign.Center))
        if (note != null) Text(note, Modifier.fillMaxWidth().padding(top = 6.dp),
            style = OType.small.copy(color = O.text2, textAlign = TextAlign.Center, lineHeight = 17.sp))

        // Aptitude du jour tiles, two per row.
        val tiles = tiles(state, date)
        if (tiles.isNotEmpty()) Column(Modifier.padding(top = 14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // chunked(2) leaves a single-tile last row when the count is odd. For example, 5 tiles
            // give rows of 2, 2 and 1.
            tiles.chunked(2).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    row.forEach { it.let { tile -> AptitudeTile(tile, Modifier.weight(1f)) } }
                    // The empty weighted slot keeps a lone tile at half width, matching the tiles
                    // above it instead of stretching across the row.
                    if (row.size == 1) Spacer(Modifier.weight(1f))
                }
            }
        }

        // Recommendation + risks.
        Text(buildAnnotatedString {
            append("Je te conseille de ")
            withStyle(SpanStyle(color = O.w(Color.White), fontWeight = FontWeight.SemiBold)) { append("passer en pause aujourd'hui") }
            append(" pour éviter :")
        }, Modifier.padding(top = 14.dp), style = OType.body.copy(color = O.w(0xFFE6E5EC), lineHeight = 21.sp))
        Column(Modifier.padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Strength days list three risks and other days list two. The heavy-lift names are
            // appended only when the list is non-empty, e.g. ["A", "B"] gives " (A, B)".
            if (strength) {
                Risk(Lucide.circleAlert, O.warn, "une séance de mauvaise qualité")
                Risk(Lucide.trendingDown, O.warn, "une récupération qui s'enfonce")
                Risk(Lucide.triangleAlert, O.alert,
                    "un risque de blessure sur les charges lourdes" +
                        (if (heavy.isNotEmpty()) " (${heavy.joinToString(", ")})" else ""))
            } else {
                Risk(Lucide.circleAlert, O.warn, "une séance intense mal encaissée")
                Risk(Lucide.trendingDown, O.warn, "une récupération qui s'enfonce")
            }
        }

        // Concerned (postponed) sessions.
        if (readiness.postpone.isNotEmpty()) {
            Text("Séances concernées".uppercase(), Modifier.padding(top = 14.dp),
                style = OType.tileLabel.copy(color = O.text3, letterSpacing = 1.2.sp))
            Column(Modifier.padding(top = 6.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                readiness.postpone.chunked(2).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // Same two-per-row layout as the tiles, with a spacer keeping an odd last
                        // chip at half width.
                        row.forEach { s -> SessionChip(s, Modifier.weight(1f)) }
                        if (row.size == 1) Spacer(Modifier.weight(1f))
                    }
                }
            }
        }

        // Buttons.
        Row(Modifier.fillMaxWidth().padding(top = 18.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            OrbeGhostButton("Rester actif", onStay, Modifier.weight(1f), height = 50.dp)
            // Weights 1 and 1.25 give the pause button about 56% of the row width after the 10 dp
            // gap.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center,
                modifier = Modifier.weight(1.25f).height(50.dp)
                    .shadow(12.dp, RoundedCornerShape(50), ambientColor = O.accent(0xFF8A98FF), spotColor = O.accent(0xFF8A98FF))
                    .clip(RoundedCornerShape(50))
                    .background(Brush.horizontalGradient(listOf(O.accent(0xFF8A98FF), O.accent(0xFFC9BEFF))))
                    .coachClickable(onClick = onPause)
                    .semantics(true) {
                        role = Role.Button
                    }) {
                Icon(Lucide.pause, null, Modifier.size(15.dp), tint = O.onAccent(0xFF12132A))
                Spacer(Modifier.width(7.dp))
                Text("Passer en pause", maxLines = 1, style = OType.bodyStrong.copy(color = O.onAccent(0xFF12132A), fontWeight = FontWeight.Bold))
            }
        }
        Row(Modifier.fillMaxWidth().padding(top = 10.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
            Icon(Lucide.info, null, Modifier.padding(top = 2.dp).size(13.dp), tint = O.text3)
            Spacer(Modifier.width(6.dp))
            Text("La pause gèle tes objectifs d'effort jusqu'à demain ; une marche reste possible.",
                style = OType.small.copy(color = O.text3, textAlign = TextAlign.Center, lineHeight = 17.sp))
        }
    }
}
