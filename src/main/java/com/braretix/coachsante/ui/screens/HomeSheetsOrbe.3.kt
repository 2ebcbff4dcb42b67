/*
 * Shows a bottom sheet where the user reorders home sections by long-press dragging and toggles
 * each one's visibility, then saves. The local `items` list holds the working copy of the pairs.
 * `dragging` and `dragOffset` track the row being moved and its unsettled vertical shift in
 * pixels. During a drag, the offset is turned into whole-row steps using `slot`, and `move`
 * applies them. Saving hands back only the entries whose switch is on, in their current order,
 * then closes the sheet.
 */
package com.braretix.coachsante.ui.screens

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.ui.orbe.OrbeColors
import com.braretix.coachsante.ui.orbe.OrbeIcons
import com.braretix.coachsante.ui.orbe.OrbeSheet
import com.braretix.coachsante.ui.orbe.OrbeType
import kotlin.math.roundToInt

/** Feuille d'édition de l'ordre/visibilité des sections : réordonnable par long-appui
 *  (drag) + interrupteurs ; sauvegarde un accueil plus sobre ou plus complet. */
@Composable
fun OrbeEditHomeSheet(
    layout: List<Pair<HomeSection, Boolean>>,
    onSave: (List<Pair<HomeSection, Boolean>>) -> Unit,
    onDismiss: () -> Unit
) {
    // Seeded from `layout` only on first composition, because `remember` has no key; a new
    // `layout` argument does not reset the edits in progress.
    var items by remember { mutableStateOf(layout) }
    var dragging by remember { mutableStateOf<HomeSection?>(null) }
    var dragOffset by remember { mutableFloatStateOf(0f) }
    // Pixel distance treated as one row step when converting drag distance into index changes.
    val slot = with(LocalDensity.current) { 68.dp.toPx() }

    // Déplace l'élément d'index from vers to (ignoré si to est hors bornes).
    fun move(from: Int, to: Int) {
        if (to in 0 until items.size) {
            val list = items.toMutableList()
            // Removing first shifts later indices, so inserting at `to` leaves the item exactly at
            // final index `to`: [A,B,C] with move(0,2) gives [B,C] then [B,C,A].
            list.add(to, list.removeAt(from))
            items = list
        }
    }

    OrbeSheet(onDismiss) {
        // Read here during composition, so the long-click lambda below can use it to show a Toast.
        val context = LocalContext.current
        Text("Organiser mon accueil", style = OrbeType.HeadlineSmall, color = OrbeColors.Ink,
            modifier = Modifier.padding(bottom = 4.dp))
        Text("Maintiens pour réordonner, dé-coche pour masquer une section.", style = OrbeType.BodySmall,
            color = OrbeColors.InkSoft, modifier = Modifier.padding(bottom = 12.dp))
        items.forEach { (s, vis) ->
            key(s) {
                // Only the row being dragged gets the translation, the shadow and the highlighted
                // border.
                val isDrag = dragging == s
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp)
                        .graphicsLayer { if (isDrag) { translationY = dragOffset; shadowElevation = 16f } }
                        .background(OrbeColors.Surface, RoundedCornerShape(16.dp))
                        .border(1.dp, if (isDrag) OrbeColors.MintDeep else OrbeColors.Stroke, RoundedCornerShape(16.dp))
                        // Long-appui + glissé : ne réclame l'événement qu'une fois l'appui long
                        // reconnu (anti-conflit avec le défilement de la page).
                        .pointerInput(s) {
                            // Each drag event adds to the offset and recomputes `from`, since
                            // earlier moves change the row's index. For example, with a 200 px
                            // slot and a 130 px offset, over is 1, so the row moves down one
                            // place. The offset then drops by 200 to −70, which rebases the row's
                            // translation onto its new position. `to` is clamped to the list
                            // bounds. Keying on the section keeps this handler attached to the
                            // same row after reordering.
                            detectDragGesturesAfterLongPress(
                                onDragStart = { dragging = s; dragOffset = 0f },
                                onDrag = { change, drag ->
                                    change.consume(); dragOffset += drag.y
                                    val from = items.indexOfFirst { it.first == s }
                                    val over = (dragOffset / slot).roundToInt()
                                    val to = (from + over).coerceIn(0, items.size - 1)
                                    if (to != from) { move(from, to); dragOffset -= (to - from) * slot }
                                },
                                onDragEnd = { dragging = null; dragOffset = 0f },
                                onDragCancel = { dragging = null; dragOffset = 0f }
                            )
                        }
                        .padding(horizontal = 12.dp, vertical = 11.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(OrbeIcons.Menu, null, tint = OrbeColors.InkSoft, modifier = Modifier.size(22.dp))
                    Spacer(Modifier.width(12.dp))
                    Text(s.label, style = OrbeType.TitleSmall, fontWeight = FontWeight.SemiBold, color = OrbeColors.Ink,
                        modifier = Modifier.weight(1f))
                    // A tap does nothing; a long press shows the subtitle from `sectionLook` for
                    // this section as a long Toast.
                    Icon(OrbeIcons.InfoI, "À quoi sert cette section ?", tint = OrbeColors.InkSoft,
                        modifier = Modifier
                            .size(28.dp)
                            .combinedClickable(
                                onClick = {},
                                onLongClick = { Toast.makeText(context, sectionLook(s).subtitle, Toast.LENGTH_LONG).show() }
                            )
                            .padding(6.dp))
                    // Replaces only this section's flag and keeps its place in the order.
                    Switch(vis, { v -> items = items.map { if (it.first == s) it.first to v else it } })
                }
            }
        }
        Spacer(Modifier.height(16.dp))
        // Hidden sections are left out of the saved list rather than saved with false; `onDismiss`
        // runs right after `onSave`.
        Button(onClick = { onSave(items.filter { it.second }); onDismiss() }, modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(28.dp), colors = ButtonDefaults.buttonColors(containerColor = OrbeColors.MintDeep, contentColor = OrbeColors.Ink)) { Text("Enregistrer", fontWeight = FontWeight.Bold, style = OrbeType.TitleSmall) }
    }
}
