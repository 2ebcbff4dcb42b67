package com.braretix.coachsante.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.theme.CoachColors
import com.braretix.coachsante.ui.theme.CoachType
import com.braretix.coachsante.ui.theme.Lucide
import com.braretix.coachsante.ui.theme.Radius

/** Ligne de sélection d'une sonnerie : titre de la sonnerie (ellipsisé) + check si sélectionnée. */
@Composable
private fun ToneRow(
    title: String,
    checked: Boolean,
    onClick: () -> Unit
) {
    // The row is at least 52 dp tall even for short titles, and it is exposed with the
    // radio-button role.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .background(
                color = if (checked) {
                    O.w(Color.White.copy(alpha = 0.06f))
                } else {
                    Color.Transparent
                },
                shape = Radius.small
            )
            .coachClickable(role = Role.RadioButton, onClick = onClick)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1 gives the title all width left beside the check icon, so a long title is cut to
        // one ellipsized line instead of pushing the icon out.
        Text(
            text = title,
            style = if (checked) CoachType.bodyStrong else CoachType.body,
            color = CoachColors.textPrimary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f)
        )
        // Unselected rows draw no icon, so their title spans the full row width.
        if (checked) {
            // The description voices the selected state.
            Icon(
                imageVector = Lucide.check,
                contentDescription = "Sélectionnée",
                modifier = Modifier.size(20.dp),
                tint = CoachColors.textPrimary
            )
        }
    }
}
