package com.braretix.coachsante.ui.screens.strength

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.ui.components.coachClickable
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.theme.Lucide

// Banner showing the pending strength-overload proposals; tapping it opens them.
@Composable
fun OverloadBannerOrbe(
    container: AppContainer,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val space = container.space
    // Keyed on space so the flow is only rebuilt when the space changes, not on every
    // recomposition. Until the first emission the list is empty, so the banner stays hidden.
    val pending by remember(space) { container.space.strength.overload.observePending() }
        .collectAsStateWithLifecycle(initialValue = emptyList())
    // Nothing to show when no proposal is pending.
    if (pending.isEmpty()) return
    val shape = RoundedCornerShape(22.dp)
    // Modifier order matters. Clip comes first so both backgrounds get the rounded corners, and
    // the gradient is drawn over the plate. Clickable sits before padding so the padded area is
    // also tappable.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(O.plate)
            .background(
                cssGradient(
                    135f,
                    0f to O.accent(0x295BD68A),
                    1f to O.accent(0x0D5BD68A),
                ),
            )
            .border(1.dp, O.accent(0x4D5BD68A), shape)
            .coachClickable(onClick = onOpen)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(38.dp)
                .clip(CircleShape)
                .background(O.accent(0x2E5BD68A)),
            contentAlignment = Alignment.Center,
        ) {
            // With a null content description, accessibility services treat the icon as
            // decorative.
            Icon(Lucide.trendingUp, null, Modifier.size(19.dp), tint = O.normal)
        }
        Column(Modifier.weight(1f)) {
            Text("Surcharge progressive", style = OType.bodyStrong)
            // Plural endings follow the count. 1 gives "1 nouvelle charge" and 3 gives "3
            // nouvelles charges". Zero never reaches here because of the early return.
            Text(
                "Halyn propose ${pending.size} nouvelle${if (pending.size > 1) "s" else ""} " +
                    "charge${if (pending.size > 1) "s" else ""} : à valider",
                style = OType.small,
            )
        }
        Icon(Lucide.chevronRight, null, Modifier.size(18.dp), tint = O.text3)
    }
}

@Composable
private fun ActivityCard(
    label: String,
    kind: String,
    summary: String,
    active: Boolean,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(18.dp)
    val accent = O::accent
    // The active card gets a more opaque border and a stronger gradient start, so it stands out
    // from the others.
    val border = if (active) accent(0x66FFFFFF) else accent(0x1FFFFFFF)
    val ink2 = Color(0xFFE7ECF7)
    Column(
        modifier = Modifier
            .width(200.dp)
            .clip(shape)
            .background(O.plate)
            .background(
                cssGradient(
                    135f,
                    0f to accent(if (active) 0x22FFFFFF else 0x0DFFFFFF),
                    0.5f to accent(0x0500E5FF),
                    1f to accent(0x14AB00FF),
                ),
            )
            .border(1.dp, border, shape)
            .coachClickable(onClick = onClick)
            .padding(13.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(30.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(accent(0x1FFFFFFF)),
                contentAlignment = Alignment.Center,
            ) {
                // Any kind other than "endurance" falls back to the dumbbell icon.
                val icon = if (kind == "endurance") Lucide.timer else Lucide.dumbbell
                Icon(icon, null, Modifier.size(15.dp), tint = accent(0xF2E7ECF7))
            }
            Text(label, style = OType.label.copy(color = ink2))
        }
        // A blank summary, whether empty or only whitespace, shows the placeholder prompt instead.
        if (summary.isBlank()) {
            Text("Vide · ajoute un exercice", style = OType.mono, color = O.text3)
        } else {
            // Long summaries are cut at two lines to keep the fixed-width cards even.
            Text(summary, style = OType.mono, color = O.text3, maxLines = 2)
        }
    }
}
