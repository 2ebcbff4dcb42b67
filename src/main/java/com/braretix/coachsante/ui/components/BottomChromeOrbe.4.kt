package com.braretix.coachsante.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ripple
import androidx.compose.animation.Crossfade
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.screens.tourTarget

@Composable
private fun OrbeTabBar(
    items: List<TabSpec>,
    left: List<TabSpec>,
    right: List<TabSpec>,
    active: String,
    cfg: OrbeConfig,
    onTab: (String) -> Unit,
    onCompanion: () -> Unit,
    onLongCompanion: (() -> Unit)?,
    orbAlways: Boolean,
    orbMood: BuddyMood,
    activeDot: Boolean,
) {
    // 60.dp when orbAlways or the style is "orb", otherwise 58.dp.
    val orbSize = if (orbAlways || cfg.companionStyle == "orb") 60.dp else 58.dp
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A tile counts as active only when its route equals active exactly.
        left.forEach { t ->
            Box(Modifier.weight(1f)) { TabTile(t, active == t.route, cfg, { onTab(t.route) }, activeDot) }
        }
        // The companion takes one weighted slot like a tab, so it sits centred only when left and
        // right hold equally many tabs.
        Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
            OrbeCompanionButton(
                mood = companionMoodFor(cfg),
                onClick = onCompanion,
                onLongClick = onLongCompanion,
                size = orbSize,
            )
        }
        right.forEach { t ->
            Box(Modifier.weight(1f)) { TabTile(t, active == t.route, cfg, { onTab(t.route) }, activeDot) }
        }
    }
}

/**
 * Bouton compagnon : blob [OrbeBuddy] qui change d'humeur en fondu.
 */
@Composable
fun OrbeCompanionButton(
    mood: BuddyMood,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)?,
    size: Dp = 64.dp,
) {
    val haptic = LocalHapticFeedback.current
    // Order matters: shadow comes before clip so it is drawn outside the circle, while background,
    // glow, border and the ripple come after clip and stay inside it.
    Box(
        Modifier
            .tourTarget("coach")
            .size(size)
            .shadow(18.dp, CircleShape, ambientColor = Color.Black, spotColor = Color.Black)
            .clip(CircleShape)
            .background(O.surface(0xD91C1E2A))
            .radialGlow(0.50f, 0.70f, O.accent(0x59FF8A3D), O.surface(0xD91C1E2A), 0.70f)
            .border(1.dp, O.w(0x24FFFFFF), CircleShape)
            .combinedClickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = ripple(),
                onClickLabel = "Demander à Halyn",
                onLongClickLabel = if (onLongClick != null) "Actions rapides" else null,
                onLongClick = onLongClick?.let { long -> { haptic.performHapticFeedback(HapticFeedbackType.LongPress); long() } },
            ) {
                // A tap gets the light TextHandleMove haptic, while a long press gets LongPress;
                // with a null onLongClick there is no long press and no long-click label.
                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                onClick()
            }
            .semantics(mergeDescendants = false) {
                contentDescription = "Demander à Halyn"
                role = Role.Button
            },
        contentAlignment = Alignment.Center
    ) {
        // The buddy is drawn at 0.5625 of the button, so 64.dp gives 36.dp and 60.dp gives
        // 33.75.dp; Crossfade fades only when mood changes.
        Crossfade(targetState = mood, label = "humeur") { m -> OrbeBuddy(m, size * 0.5625f) }
    }
}
