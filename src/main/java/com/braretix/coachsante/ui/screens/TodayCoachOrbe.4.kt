/*
 * Two small Compose pieces for the today screen: an aptitude tile and a one-line session chip. The
 * tile derives its background, border and value colours from one `when` over its flags, and draws
 * a thin progress bar only when a progress fraction is present. The chip shows an optional sport
 * icon, then a single title that is cut with an ellipsis inside a width-capped rounded row. Each
 * starts its chain from the caller's Modifier, so outer placement and sizing apply before the
 * chip's or tile's own styling.
 */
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

// Left out of the build: TodayCoachOrbe.kt keeps the AptitudeTile that reads AptTile.kt's fields
// and the SessionChip that reads PlannedToday (name, kind, sets). These versions read fields that
// neither class has (danger, progress, good, name; planned.sport, planned.title).

/** Tuile d'aptitude. */
@Composable
private fun AptitudeTile(t: AptTile, modifier: Modifier) {
    val colors = O
    // Branch order decides the palette. Danger wins first. A null progress then picks the neutral
    // palette before `good` is checked, so a tile with `good` set but no progress still looks
    // neutral. The last branch covers a non-good tile that has progress.
    val (bg, border, valueColor) = when {
        t.danger -> Triple(colors.danger(0x12), colors.danger(0x3D), colors.danger(0xFD8B8B))
        t.progress == null -> Triple(colors.adaptWhite(0x08), colors.adaptWhite(0x0F), colors.text2)
        t.good -> Triple(colors.accent(0x14), colors.accent(0x38), colors.accent(0xFFD48A))
        else -> Triple(colors.airQ(0x14), colors.airQ(0x38), colors.ampe(0xFFC08A))
    }
    // Clip comes before background so the fill follows the 12 dp rounded corners. The border
    // reuses the same shape, and padding comes last so the content sits inside the border.
    Column(modifier.clip(RoundedCornerShape(12.dp)).background(bg)
        .border(1.dp, border, RoundedCornerShape(12.dp)).padding(horizontal = 10.dp, vertical = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The label is a separate Text with its own small font size, placed before the name
            // with 5 dp of end padding.
            Text(t.label, Modifier.padding(end = 5.dp), fontSize = 11.sp)
            Text(t.name,
                style = OType.hint.copy(color = colors.text3, letterSpacing = 0.8.sp, fontWeight = FontWeight.SemiBold))
        }
        Text(t.value, Modifier.padding(top = 2.dp, bottom = 4.dp),
            style = OType.rowValue.copy(color = valueColor, fontWeight = FontWeight.Bold))
        // The track and fill are composed only when progress is non-null, which matches the
        // neutral branch above: a tile with no progress shows value text but no bar.
        t.progress?.let {
            Box(Modifier.fillMaxWidth().height(3.dp).clip(RoundedCornerShape(2.dp))
                .background(colors.adaptWhite(0.12f))) {
                // `fillMaxWidth(it)` takes the progress as the filled share of the track, so 0.25
                // fills a quarter of it. The fill colour repeats the danger-then-good priority
                // from the palette.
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
    // The 185 dp cap is applied before clipping and padding, so it bounds the whole chip including
    // its padding.
    Row(modifier.widthIn(max = 185.dp).clip(RoundedCornerShape(10.dp)).background(colors.accent(0x0D))
        .border(1.dp, colors.accent(0x33), RoundedCornerShape(10.dp)).padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically) {
        val ic = Lucide.sportIcon(p.planned.sport)
        // When no icon is found for the sport, both the icon and its 6 dp spacer are skipped, so
        // the title starts right at the padding.
        if (ic != null) {
            Icon(ic, null, Modifier.size(12.dp), tint = colors.accent(0xFFD56A))
            Spacer(Modifier.width(6.dp))
        }
        // One line with an ellipsis means a long title is cut at the width cap instead of wrapping
        // or growing the chip.
        Text(p.planned.title,
            style = OType.hint.copy(color = colors.accent(0xFFD56A), fontWeight = FontWeight.SemiBold),
            maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
