package com.braretix.coachsante.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setRole
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import kotlin.collections.listOf

@Composable
private fun QuickItem(
    action: QuickAction,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // Clickable comes before padding, so the touch target includes the 4dp side padding. Merged
    // semantics make the label the button's spoken name, since the icon has no description.
    Column(
        modifier = modifier
            .coachClickable(onClick = onClick)
            .semantics(mergeDescendants = true) { role = Role.Button }
            // Horizontal padding between adjacent items.
            .padding(horizontal = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The companion flag wins over the label, so quickLook is never consulted for it.
        if (action.companion) {
            // The companion shows the buddy directly over a radial glow
            // instead of a filled badge.
            Box(
                modifier = Modifier
                    .size(64.dp)
                    .drawBehind {
                        // On a 64dp box the glow centers at (32, 38.4) with radius 35.2, so it
                        // sits low, under the buddy's body rather than its head.
                        val glow = Brush.radialGradient(
                            colors = listOf(O.accent(0x59FF8A3D), Color.Transparent),
                            center = Offset(size.width / 2f, size.height * 0.6f),
                            radius = size.width * 0.55f,
                        )
                        // The oval spans 9.6 to 67.2 on the 64dp box, spilling 3.2dp below it.
                        // drawBehind does not clip, so that part shows over the label's top
                        // padding.
                        drawOval(
                            brush = glow,
                            topLeft = Offset(0f, size.height * 0.15f),
                            size = Size(size.width, size.height * 0.9f),
                        )
                    },
                contentAlignment = Alignment.Center,
            ) {
                // 62dp inside the 64dp box leaves a 1dp margin on each side for the glow to show.
                OrbeBuddy(mood = BuddyMood.NEUTRAL, size = 62.dp)
            }
        } else {
            val look = quickLook(action.label)
            // The hero action gets an accent halo; the others have none.
            Box(
                modifier = Modifier
                    .size(64.dp)
                    .then(
                        if (look.hero) {
                            // Shadow comes before clip so the halo is drawn outside the circle.
                            // Clipping first would cut it off.
                            Modifier.shadow(
                                elevation = 14.dp,
                                shape = CircleShape,
                                ambientColor = O.accent(0xFFFF8A3D),
                                spotColor = O.accent(0xFFFF8A3D),
                            )
                        } else {
                            Modifier
                        }
                    )
                    .clip(CircleShape)
                    .background(look.fill)
                    .then(
                        // Optional 1dp outline when the look defines a border color.
                        look.border?.let { Modifier.border(1.dp, it, CircleShape) }
                            ?: Modifier
                    ),
                contentAlignment = Alignment.Center,
            ) {
                if (look.hero) {
                    // The hero action shows a play triangle instead of its icon.
                    PlayGlyph(color = look.icon, modifier = Modifier.size(26.dp))
                } else {
                    // With no icon the disc is drawn empty and only the label identifies the
                    // action.
                    action.icon?.let { icon ->
                        Icon(
                            imageVector = icon,
                            contentDescription = null,
                            modifier = Modifier.size(26.dp),
                            tint = look.icon,
                        )
                    }
                }
            }
        }
        // Shown under both the companion and the disc variants.
        Text(
            text = action.label,
            modifier = Modifier.padding(top = 8.dp),
            style = OType.small.copy(
                color = O.text,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                // Labels may wrap to two centered lines.
                lineHeight = 17.sp,
            ),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Visual treatment for a quick-action tile. */
private data class QuickLook(
    val fill: Brush,
    val icon: Color,
    val border: Color? = null,
    val hero: Boolean = false,
)

/**
 * Matching is on the exact display label, so renaming or translating a label silently moves it to
 * the else look. Only "Voix" sets hero, and "Récit" and "Accueil" share the same look.
 */
private fun quickLook(label: String): QuickLook = when (label) {
    "Voix" -> QuickLook(
        fill = Brush.linearGradient(listOf(O.accent(0xFF0F2538), O.accent(0xFF102033))),
        icon = O.ice,
        hero = true,
    )
    "Récit" -> QuickLook(
        fill = Brush.linearGradient(listOf(O.primary(), O.primary2())),
        icon = O.marine,
        border = O.payoff,
    )
    "Fiche" -> QuickLook(
        fill = Brush.linearGradient(listOf(O.marine, O.white)),
        icon = O.payoff,
        border = O.primary(),
    )
    "Confiance" -> QuickLook(
        fill = Brush.linearGradient(listOf(O.ice, O.white)),
        icon = O.accent(0xFF0D9E84),
        border = O.accent(0xFF0D9E84),
    )
    "Inspiration" -> QuickLook(
        fill = Brush.linearGradient(listOf(O.paper, O.ice)),
        icon = O.text,
        border = O.marine,
    )
    "Réglages" -> QuickLook(
        fill = Brush.linearGradient(listOf(O.e2, O.white)),
        icon = O.text,
    )
    "Accueil" -> QuickLook(
        fill = Brush.linearGradient(listOf(O.primary(), O.primary2())),
        icon = O.marine,
        border = O.payoff,
    )
    else -> QuickLook(
        fill = Brush.linearGradient(listOf(O.marine, O.white)),
        icon = O.payoff,
        border = O.primary(),
    )
}

/** Play glyph (right-pointing triangle). */
@Composable
private fun PlayGlyph(color: Color, modifier: Modifier) {
    // Nudged right of the optical center so it reads as centered in the disc.
    Canvas(modifier) {
        val w = size.width
        val h = size.height
        val path = androidx.compose.ui.graphics.Path().apply {
            // On a 26dp glyph the vertices fall at x 9.88 and 21.32 dp. The centroid is at 0.527
            // of the width, slightly right of center.
            moveTo(w * 0.38f, h * 0.22f)
            lineTo(w * 0.38f, h * 0.78f)
            lineTo(w * 0.82f, h * 0.50f)
            close()
        }
        drawPath(path, color)
    }
}
