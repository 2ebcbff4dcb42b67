package com.braretix.coachsante.ui.screens.biology

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.bio.BloodMarker
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.orbe.OrbeButton
import com.braretix.coachsante.ui.theme.Lucide
import com.braretix.coachsante.ui.theme.sora
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * The pattern gives French month names and a day without a leading zero.
 */
private val dayFmt = DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.FRENCH)




@Composable
private fun BloodNeedPlate(ui: BioUi, fresh: Int, total: Int, onAdd: () -> Unit) {
    val shape = RoundedCornerShape(30.dp)
    val freshCount = BloodMarker.entries.count { ui.bloodFresh(it) }
    val missing = BloodMarker.entries.filterNot { ui.bloodFresh(it) }
    // Missing markers are split by whether an older reading exists, so stale markers and
    // never-measured ones get separate labels.
    val missingOld = missing.filter { ui.latestBlood[it] != null }
    val missingNever = missing.filter { ui.latestBlood[it] == null }
    val allFresh = missing.isEmpty()
    val sub = when {
        // An empty history is checked first. In that case every marker is missing, and the chip
        // row shows one summary chip instead of one chip per marker.
        ui.latestBlood.isEmpty() -> "Aucun bilan enregistré : il pèse beaucoup dans la confiance"
        // If no test is recorded, this falls back to a fixed sentence so the subtitle is never
        // null.
        allFresh -> ui.tests.maxByOrNull { it.date }
            ?.let { "Dernier bilan du ${dayFmt.format(it.localDate)}" } ?: "Les 9 marqueurs sont à jour"
        else -> buildList {
            if (missingOld.isNotEmpty()) {
                // A shared date is shown only when every stale marker has the same one. Otherwise
                // they are grouped under a generic label. The singular or plural verb follows the
                // count.
                val dates = missingOld.mapNotNull { ui.latestBlood[it]?.first }.distinct()
                add(if (dates.size == 1) "${missingOld.size} marqueur${if (missingOld.size > 1) "s" else ""} ${if (missingOld.size > 1) "datent" else "date"} du ${dayFmt.format(dates[0])}"
                else "${missingOld.size} marqueurs de plus d'un an")
            }
            if (missingNever.isNotEmpty()) add("${missingNever.size} jamais mesuré${if (missingNever.size > 1) "s" else ""}")
        }.joinToString(" · ")
    }
    Column(
        modifier = Modifier
            .fullBleed(4.dp)
            .fillMaxWidth()
            .clip(shape)
            .drawBehind {
                drawRect(
                    Brush.linearGradient(
                        0f to BioO.pink.copy(alpha = 0.22f),
                        0.45f to O.surface(0xD92C1E3A),
                        1f to O.surface(0xF214121E),
                        start = Offset.Zero,
                        end = Offset(size.width * 0.36f, size.height),
                    )
                )
                // The glow is placed a fixed 60dp from the right edge and 40dp from the top, so it
                // stays near the corner at any width.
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
            // This uses the same empty check as the subtitle, so the header text and the chips
            // always agree.
            if (ui.latestBlood.isEmpty()) {
                DashedChip("9 marqueurs à saisir", O.warn, BioO.oldTick)
            } else {
                missing.forEach { m -> DashedChip(m.short, O.warn, BioO.oldTick) }
            }
            // The fresh-count chip appears only when at least one marker is fresh, so a "0 à jour"
            // chip is never shown.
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
            // When every marker is fresh, freshCount equals the marker count and potential would
            // equal fresh, so the line is hidden.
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
