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

// Left out of the build: AptTile is the shared internal class of AptTile.kt (label, labelColor,
// value, valueColor, suffix, sub, subColor), which the kept AptitudeTile reads; this private
// AptTile (with its AptKind) is another class of the same name. SessionChip: TodayCoachOrbe.kt keeps
// the version that reads PlannedToday (name, kind, sets); this one reads planned.type.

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
