package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.ui.components.coachClickable
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.theme.Inter
import com.braretix.coachsante.ui.theme.Sora

/**
 * Main action button, fixed at 50dp tall; its width comes only from the caller's modifier. Shadow,
 * clip, background and click handling are chained onto that modifier in that order.
 */
@Composable
private fun Primary(label: String, icon: ImageVector, onClick: () -> Unit,
                    modifier: Modifier) {
    // RoundedCornerShape(50) is a percentage, so at the 50dp height every corner gets a 25dp
    // radius and the button becomes a pill.
    val shape = RoundedCornerShape(50)
    // Ombre portée colorée accent. Le clip reste APRÈS le shadow
    // (le shadow dessine l'ombre hors-forme, le clip découpe le fond).
    Row(modifier.height(50.dp)
            .shadow(elevation = 12.dp, shape = shape,
                ambientColor = O.accent(Color(0xFF8A98FF)), spotColor = O.accent(Color(0xFF8A98FF)))
            .clip(shape)
            .background(Brush.horizontalGradient(listOf(O.accent(Color(0xFF8A98FF)), O.accent(Color(0xFFC9BEFF)))))
            .coachClickable(onClick = onClick)
            .semantics(mergeDescendants = true) { role = Role.Button },
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
        // A null description keeps the icon decorative; the merged Row semantics announce the
        // label as the button text.
        Icon(icon, null, Modifier.size(15.dp), tint = O.onAccent(Color(0xFF12132A)))
        Spacer(Modifier.width(7.dp))
        // Libellé sur onAccent, en gras (bodyStrong).
        Text(label, maxLines = 1,
            style = OType.bodyStrong.copy(color = O.onAccent(Color(0xFF12132A)), fontWeight = FontWeight.Bold))
    }
}

/**
 * UNE tuile d'aptitude : 16dp arrondis, fond et bordure blancs translucides adaptés au thème
 * (O.w(Color(0x0DFFFFFF)) et O.w(Color(0x14FFFFFF))), padding 12/7, hauteur fixe 62dp.
 * Étiquette 10.5sp uppercase + couleur, valeur Sora 17sp SemiBold + suffixe optionnel Inter 12sp
 * TEXT3, sous-texte MICRO. Chaque texte tient sur une seule ligne.
 *
 * a11y : `mergeDescendants` pour que TalkBack lise étiquette + valeur en une seule phrase.
 */
@Composable
private fun AptitudeTile(t: AptTile, modifier: Modifier) {
    // The same shape feeds both clip and border, so the outline follows the clipped corners.
    val shape = RoundedCornerShape(16.dp)
    // Blanc translucide adapté au thème par O.w.
    Column(modifier.height(62.dp).clip(shape)
            .background(O.w(Color(0x0DFFFFFF)))
            .border(1.dp, O.w(Color(0x14FFFFFF)), shape)
            .padding(horizontal = 12.dp, vertical = 7.dp)
            .semantics(mergeDescendants = true) { },
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Étiquette (LABEL 10.5sp uppercase) — tronquée.
        Text(t.label.uppercase(), style = OType.tileLabel.copy(color = t.labelColor, fontSize = 10.5.sp, lineHeight = 13.sp),
            maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Valeur (Sora 17 SemiBold) + suffixe optionnel (Inter 12 TEXT3).
        val valueText = buildAnnotatedString {
            // Colour, size, weight and family are set on the span itself, so the value does not
            // depend on the body style passed to Text.
            withStyle(SpanStyle(color = t.valueColor, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                fontFamily = Sora)) { append(t.value) }
            t.suffix?.let {
                // The leading space separates the suffix from the value; a null suffix appends
                // nothing and the value stands alone.
                withStyle(SpanStyle(color = O.text3, fontSize = 12.sp, fontFamily = Inter)) { append(" $it") }
            }
        }
        // A 22sp line height leaves room for the 17sp value span, which sets its own size over the
        // body style.
        Text(valueText, style = OType.body.copy(lineHeight = 22.sp), modifier = Modifier.padding(top = 2.dp),
            maxLines = 1)
        // Sous-texte (MICRO, couleur dédiée) — tronqué.
        Text(t.sub, style = OType.micro.copy(color = t.subColor),
            maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
