/*
 * Draws a 28 dp circular info icon that opens and closes a floating text card. One remembered
 * boolean drives both: tapping the icon flips it, and the popup's dismiss request or a tap on the
 * card sets it false. The card sits in a Popup anchored top-center, offset 80 px down, so it never
 * pushes the surrounding layout.
 */
package com.braretix.coachsante.ui.orbe

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

import com.braretix.coachsante.ui.components.coachClickable
import com.braretix.coachsante.ui.theme.Design
import com.braretix.coachsante.ui.theme.Lucide

/**
 * Point « i » à tap. Tap → ouvre/ferme une petite carte (texte pédagogique) ; tap à côté
 * pour fermer.
 */
@Composable
fun InfoDot(text: String, modifier: Modifier = Modifier, description: String = "Plus d'informations") {
    // Remembered state survives recomposition, but it starts closed again whenever the dot
    // re-enters composition.
    var open by remember { mutableStateOf(false) }
    Box(
        modifier = modifier
            .size(28.dp)
            .clip(CircleShape)
            .coachClickable { open = !open }
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        // The icon has no description of its own because the Box's semantics already carries the
        // label.
        Icon(Lucide.info, null, Modifier.size(16.dp), tint = OrbeColors.text3)
        // A focusable popup takes focus, so outside taps and back presses reach onDismissRequest.
        if (open) {
            // Rendu hors-flux dans un Popup, sur fond plein (blanc en thème clair) pour
            // rester lisible ; un tap sur la carte la referme aussi.
            Popup(alignment = Alignment.TopCenter, offset = IntOffset(0, 80),
                onDismissRequest = { open = false },
                properties = PopupProperties(focusable = true)) {
                // One shape is shared by shadow, clip and border so all three outlines match.
                val shape = RoundedCornerShape(16.dp)
                // The outer 24 dp padding lies outside the background and keeps the card off the
                // screen edges. The 300 dp cap applies to the coloured card, and the last 14/12 dp
                // padding sits inside it.
                Box(Modifier.padding(horizontal = 24.dp).widthIn(max = 300.dp)
                    .shadow(16.dp, shape).clip(shape)
                    .background(if (Design.light) Color.White else OrbeColors.surface(0xFA1C1E2A))
                    .border(1.dp, OrbeColors.border, shape)
                    .coachClickable { open = false }
                    .padding(horizontal = 14.dp, vertical = 12.dp)) {
                    Text(text, style = OType.caption.copy(color = OrbeColors.text))
                }
            }
        }
    }
}
