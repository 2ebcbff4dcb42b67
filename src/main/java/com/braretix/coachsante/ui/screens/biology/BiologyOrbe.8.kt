package com.braretix.coachsante.ui.screens.biology

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.scoring.BioCategory
import com.braretix.coachsante.ui.components.coachClickable
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.theme.Lucide
import com.braretix.coachsante.ui.theme.sora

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
    // Keyed on c, so the open state survives recreation and resets when the row is reused for
    // another category; rows start closed.
    var open by rememberSaveable(c) { mutableStateOf(false) }
    // getValue throws if catRing has no entry for c, so every BioCategory shown here needs a ring
    // and icon color pair.
    val (ring, icon) = catRing.getValue(c)
    // Animates the height change when the content below the header appears or disappears.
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
            MiniOrbe(
                ratio = ringFraction(delta),
                ringColor = ring,
                systemIcon = BiologyData.categoryIcon(c),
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
                // A null delta shows a dash instead of a signed value.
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
            // The description names the action a tap performs next.
            Icon(
                imageVector = if (open) Lucide.chevronDown else Lucide.chevronRight,
                contentDescription = if (open) "Replier" else "D\u00e9plier",
                tint = O.text3,
                modifier = Modifier.size(16.dp),
            )
        }
        // Content is composed only while open, so any state inside it is dropped on collapse.
        if (open) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, end = 16.dp, bottom = 14.dp),
            ) { content() }
        }
    }
}
