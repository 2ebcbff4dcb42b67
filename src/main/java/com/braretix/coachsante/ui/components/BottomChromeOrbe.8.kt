package com.braretix.coachsante.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType

// Feuille « Actions rapides » : halo derrière le contenu, grille d'actions
// par rangées de trois, puis la ligne compacte en bas.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OrbeQuickSheet(
    bottom: Dp,
    tab: TabSpec,
    mood: BuddyMood,
    thinking: Boolean,
    preview: String?,
    actions: List<QuickAction>,
    onTabs: () -> Unit,
    onCoach: () -> Unit,
    onClose: () -> Unit,
) {
    ModalBottomSheet(onDismissRequest = onClose) {
        // drawBehind comes before padding, so the 51 % is measured on the full sheet width,
        // padding included.
        Column(
            Modifier
                .fillMaxWidth()
                .drawBehind {
                    // halo radial centré à 51 % de la largeur, 200dp du haut
                    val center = Offset(size.width * 0.51f, 200.dp.toPx())
                    // The 300×260dp oval is centred on the halo centre. The gradient radius of
                    // 150dp reaches transparent at the left and right edges, but the oval cuts it
                    // off 130dp above and below.
                    drawOval(
                        brush = Brush.radialGradient(
                            colors = listOf(O.accent(452954685L), Color.Transparent),
                            center = center,
                            radius = 150.dp.toPx(),
                        ),
                        topLeft = Offset(center.x - 150.dp.toPx(), center.y - 130.dp.toPx()),
                        size = Size(300.dp.toPx(), 260.dp.toPx()),
                    )
                }
                .padding(start = 16.dp, end = 16.dp, bottom = bottom),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // titre
            Text(
                "Actions rapides",
                style = OType.sheetTitle.copy(letterSpacing = (-0.2).sp),
                modifier = Modifier.padding(horizontal = 4.dp),
            )
            Spacer(Modifier.height(20.dp))

            // grille 3 colonnes
            Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                // Seven actions give rows of 3, 3 and 1; the last row then gets two weighted
                // spacers, so its single item stays one column wide. An empty list draws no rows.
                actions.chunked(3).forEach { row ->
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
                        // The sheet is closed before the action runs, so every tap dismisses it
                        // even when the action opens another screen.
                        row.forEach { a -> QuickItem(a, Modifier.weight(1f)) { onClose(); a.onClick() } }
                        // cellules vides pour garder la grille à 3 colonnes
                        repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }

            Spacer(Modifier.height(30.dp))
            // ligne basse compacte
            OrbeCompactRow(tab, mood, thinking, preview, true, onTabs, onCoach, onClose)
        }
    }
}
