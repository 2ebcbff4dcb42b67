/*
 * Helpers shared by the activity screens: a mapping from state colours to the Orbe palette, a
 * round navigation arrow, a page for picking a session's sport, and a radial glow modifier. Each
 * helper stands on its own. Only SportPickerSheet reports a choice back, through its onPick
 * callback.
 */
package com.braretix.coachsante.ui.screens.activity

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.sport.SportCatalog
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OrbePage
import com.braretix.coachsante.ui.orbe.OrbeRow
import com.braretix.coachsante.ui.theme.CoachColors
import com.braretix.coachsante.ui.theme.Lucide
import com.braretix.coachsante.ui.components.coachClickable

/** Teinte Orbe d'une couleur d'état (normal, fatigue, alerte) ; les autres passent par l'accent. */
fun orbeTone(c: Color): Color = when (c) {
    // Colours match only by exact equality. Any other value, even one close to a state colour,
    // goes through O.accent.
    CoachColors.normal -> O.normal
    CoachColors.warn -> O.warn
    CoachColors.alert -> O.alert
    else -> O.accent(c)
}

/** Flèche ronde de navigation (jour ou période précédent·e / suivant·e). */
@Composable
fun RoundArrow(icon: ImageVector, description: String, enabled: Boolean, onClick: () -> Unit, size: Dp = 36.dp) {
    // When disabled, the arrow is dimmed to 35% alpha and its click is switched off. The
    // description sits on the Box semantics, so the Icon gets a null description.
    Box(
        Modifier.size(size).alpha(if (enabled) 1f else 0.35f).clip(CircleShape).background(O.glass)
            .semantics { contentDescription = description }
            .coachClickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, null, Modifier.size(16.dp), tint = O.text) }
}

/** Choix de l'activité d'une séance : null pour la musculation, sinon la clé du catalogue. */
@Composable
fun SportPickerSheet(onBack: () -> Unit, onPick: (String?) -> Unit) {
    OrbePage("Quelle activité ?", onBack) {
        // Strength training comes first and passes a null key to onPick.
        item { OrbeRow("Musculation", icon = Lucide.dumbbell, chevron = true, onClick = { onPick(null) }) }
        // Catalog keys also serve as lazy item keys, so they must be unique within pickable().
        SportCatalog.pickable().forEach { e ->
            item(e.key) { OrbeRow(e.label, chevron = true, onClick = { onPick(e.key) }) }
        }
    }
}

/** Lueur floue de [color] (opacité [alpha]) centrée en ([cx], [cy]) de la surface, de rayon [radius]. */
fun Modifier.blurGlow(color: Color, alpha: Float, cx: Float, cy: Float, radius: Dp): Modifier = drawBehind {
    // cx and cy are fractions of the drawn size, so cx = 0.5 and cy = 0 centres the glow on the
    // top edge.
    val c = Offset(size.width * cx, size.height * cy)
    val r = radius.toPx()
    // The gradient ends at the same radius as the circle. The colour at the given alpha fades to
    // fully transparent at the rim, leaving no hard edge.
    drawCircle(Brush.radialGradient(listOf(color.copy(alpha = alpha), Color.Transparent), c, r), r, c)
}
