package com.braretix.coachsante.ui.components

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.screens.ShimmerText

// Pill-shaped button that shows the buddy's mood and a preview, thinking or prompt text.
@Composable
fun OrbeAskPill(
    mood: BuddyMood, onClick: () -> Unit, modifier: Modifier = Modifier,
    height: Dp = 58.dp,
    text: String = "Demandez à Halyn",
    thinking: Boolean = false,
    preview: String? = null,
    buddy: Dp = 34.dp,
    /** Taille du texte de l'invite. */
    textSize: Int = 17
) {
    // A 50 percent corner fully rounds the ends, so the default 58dp height gives a 29dp radius.
    val pill = RoundedCornerShape(50)
    val desc = preview ?: text
    // Keyed on preview and text because desc derives only from them. The merged node makes the
    // whole pill one button, announced with the preview or, failing that, the prompt, never the
    // thinking label.
    val semanticsModifier = remember(preview, text) {
        Modifier.semantics(mergeDescendants = true) {
            contentDescription = desc
            role = Role.Button
        }
    }
    // clip = false lets the shadow spread outside the pill rather than being cut to its shape.
    Row(
        modifier
            .height(height)
            .shadow(10.dp, pill, clip = false, ambientColor = Color.Black, spotColor = Color.Black)
            .orbeGlass(pill, O.surface(0xD9282A38), O.w(0x24FFFFFF))
            .radialGlow(cx = 0.18f, cy = 0.7f, inner = O.accent(0x47FF8A3D), outer = Color.Transparent, stop = 0.55f)
            .coachClickable(onClick = onClick)
            .padding(horizontal = 12.dp)
            .then(semanticsModifier),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Animates between moods only when mood changes.
        Crossfade(mood, label = "humeur") { m -> OrbeBuddy(m, size = buddy) }
        Spacer(Modifier.width(12.dp))
        // L'extrait en cours ; à défaut, l'invite.
        when {
            // Any non-null preview wins, even while thinking is true.
            preview != null -> Text(
                preview, style = OType.caption.copy(color = O.text),
                maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
            // Texte scintillant pendant la réflexion.
            thinking -> ShimmerText(
                "Halyn réfléchit…", OType.body.copy(fontSize = textSize.sp),
            )
            else -> Text(
                text, style = OType.body.copy(color = O.muted, fontSize = textSize.sp),
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
