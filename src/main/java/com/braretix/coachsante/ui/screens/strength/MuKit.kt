package com.braretix.coachsante.ui.screens.strength

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OrbePlate
import com.braretix.coachsante.ui.orbe.ThinkingLine
import com.braretix.coachsante.ui.theme.Inter
import com.braretix.coachsante.ui.theme.Sora

/** Style de titre des écrans musculation (Sora). */
internal fun muSora(size: Int, weight: FontWeight = FontWeight.SemiBold, color: Color = O.text) =
    TextStyle(fontFamily = Sora, fontSize = size.sp, fontWeight = weight, color = color)

/** Style de texte courant des écrans musculation (Inter). */
internal fun muInter(size: Float, weight: FontWeight = FontWeight.Normal, color: Color = O.text) =
    TextStyle(fontFamily = Inter, fontSize = size.sp, fontWeight = weight, color = color)

/** Surtitre en capitales espacées. */
@Composable
internal fun MuKicker(text: String, color: Color, size: Float = 11f, spacing: Float = 1f) =
    Text(text.uppercase(), style = muInter(size, FontWeight.SemiBold, color).copy(letterSpacing = spacing.sp))

/** Plaque des écrans musculation. */
@Composable
internal fun MuPlate(modifier: Modifier = Modifier, padding: Dp = 16.dp, content: @Composable ColumnScope.() -> Unit) =
    OrbePlate(modifier, padding = padding, content = content)

/** Titre de section. */
@Composable
internal fun MuSection(title: String, modifier: Modifier = Modifier) =
    Text(title, modifier, style = muSora(17))

/** Bandeau « lecture en cours » pendant qu'Halyn lit un texte ou une photo. */
@Composable
internal fun ReadingBanner() = MuPlate(padding = 14.dp) {
    Text("Halyn lit ta séance…", style = muInter(14f, color = O.text2))
    ThinkingLine()
}
