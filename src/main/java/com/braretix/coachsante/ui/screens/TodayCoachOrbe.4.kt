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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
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

import java.time.LocalDate

@Composable
fun OrbeLightDayDialog(
    one: Boolean,
    note: String?,
    state: HealthState,
    date: LocalDate,
    r: Readiness,
    onOk: () -> Unit,
    onAsk: () -> Unit,
) {
    // Carte du jour léger : compagnon somnolent, aptitude du jour, évaluation,
    // séances à garder / à reporter, boutons Compris + "Mes charges avec Halyn".
    val colors = O
    // The shadow comes before the clip so it is drawn outside the rounded shape. The clip comes
    // before the background and the glow so both stay inside the 28 dp corners.
    Column(
        Modifier.padding(horizontal = 20.dp, vertical = 24.dp)
            .widthIn(max = 420.dp).fillMaxWidth()
            .shadow(30.dp, RoundedCornerShape(28.dp), ambientColor = Color.Black, spotColor = Color.Black)
            .clip(RoundedCornerShape(28.dp))
            .background(colors.surface(0xF21C1E2A))
            .drawBehind {
                // Lueur ovale ambrée centrée en haut de la carte.
                val glowCenter = Offset(size.width * 0.5f, 5.dp.toPx())
                // The oval is 240×180 dp and centred horizontally. Its top sits at 5 − 90 = −85
                // dp, so most of it lies above the card and is clipped away. Only the lower rim
                // shows as a glow along the top edge.
                drawOval(Brush.radialGradient(
                    listOf(colors.accent(0x33FFB15C), colors.accent(0x0FFFB15C), Color.Transparent),
                    center = glowCenter,
                    radius = 120.dp.toPx()),
                    topLeft = Offset(glowCenter.x - 120.dp.toPx(), glowCenter.y - 90.dp.toPx()),
                    size = Size(240.dp.toPx(), 180.dp.toPx()))
            }
            .border(1.dp, colors.w(0x1FFFFFFF), RoundedCornerShape(28.dp))
            .verticalScroll(rememberScrollState())
            .padding(start = 20.dp, top = 20.dp, end = 20.dp, bottom = 18.dp)) {
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            OrbeBuddy(
                BuddyMood.DROWSY,
                56.dp,
                Modifier.semantics { contentDescription = "Halyn est un peu fatigué" })
        }
        // The clock is read on every recomposition, so the time shown is when the card was last
        // composed, not when it opened.
        Text(("Aptitude du jour · ${F.time(System.currentTimeMillis())}")
            .uppercase(),
            Modifier.fillMaxWidth().padding(top = 10.dp),
            style = OType.tileLabel.copy(color = colors.text2, letterSpacing = 1.2.sp,
                textAlign = TextAlign.Center))
        Text(if (one) "Une seule séance aujourd'hui" else "Séance légère aujourd'hui",
            Modifier.fillMaxWidth().padding(top = 4.dp).semantics { heading() },
            style = OType.sheetTitle.copy(letterSpacing = (-0.2).sp,
                textAlign = TextAlign.Center))
        // With a null note nothing is drawn, including its top padding.
        if (note != null) Text(note, Modifier.fillMaxWidth().padding(top = 6.dp),
            style = OType.small.copy(color = colors.text2, lineHeight = 17.sp,
                textAlign = TextAlign.Center))

        // Tuiles d'aptitude, deux par ligne.
        val apt = tiles(state, date)
        // An empty tile list drops the whole block, including its 14 dp top padding.
        if (apt.isNotEmpty()) Column(Modifier.padding(top = 14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start) {
            apt.chunked(2).forEach { row ->
                Row(verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    row.forEach { AptitudeTile(it, Modifier.weight(1f)) }
                    // A lone last item keeps half the row width because this spacer takes the
                    // other weighted half. With 3 tiles the rows are [2] and [1 + spacer], instead
                    // of the third tile stretching across the full width.
                    if (row.size == 1) Spacer(Modifier.weight(1f))
                }
            }
        }

        // Évaluation : la charge visée ("environ X %") est mise en avant.
        val annotated = buildAnnotatedString {
            append("Tu peux t'entraîner, mais ")
            withStyle(SpanStyle(color = colors.text, fontWeight = FontWeight.SemiBold)) {
                append("vise environ ${r.loadPct} % de tes charges habituelles")
            }
            append(if (one) " et garde une seule séance." else ".")
            // With no reasons the sentence ends after the load clause, with no "Pourquoi" part.
            if (r.reasons.isNotEmpty()) append(" Pourquoi : " + r.reasons.joinToString(", ") + ".")
        }
        Text(annotated, Modifier.padding(top = 14.dp),
            style = OType.body.copy(color = colors.textSoft, lineHeight = 21.sp))

        // Sections ("Séances du jour" / "À reporter") en grille de 2 colonnes ;
        // seules les séances exigeantes sont gardées.
        val keepV = r.keep.filter { it.demanding }
        if (keepV.isNotEmpty()) {
            Text((if (one) "À garder" else "Séances du jour").uppercase(),
                Modifier.padding(top = 14.dp),
                style = OType.tileLabel.copy(color = colors.text3, letterSpacing = 1.2.sp))
            Column(Modifier.padding(top = 6.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start) {
                keepV.chunked(2).forEach { row ->
                    Row(verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        row.forEach { SessionChip(it, Modifier.weight(1f)) }
                        if (row.size == 1) Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
        // Sessions to postpone are listed only in one-session mode. Otherwise r.postpone is
        // ignored even when it is non-empty.
        if (one && r.postpone.isNotEmpty()) {
            Text("À reporter".uppercase(), Modifier.padding(top = 12.dp),
                style = OType.tileLabel.copy(color = colors.text3, letterSpacing = 1.2.sp))
            Column(Modifier.padding(top = 6.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start) {
                r.postpone.chunked(2).forEach { row ->
                    Row(verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        row.forEach { SessionChip(it, Modifier.weight(1f)) }
                        if (row.size == 1) Spacer(Modifier.weight(1f))
                    }
                }
            }
        }

        // Boutons : Compris + "Mes charges avec Halyn".
        Row(Modifier.fillMaxWidth().padding(top = 18.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            OrbeGhostButton("Compris", onOk, Modifier.weight(1f), height = 50.dp)
            // With weights 1 and 1.4, this button gets 1.4 / 2.4 ≈ 58 % of the width left after
            // the 10 dp gap.
            Row(Modifier.weight(1.4f).height(50.dp)
                .shadow(12.dp, RoundedCornerShape(50), ambientColor = colors.accent(0xFFFFB15C), spotColor = colors.accent(0xFFFFB15C))
                .clip(RoundedCornerShape(50))
                .background(Brush.horizontalGradient(listOf(colors.accent(0xFFFFB15C), colors.accent(0xFFFFD58A))))
                .coachClickable(onClick = onAsk)
                .semantics(mergeDescendants = true) { role = Role.Button },
                horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                Icon(Lucide.dumbbell, null, Modifier.size(15.dp), tint = colors.onAccent(0xFF2A1A08))
                Spacer(Modifier.width(7.dp))
                Text("Mes charges avec Halyn",
                    maxLines = 1,
                    style = OType.bodyStrong.copy(color = colors.onAccent(0xFF2A1A08), fontWeight = FontWeight.Bold))
            }
        }
        // Note : l'avis peut être mis à jour à l'arrivée d'une nouvelle nuit.
        Row(Modifier.fillMaxWidth().padding(top = 10.dp),
            horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
            Icon(Lucide.info, null, Modifier.padding(top = 2.dp).size(13.dp), tint = colors.text3)
            Spacer(Modifier.width(6.dp))
            Text("Si une nouvelle nuit arrive (montre en retard), je mets cet avis à jour.",
                style = OType.small.copy(color = colors.text3, lineHeight = 17.sp,
                    textAlign = TextAlign.Center))
        }
    }
}

/** Tuile d'aptitude. */
@Composable
private fun AptitudeTile(t: AptTile, modifier: Modifier) {
    val colors = O
    // Branch order matters. Danger wins over everything. A tile without progress stays neutral
    // even when it is good, so the good and warning colours apply only to tiles with a bar.
    val (bg, border, valueColor) = when {
        t.danger -> Triple(colors.danger(0x12), colors.danger(0x3D), colors.danger(0xFD8B8B))
        t.progress == null -> Triple(colors.adaptWhite(0x08), colors.adaptWhite(0x0F), colors.text2)
        t.good -> Triple(colors.accent(0x14), colors.accent(0x38), colors.accent(0xFFD48A))
        else -> Triple(colors.airQ(0x14), colors.airQ(0x38), colors.ampe(0xFFC08A))
    }
    Column(modifier.clip(RoundedCornerShape(12.dp)).background(bg)
        .border(1.dp, border, RoundedCornerShape(12.dp)).padding(horizontal = 10.dp, vertical = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(t.label, Modifier.padding(end = 5.dp), fontSize = 11.sp)
            Text(t.name,
                style = OType.hint.copy(color = colors.text3, letterSpacing = 0.8.sp, fontWeight = FontWeight.SemiBold))
        }
        Text(t.value, Modifier.padding(top = 2.dp, bottom = 4.dp),
            style = OType.rowValue.copy(color = valueColor, fontWeight = FontWeight.Bold))
        // progress is used as the filled fraction of the track, so 0.6 fills 60 %. A null progress
        // shows no bar at all.
        t.progress?.let {
            Box(Modifier.fillMaxWidth().height(3.dp).clip(RoundedCornerShape(2.dp))
                .background(colors.adaptWhite(0.12f))) {
                Box(Modifier.fillMaxWidth(it).height(3.dp).clip(RoundedCornerShape(2.dp))
                    .background(if (t.danger) colors.danger(0xFD8B8B) else if (t.good) colors.accent(0xFFD56A) else colors.ampe(0xFFC08A)))
            }
        }
    }
}

/** Chip de séance : tout sur une ligne, max-width 185, ellipsis seul. */
@Composable
private fun SessionChip(p: PlannedToday, modifier: Modifier) {
    val colors = O
    // The max width is applied after the weighted modifier from the caller, so a chip can end up
    // narrower than its grid cell and stay left-aligned in it.
    Row(modifier.widthIn(max = 185.dp).clip(RoundedCornerShape(10.dp)).background(colors.accent(0x0D))
        .border(1.dp, colors.accent(0x33), RoundedCornerShape(10.dp)).padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically) {
        val ic = Lucide.sportIcon(p.planned.sport)
        // When no icon matches the sport, both the icon and its spacer are skipped, so the title
        // starts right at the chip padding.
        if (ic != null) {
            Icon(ic, null, Modifier.size(12.dp), tint = colors.accent(0xFFD56A))
            Spacer(Modifier.width(6.dp))
        }
        // The title is limited to one line with an ellipsis, so long titles never make the chip
        // taller than its neighbours.
        Text(p.planned.title,
            style = OType.hint.copy(color = colors.accent(0xFFD56A), fontWeight = FontWeight.SemiBold),
            maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
