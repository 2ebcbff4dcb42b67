package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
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
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.braretix.coachsante.ui.components.BuddyMood
import com.braretix.coachsante.ui.components.OrbeBuddy
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.theme.Lucide
import kotlin.math.roundToInt

/**
 * Orbe-styled bottom sheet that lets the user reorder and hide the
 * sections of the home page.
 *
 * Long-press a row's handle, then drag to reorder. Accessibility
 * custom actions expose Move up / Move down on each handle.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun OrbeEditHomeSheet(
    initial: List<Pair<HomeSection, Boolean>>,
    onSave: (List<Pair<HomeSection, Boolean>>) -> Unit,
    onDismiss: () -> Unit,
) {
    var items by remember {
        // The copy is remembered once, so later changes to initial are ignored while the sheet is
        // open. Edits stay local until Enregistrer.
        mutableStateOf(initial.map { it.first to it.second })
    }
    // The dragged row is tracked by section rather than by index, so it stays identified while its
    // position changes.
    var dragging by remember { mutableStateOf<HomeSection?>(null) }
    var dragOffset by remember { mutableFloatStateOf(0f) }

    val rowHeight = 60.dp
    // Converted to pixels because drag deltas arrive in pixels. It must stay equal to the row
    // height set on each row below.
    val slotHeightPx = with(LocalDensity.current) { rowHeight.toPx() }

    // Moves the entry at [from] to [to], ignoring out-of-range indices.
    fun move(from: Int, to: Int) {
        // This also absorbs -1 from indexOfFirst and the edge moves of the accessibility actions,
        // so they become no-ops instead of throwing.
        if (from !in items.indices || to !in items.indices) return
        // removeAt runs first, so to indexes the shortened list and the entry ends up exactly at
        // to. Example: [A, B, C] with move(0, 2) becomes [B, C] and then [B, C, A].
        items = items.toMutableList().apply { add(to, removeAt(from)) }
    }

    OrbeSheet(onDismiss = onDismiss) {
        Column(
            modifier = Modifier.sheetGlow(O.accent(0xFFFF9A5C), 0.12f,
                60.dp, (-16).dp, 120.dp, 90.dp),
        ) {
            Text(
                "Modifier la page d'accueil",
                style = OType.sheetTitle.copy(letterSpacing = (-0.2).sp),
            )
            Text(
                text = "Réordonne les sections et masque celles qui ne te servent pas.",
                style = OType.caption.copy(fontSize = 14.sp, lineHeight = 20.sp),
                modifier = Modifier.padding(top = 4.dp),
            )
        }

        // The list itself — items respond to drag-to-reorder.
        Column(
            modifier = Modifier.padding(top = 4.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Wrapping each row in key(section) moves its composition and pointerInput coroutine
            // with the section on reorder, so an in-progress drag survives the row changing
            // position.
            items.forEach { (section, checked) ->
                key(section) {
                    val look = sectionLook(section)
                    val isDragging = dragging == section
                    val rowShape = RoundedCornerShape(20.dp)
                    val rowMod = Modifier
                        .fillMaxWidth()
                        .height(60.dp)
                        .zIndex(if (isDragging) 1f else 0f)
                        .graphicsLayer {
                            // The transforms apply only at draw time, so the lifted row is offset
                            // and tilted without shifting its siblings' layout.
                            if (isDragging) {
                                translationY = dragOffset
                                translationX = 4.dp.toPx()
                                rotationZ = -1.2f
                                scaleX = 1.03f
                                scaleY = 1.03f
                            }
                        }
                        .then(if (isDragging)
                            Modifier.shadow(18.dp, rowShape,
                                ambientColor = Color.Black, spotColor = Color.Black) else Modifier)
                        .clip(rowShape)
                        .then(when {
                            // The dragging style is checked first, so a hidden row being dragged
                            // is drawn as lifted rather than dashed.
                            isDragging -> Modifier
                                .background(O.surface(0xFA303244))
                                .border(1.dp, O.w(0x33FFFFFF), rowShape)
                            checked -> Modifier
                                .background(O.w(0x0AFFFFFF))
                                .border(1.dp, O.w(0x12FFFFFF), rowShape)
                            else -> Modifier.drawBehind {
                                // Hidden rows get a dashed outline drawn behind them in place of a
                                // solid border.
                                drawRoundRect(
                                    color = O.w(0x1FFFFFFF),
                                    cornerRadius = CornerRadius(20.dp.toPx(), 20.dp.toPx()),
                                    style = Stroke(
                                        width = 1.dp.toPx(),
                                        pathEffect = PathEffect.dashPathEffect(
                                            floatArrayOf(5.dp.toPx(), 4.dp.toPx())
                                        ),
                                    ),
                                )
                            }
                        })
                        .padding(start = 6.dp, end = 12.dp)

                    Row(
                        modifier = rowMod,
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Drag handle — only this region moves the row.
                        Box(
                            modifier = Modifier
                                .size(width = 28.dp, height = 44.dp)
                                .pointerInput(section) {
                                    // A drag only begins after a long press on the handle, and
                                    // both end and cancel reset the state so no row stays lifted.
                                    detectDragGesturesAfterLongPress(
                                        onDragStart = {
                                            dragging = section
                                            dragOffset = 0f
                                        },
                                        onDrag = { change, drag ->
                                            change.consume()
                                            dragOffset += drag.y
                                            val current = dragging
                                            if (current != null) {
                                                // The index is looked up by section on every drag
                                                // event, because items is reordered mid-gesture and
                                                // an index captured at drag start would go stale.
                                                val from = items.indexOfFirst { it.first == current }
                                                // Rounding swaps the row once the drag passes half a
                                                // row height. Example: 80 / 157.5 = 0.51 rounds to 1
                                                // slot, while 70 / 157.5 rounds to 0.
                                                val slots = (dragOffset / slotHeightPx).roundToInt()
                                                // The target is clamped so that dragging past either
                                                // end pins the row at the first or last slot. With a
                                                // single item both bounds are 0 and nothing moves.
                                                val target = (from + slots).coerceIn(0, items.lastIndex)
                                                if (target != from) {
                                                    move(from, target)
                                                    // Subtracting the whole slots jump keeps the row
                                                    // under the finger after it is re-laid out at its
                                                    // new index. Example: with a slot of 157.5 px, an
                                                    // offset of 170 moves the row down one slot and
                                                    // leaves 12.5 px of offset.
                                                    dragOffset -= slots * slotHeightPx
                                                }
                                            }
                                        },
                                        onDragEnd = { dragging = null; dragOffset = 0f },
                                        onDragCancel = { dragging = null; dragOffset = 0f },
                                    )
                                }
                                .semantics {
                                    contentDescription = "Déplacer ${section.label}"
                                    customActions = listOf(
                                        CustomAccessibilityAction("Monter ${section.label}") {
                                            val from = items.indexOfFirst { it.first == section }
                                            // On the first row from - 1 is -1, which move ignores.
                                            // The action still reports true.
                                            move(from, from - 1)
                                            true
                                        },
                                        CustomAccessibilityAction("Descendre ${section.label}") {
                                            val from = items.indexOfFirst { it.first == section }
                                            // On the last row from + 1 is past the end and is
                                            // ignored by move.
                                            move(from, from + 1)
                                            true
                                        }
                                    )
                                },
                            contentAlignment = Alignment.Center,
                        ) {
                            // Grip tinted by the row state, dimmed when hidden.
                            val gripColor = when {
                                isDragging -> O.text
                                checked -> O.text3
                                else -> O.gray(0xFF6E7182)
                            }
                            GripGlyph(color = gripColor)
                        }

                        Box(
                            modifier = Modifier
                                .size(36.dp)
                                .clip(CircleShape)
                                .background(
                                    if (checked || isDragging) look.bg
                                    else Brush.linearGradient(
                                        listOf(O.w(0x0DFFFFFF), O.w(0x0DFFFFFF))
                                    )
                                )
                                .alpha(if (checked || isDragging) 1f else 0.6f),
                            contentAlignment = Alignment.Center,
                        ) {
                            // RINGS and INSIGHT use dedicated glyphs. For other sections a null
                            // icon leaves the circle empty.
                            when (section) {
                                HomeSection.RINGS -> ScoresGlyph()
                                HomeSection.INSIGHT -> OrbeBuddy(
                                    mood = BuddyMood.NEUTRAL, size = 24.dp, animated = false,
                                )
                                else -> look.icon?.let {
                                    Icon(
                                        imageVector = it,
                                        contentDescription = null,
                                        modifier = Modifier.size(18.dp),
                                        tint = look.color,
                                    )
                                }
                            }
                        }
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                section.label,
                                style = OType.bodyStrong.copy(
                                    color = if (checked || isDragging) O.text
                                    else O.text3
                                ),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            // Hidden rows replace the section subtitle with a fixed notice.
                            Text(
                                text = if (checked) look.subtitle else "Masquée de l'accueil",
                                style = OType.small.copy(
                                    color = when {
                                        isDragging -> O.text2
                                        checked -> O.text3
                                        else -> O.gray(0xFF6E7182)
                                    }
                                ),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                        OrbeToggle(
                            checked = checked,
                            contentDescription = section.label,
                            onCheckedChange = { v ->
                                items = items.toMutableList().apply {
                                    // The index is resolved when the toggle fires, since the row
                                    // may have moved since composition.
                                    val i = indexOfFirst { it.first == section }
                                    this[i] = section to v
                                }
                            },
                        )
                    }
                }
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 2.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Lucide.arrowUpDown,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = O.text3,
            )
            Spacer(Modifier.width(6.dp))
            Text(
                "Maintiens une poignée puis glisse pour déplacer",
                style = OType.small.copy(color = O.text3),
            )
        }

        // onSave gets the current order and visibility before the sheet closes. Dismissing any
        // other way drops the edits.
        OrbeWhiteButton(
            text = "Enregistrer",
            onClick = {
                onSave(items)
                onDismiss()
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp),
        )
    }
}
