package com.braretix.coachsante.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.screens.tourTarget

/**
 * Barre inférieure : verre liquide Orbe flottant, icône + libellé ; l'onglet
 * actif est mis en avant par une pastille pleine.
 */
@Composable
fun OrbeTabBar(
    tabs: List<TabSpec>,
    current: String?,
    onTab: (String) -> Unit,
    modifier: Modifier = Modifier,
    pages: PagesReveal? = null, // si fourni : poignée + glissement pour ouvrir les pages
) {
    val shape = RoundedCornerShape(32.dp)
    // Le conteneur externe capte le geste de tirage (reconnu depuis n'importe quel onglet).
    // La poignée est superposée en haut-centre.
    val gestured = if (pages != null) {
        // Keyed on pages, so the gesture restarts when another PagesReveal is passed. Both
        // branches keep the same 64 dp height.
        modifier.height(64.dp).pointerInput(pages) {
            // One tracker per pointerInput block. It is reset at each drag start, so a release
            // only measures the current drag.
            val vt = VelocityTracker()
            // A finished drag passes its vertical velocity in px/s; a cancelled one releases with
            // no velocity.
            detectVerticalDragGestures(
                onDragStart = { vt.resetTracking() },
                onDragEnd = { pages.release(vt.calculateVelocity().y) },
                onDragCancel = { pages.release() },
                onVerticalDrag = { change, dy -> vt.addPosition(change.uptimeMillis, change.position); pages.drag(dy) },
            )
        }
    } else modifier.height(64.dp)
    // Drawn after the Row so the handle sits on top and takes taps in its 16 dp strip before the
    // tab underneath does.
    Box(modifier = gestured, contentAlignment = Alignment.TopStart) {
        // Sans marge interne verticale : hauteur nette 64 dp.
        Row(
            modifier = Modifier.fillMaxSize().orbeGlass(shape).padding(horizontal = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            tabs.forEach { tab ->
                val selected = tab.route == current
                // Equal widths via weight. A 52 dp pill inside the 64 dp bar leaves 6 dp above and
                // below. Clipping comes before the background so the pill is rounded.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .tourTarget("tab.${tab.route}")
                        .height(52.dp)
                        .clip(RoundedCornerShape(26.dp))
                        .background(if (selected) O.w(0x1FFFFFFF) else Color.Transparent)
                        .coachClickable(role = Role.Tab) { onTab(tab.route) }
                        .semantics { this.selected = selected; contentDescription = tab.label },
                    verticalArrangement = Arrangement.spacedBy(2.dp, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    val tint = if (selected) O.text else O.muted
                    // No icon description, since the column already announces the label.
                    Icon(tab.icon, null, modifier = Modifier.size(20.dp), tint = tint)
                    Text(tab.label, style = OType.micro.copy(color = tint, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium), maxLines = 1)
                }
            }
        }
        // Poignée de tirage (haut-centre), au-dessus de la barre : le tap l'ouvre aussi.
        if (pages != null) {
            Box(
                modifier = Modifier.align(Alignment.TopCenter).size(64.dp, 16.dp)
                    .coachClickable { pages.open() }
                    .semantics { contentDescription = "Ouvrir tes autres pages"; role = Role.Button },
                contentAlignment = Alignment.Center,
            ) {
                // Purely visual bar (34×4 dp) inside the larger 64×16 dp touch target.
                Box(Modifier.size(34.dp, 4.dp).clip(RoundedCornerShape(2.dp)).background(O.w(0x8CFFFFFF)))
            }
        }
    } // fin wrapper poignée
}
