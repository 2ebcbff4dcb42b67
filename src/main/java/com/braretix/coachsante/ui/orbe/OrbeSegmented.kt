/*
 * Draws a pill-shaped segmented tab bar and an uppercase field label. OrbeSegmented keeps no
 * selection state: it highlights the index the caller passes as selected and reports taps through
 * onSelect, so the caller must store the new index and recompose for the highlight to move. Each
 * segment shows an optional icon, taken from icons at the same index, followed by its label.
 */
package com.braretix.coachsante.ui.orbe

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.ui.components.coachClickable

/**
 * ORBE segmented control : piste en verre fumé + surface active en verre
 * translucide avec contour lumineux.
 */
@Composable
fun OrbeSegmented(
    items: List<String>,
    selected: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
    icons: List<ImageVector> = emptyList()
) {
    // A 12dp segment radius equals the track's 16dp radius minus its 4dp padding, so segment
    // corners follow the track's curve.
    val ShapePill = RoundedCornerShape(16.dp)
    val ShapeSeg = RoundedCornerShape(12.dp)

    // Every segment has weight 1f, so they share the width equally after padding and gaps; with
    // three items each gets (width − 8dp − 8dp) / 3.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(ShapePill)
            .background(O.w(0x12FFFFFF))
            .border(1.dp, O.w(0x1AFFFFFF), ShapePill)
            .padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top
    ) {
        // If selected matches no index (for example -1 or items.size), no segment is drawn as
        // active.
        items.forEachIndexed { i, label ->
            val isActive = i == selected
            // Inactive segments still get a background call, but with a different value from the
            // active one.
            val segBg = if (isActive) O.w(0x33FFFFFF) else O.w(0x00FFFFFF)
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(38.dp)
                    .clip(ShapeSeg)
                    .background(segBg)
                    .then(
                        if (isActive) {
                            // Only the active segment gets this border; inactive ones add an empty
                            // Modifier.
                            Modifier.border(1.dp, O.w(0x29FFFFFF), ShapeSeg)
                        } else Modifier
                    )
                    .coachClickable(
                        role = Role.Tab,
                        onClick = { onSelect(i) }
                    )
                    .semantics {
                        // Together with Role.Tab from coachClickable, this lets accessibility
                        // services announce each segment as a tab and say which one is selected.
                        this.selected = isActive
                        contentDescription = "Onglet $label"
                    },
                contentAlignment = Alignment.Center
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // getOrNull lets icons be shorter than items or empty; segments with no
                    // matching icon show text only. The icon has no description because the
                    // segment's semantics already name it.
                    icons.getOrNull(i)?.let { ic ->
                        Icon(
                            imageVector = ic,
                            contentDescription = null,
                            modifier = Modifier.size(15.dp),
                            tint = if (isActive) O.text else O.text3
                        )
                    }
                    // One line with an ellipsis keeps long labels inside the fixed 38dp height
                    // when segments are narrow.
                    Text(
                        text = label,
                        style = OType.small.copy(
                            fontWeight = if (isActive) FontWeight.SemiBold else FontWeight.Medium,
                            color = if (isActive) O.text else O.text3,
                            fontSize = 14.sp
                        ),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}

/**
 * Libellé de champ : texte en majuscules, couleur text3, letterSpacing 1.1sp,
 * marge haute 4dp.
 */
@Composable
fun OrbeFieldLabel(text: String, modifier: Modifier = Modifier) {
    // Kotlin's uppercase() ignores the device locale. The top padding follows the caller's
    // modifier, so it adds to any padding the caller sets.
    Text(
        text = text.uppercase(),
        modifier = modifier.padding(top = 4.dp),
        style = OType.tileLabel.copy(
            color = O.text3,
            letterSpacing = 1.1.sp
        )
    )
}
