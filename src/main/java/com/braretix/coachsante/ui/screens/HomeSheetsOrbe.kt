/*
 * Builds the Compose bottom sheets opened from the home screen, plus the small drawing pieces they
 * share. OrbeEditHomeSheet keeps a local copy of the section list. The user can reorder it by
 * long-press drag or by accessibility actions and can toggle each section; the result goes to
 * onSave only when the save button is pressed. OrbeCategoriesSheet sorts categories into fixed
 * groups by matching their label text against the label lists below, reads today's scores from the
 * container, and passes everything to OrbeCategoriesSheetContent. That function draws score tiles,
 * three-column tile rows, two-column wide rows and a closing button. In the categories and
 * quick-action sheets, each tile, row and button calls onDismiss before running its action.
 */
package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.ui.components.coachClickable
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.theme.Lucide
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.zIndex
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.scoring.LogicalDay
import com.braretix.coachsante.ui.components.BuddyMood
import com.braretix.coachsante.ui.components.OrbeBuddy
import com.braretix.coachsante.ui.orbe.OrbeRow
import com.braretix.coachsante.ui.orbe.OrbeSheet
import com.braretix.coachsante.ui.orbe.drawOrbeArc
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

/**
 * Groups are found by exact label text. A category whose label is in one of these lists joins that
 * group, in the order written here; any other label falls into the wide "Données et app" rows. If
 * a label changes elsewhere but not here and in tileTint, that category lands in those wide rows.
 */
private val ScoreLabels    = listOf("Effort", "Récupération", "Sommeil")
private val TabLabels      = listOf("Journal", "Activité", "Biologie")
private val FollowLabels   = listOf("Chronologie", "Tous les points", "Alarme")
private val ProgressLabels = listOf("Expériences", "Objectifs")

// Halo orbe CENTRÉ sur un point absolu (coordonnées en dp), dessiné derrière le contenu.
fun Modifier.sheetGlow(color: Color, alpha: Float, cx: Dp, cy: Dp,
    rx: Dp = 130.dp, ry: Dp = 100.dp): Modifier = this.drawBehind {
    // The gradient circle has radius rx, while the oval is 2·rx wide and 2·ry tall, so with ry
    // below rx the glow is cut off above and below before it fades out. The three colors are
    // spread evenly: with alpha 0.12 the centre is at 0.12, halfway out it is at 0.042, and at rx
    // it is transparent. A negative cy puts the centre above the composable, so only the glow's
    // lower part falls inside it.
    drawOval(brush = Brush.radialGradient(
        listOf(color.copy(alpha = alpha), color.copy(alpha = alpha * 0.35f), Color.Transparent),
        center = Offset(cx.toPx(), cy.toPx()), radius = rx.toPx()),
        topLeft = Offset(cx.toPx() - rx.toPx(), cy.toPx() - ry.toPx()),
        size = Size(rx.toPx() * 2f, ry.toPx() * 2f))
}

// Bouton blanc en capsule, avec un élément optionnel avant le texte.
@Composable
fun OrbeWhiteButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier,
    height: Dp = 54.dp, leading: (@Composable () -> Unit)? = null) {
    // RoundedCornerShape(50) is a percentage, so the corners are half the height and the button is
    // a capsule at any width. clip comes before background and coachClickable so the fill stays
    // inside the capsule. padding comes last so it only insets the content.
    Row(
        modifier = modifier
            .height(height)
            .clip(RoundedCornerShape(50))
            .background(O.text)
            .coachClickable(onClick = onClick)
            .padding(horizontal = 20.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 9dp gap is added only when a leading element exists, so a plain button centres its
        // text without a stray spacer.
        if (leading != null) { leading(); Spacer(Modifier.width(9.dp)) }
        // With maxLines = 1, a label wider than the button is cut off instead of growing past the
        // fixed height.
        Text(text, maxLines = 1, style = OType.bodyStrong.copy(color = O.bg, fontSize = 16.sp))
    }
}

// Sous-titre, icône, teinte et fond de carte de chaque section.
internal fun sectionLook(s: HomeSection): SectionLook = when (s) {
    // The when has no else branch, so it must name every HomeSection value; a new section will not
    // compile until it gets a look here. RINGS and INSIGHT carry no icon because the edit sheet
    // draws ScoresGlyph and OrbeBuddy for them instead. Where a flat fill is wanted, each brush
    // repeats one color twice, since a linear gradient needs at least two colors.
    HomeSection.RINGS    -> SectionLook("Sommeil, récupération, effort", null,           O.text,   Brush.linearGradient(listOf(O.w(0x12FFFFFF), O.w(0x12FFFFFF))))
    HomeSection.INSIGHT  -> SectionLook("Ce qu'Halyn retient de ta journée",    null,           O.text,   Brush.linearGradient(listOf(O.accent(0x2EB9A6FF), O.accent(0x1FFF8A3D))))
    HomeSection.BEDTIME  -> SectionLook("Plan du soir avant de dormir", Lucide.moon,        O.accent(0xFFB9A6FF), Brush.linearGradient(listOf(O.accent(0x2E7C8CFF), O.accent(0x2E7C8CFF))))
    HomeSection.STRESS   -> SectionLook("Courbes de la journée",        Lucide.zap,         O.energy, Brush.linearGradient(listOf(O.accent(0x24FFC94A), O.accent(0x24FFC94A))))
    HomeSection.MONITOR  -> SectionLook("Signes vitaux de la nuit",     Lucide.heartPulse,  O.stress, Brush.linearGradient(listOf(O.accent(0x24FF7A6B), O.accent(0x24FF7A6B))))
    HomeSection.TIMELINE -> SectionLook("Sommeil, repas, séances de la journée", Lucide.history, O.accent(0xFFD2C6FF), Brush.linearGradient(listOf(O.w(0x12FFFFFF), O.w(0x12FFFFFF))))
}

/** Glyphe Orbe « scores » : trois arcs concentriques. */
@Composable private fun ScoresGlyph() {
    Canvas(Modifier.size(26.dp)) {
        // The glyph is laid out on a 26-unit grid, and k turns those units into pixels. The radii
        // 10.5, 6.8 and 3.2 give three nested arcs about 3.6 to 3.7 units apart, each with its own
        // fixed fill fraction and solid color.
        val k = size.width / 26f
        drawOrbeArc(10.5f * k, 2.4f * k, 0.8793003f, Brush.linearGradient(listOf(O.accent(0xFFB9A6FFL), O.accent(0xFFB9A6FFL))), false, false)
        drawOrbeArc(6.8f * k, 2.4f * k, 0.66876686f, Brush.linearGradient(listOf(O.accent(0xFF4FD8A0L), O.accent(0xFF4FD8A0L))), false, false)
        drawOrbeArc(3.2f * k, 2.2f * k, 0.38265306f, Brush.linearGradient(listOf(O.accent(0xFFFF8A3DL), O.accent(0xFFFF8A3DL))), false, false)
    }
}

/** Poignée 6 points. */
@Composable private fun GripGlyph(color: Color) {
    Canvas(Modifier.size(18.dp)) {
        // Positions sit on a 24-unit grid scaled by k: two columns at x 9 and 15 and three rows at
        // y 5, 12 and 19, six dots of radius 1.6 units in all.
        val k = size.width / 24f
        val xs = listOf(9f, 15f); val ys = listOf(5f, 12f, 19f)
        for (x in xs) for (y in ys) drawCircle(color, 1.6f * k, Offset(x * k, y * k))
    }
}

/**
 * Interrupteur Orbe : piste pilule 48×28, pastille 22dp ;
 * on = gradient effort + ombre, pastille blanche ; off = piste translucide bordée.
 */
@Composable
private fun OrbeToggle(checked: Boolean, label: String, onChange: (Boolean) -> Unit) {
    // The whole track is one clickable with Role.Switch and its own semantics. A screen reader
    // announces "Afficher <label>" with Affichée or Masquée, and a tap calls onChange with the
    // flipped value; the caller owns the state. The knob moves only through contentAlignment, to
    // the end when on and the start when off. With 3dp padding when on, the 22dp knob fills the
    // inner height exactly; with 2dp when off, the 1dp border sits inside that margin.
    val shape = RoundedCornerShape(50)
    Box(
        modifier = Modifier
            .size(width = 48.dp, height = 28.dp)
            .clip(shape)
            .background(
                if (checked) Brush.horizontalGradient(O.effort)
                else Brush.linearGradient(listOf(O.w(0x1AFFFFFFL), O.w(0x1AFFFFFFL)))
            )
            .then(if (!checked) Modifier.border(1.dp, O.w(0x1AFFFFFFL), shape) else Modifier)
            .coachClickable(role = Role.Switch, onClick = { onChange(!checked) })
            .semantics(mergeDescendants = false) {
                contentDescription = "Afficher $label"
                stateDescription = if (checked) "Affichée" else "Masquée"
            }
            .padding(if (checked) 3.dp else 2.dp),
        contentAlignment = if (checked) Alignment.CenterEnd else Alignment.CenterStart
    ) {
        // The shadow is applied before clip so it is drawn around the circle instead of being
        // clipped away.
        Box(
            modifier = Modifier
                .size(22.dp)
                .then(if (checked) Modifier.shadow(elevation = 3.dp, shape = CircleShape) else Modifier)
                .clip(CircleShape)
                .background(if (checked) Color.White else O.text3)
        )
    }
}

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
    // Edits happen on this private copy. remember has no key, so a different initial passed while
    // the sheet stays open is ignored. Changes reach the caller only through onSave on the save
    // button.
    var items by remember {
        mutableStateOf(initial.map { it.first to it.second })
    }
    // dragging is the section currently lifted, or null. dragOffset is how far, in pixels, the
    // finger has moved from that row's current slot; it is cut back by whole slots each time the
    // row swaps.
    var dragging by remember { mutableStateOf<HomeSection?>(null) }
    var dragOffset by remember { mutableFloatStateOf(0f) }

    val rowHeight = 60.dp
    // Converted to pixels because drag deltas arrive in pixels. It must stay equal to the row
    // height set on each row below plus the 8dp list spacing.
    val slotHeightPx = with(LocalDensity.current) { (rowHeight + 8.dp).toPx() }

    // Moves the entry at [from] to [to], ignoring out-of-range indices.
    fun move(from: Int, to: Int) {
        // Both indices must be valid. At the ends, the accessibility actions ask for -1 or size
        // and get no change.
        if (from !in items.indices || to !in items.indices) return
        // removeAt followed by add at to puts the entry at final index to. For example, [A, B, C]
        // with move(0, 2) gives [B, C] and then [B, C, A]. A new list is assigned, not mutated, so
        // the state change is seen and the rows recompose.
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
            // key(section) ties each row's composition, including its pointerInput coroutine, to
            // the section instead of the position. Without it, a swap during a drag would change
            // which section sits at the dragged position, restart its pointerInput and end the
            // gesture.
            items.forEach { (section, checked) ->
                key(section) {
                    val look = sectionLook(section)
                    val isDragging = dragging == section
                    val rowShape = RoundedCornerShape(20.dp)
                    // Order matters here. zIndex and graphicsLayer come first so the lifted row
                    // draws above its neighbours and moves, tilts and grows by 3% without changing
                    // layout, which lets other rows keep their slots. shadow comes before clip so
                    // it is not clipped away. padding comes last so it only insets the content.
                    val rowMod = Modifier
                        .fillMaxWidth()
                        .height(60.dp)
                        .zIndex(if (isDragging) 1f else 0f)
                        .graphicsLayer {
                            if (isDragging) {
                                // translationY follows dragOffset, which loses a whole slot each
                                // time the row swaps. The new laid-out position plus the leftover
                                // offset keeps the row under the finger after each swap.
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
                            // Three looks are chosen in order. A lifted row gets a solid surface
                            // and a brighter border, a shown row a faint fill and border, and a
                            // hidden row only a dashed 5dp-on, 4dp-off outline with no fill.
                            // Dragging wins over hidden, so a hidden row that is being dragged
                            // looks lifted.
                            isDragging -> Modifier
                                .background(O.surface(0xFA303244))
                                .border(1.dp, O.w(0x33FFFFFF), rowShape)
                            checked -> Modifier
                                .background(O.w(0x0AFFFFFF))
                                .border(1.dp, O.w(0x12FFFFFF), rowShape)
                            else -> Modifier.drawBehind {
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
                                    // A drag starts only after a long press on the 28×44dp handle,
                                    // so taps and short touches never reorder. The pointerInput
                                    // key is the section, and the row's key keeps that section
                                    // fixed, so the gesture outlives each swap.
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
                                                // from is looked up again on every event because
                                                // earlier events may already have moved this
                                                // section.
                                                val from = items.indexOfFirst { it.first == current }
                                                // Worked example at density 2: slotHeightPx is 68dp
                                                // × 2 = 136px. A drag of 150px gives 150/136 ≈ 1.10,
                                                // which rounds to 1, so the row moves down one slot
                                                // and dragOffset drops to 14px. Because of rounding,
                                                // a swap fires once the finger passes half a slot;
                                                // −70px gives −0.51, which rounds to −1.
                                                val slots = (dragOffset / slotHeightPx).roundToInt()
                                                // Clamping stops the row at the first or last slot.
                                                // When target then equals from, no move happens and
                                                // dragOffset keeps growing, so the row still follows
                                                // the finger on screen.
                                                val target = (from + slots).coerceIn(0, items.lastIndex)
                                                if (target != from) {
                                                    move(from, target)
                                                    dragOffset -= slots * slotHeightPx
                                                }
                                            }
                                        },
                                        onDragEnd = { dragging = null; dragOffset = 0f },
                                        onDragCancel = { dragging = null; dragOffset = 0f },
                                    )
                                }
                                .semantics {
                                    // The handle gives screen readers their reorder path: Monter
                                    // and Descendre move the section one slot. At the first or
                                    // last position, move sees an out-of-range target and changes
                                    // nothing, though the action still returns true.
                                    contentDescription = "Déplacer ${section.label}"
                                    customActions = listOf(
                                        CustomAccessibilityAction("Monter ${section.label}") {
                                            val from = items.indexOfFirst { it.first == section }
                                            move(from, from - 1)
                                            true
                                        },
                                        CustomAccessibilityAction("Descendre ${section.label}") {
                                            val from = items.indexOfFirst { it.first == section }
                                            move(from, from + 1)
                                            true
                                        }
                                    )
                                },
                            contentAlignment = Alignment.Center,
                        ) {
                            // Grip tinted by the row state, dimmed when hidden.
                            val gripColor = when {
                                // The grip follows the same priority as the row: dragging first,
                                // then shown, then hidden.
                                isDragging -> O.text
                                checked -> O.text3
                                else -> O.gray(0xFF6E7182)
                            }
                            GripGlyph(color = gripColor)
                        }

                        // The icon circle uses the section's own background only when the section
                        // is shown or lifted. A hidden section gets a faint flat fill, and the
                        // whole circle, glyph included, is drawn at 60% opacity.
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
                            // RINGS and INSIGHT get drawn glyphs. Other sections use look.icon,
                            // and a look with no icon leaves the circle empty.
                            when (section) {
                                HomeSection.RINGS -> ScoresGlyph()
                                HomeSection.INSIGHT -> OrbeBuddy(
                                    mood = BuddyMood.NEUTRAL, size = 24.dp, animate = false,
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
                        // weight(1f) gives both texts all the width left after the fixed handle,
                        // icon and toggle, and Ellipsis trims any overflow on one line.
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
                            // A hidden section shows a fixed notice instead of its subtitle. A
                            // dragged hidden row keeps the notice but takes the brighter dragging
                            // color.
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
                        // The toggle replaces only this section's visible flag. It finds the pair
                        // by section, not by row position, so the order is kept after reorders.
                        OrbeToggle(
                            checked = checked,
                            label = section.label,
                            onChange = { v ->
                                items = items.toMutableList().apply {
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

        // onSave receives the edited list in its current order, with each visible flag, and then
        // the sheet is closed through onDismiss.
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

// Foreground / background tint of a section tile, by its label.
private fun tileTint(label: String): Pair<Color, Color> = when (label) {
    "Objectifs"     -> O.accent(0xFFFFC27E) to O.accent(0x29FF8A3D)
    "Activité"      -> O.accent(0xFFFF9A5C) to O.accent(0x29FF8A3D)
    "Alarme"        -> O.accent(0xFFB9A6FF) to O.accent(0x297C8CFF)
    "Expériences"   -> O.accent(0xFF9CF0C4) to O.accent(0x244FD8A0)
    "Chronologie"   -> O.accent(0xFFD2C6FF) to O.accent(0x24B9A6FF)
    "Tous les points" -> O.accent(0xFFFFC94A) to O.accent(0x24FFC94A)
    "Journal"       -> O.accent(0xFFFFC27E) to O.accent(0x24FFC94A)
    "Biologie"      -> O.accent(0xFF7FE6B8) to O.accent(0x244FD8A0)
    else            -> O.gray(0xFFC9CBD6) to O.w(0x14FFFFFF)
}

/**
 * Group header above each tile group; the title is upper-cased and given 6dp of space above.
 */
@Composable private fun CategoryKicker(text: String) {
    Text(
        text.uppercase(),
        style = OType.tileLabel.copy(color = O.text3, letterSpacing = 1.2.sp),
        modifier = Modifier.padding(top = 6.dp)
    )
}

/**
 * A ring gauge with an optional centred number. text defaults to the value as text, or a dash when
 * value is null. Passing text = null hides the number, while the ring is still drawn.
 */
@Composable fun MiniOrbe(
    value: Int?,
    colors: List<Color>,
    size: Dp,
    stroke: Dp,
    track: Color,
    modifier: Modifier = Modifier,
    text: String? = value?.toString() ?: "—",
    numberColor: Color = O.text,
    numberWeight: FontWeight = FontWeight.SemiBold,
) {
    Box(modifier.size(size), contentAlignment = Alignment.Center) {
        Canvas(Modifier.size(size)) {
            val s = stroke.toPx()
            // r is 40% of the smaller side (half minus a tenth), for example 17.6dp for the 44dp
            // score gauges.
            val r = this.size.minDimension / 2f - this.size.minDimension * 0.10f
            // Track
            drawOrbeArc(r, s, 1f, Brush.linearGradient(listOf(track, track)), glow = false, hot = false)
            // Value arc (only if value present)
            if (value != null && value > 0) {
                // The track is always a full ring. The value arc is drawn only for a value above 0
                // and is capped at 100, so 72 fills 0.72 of the ring and 150 fills all of it. Its
                // colors run from the bottom-left corner to the top-right.
                val frac = (value.coerceIn(0, 100)) / 100f
                drawOrbeArc(r, s, frac, Brush.linearGradient(colors, start = Offset(0f, this.size.height), end = Offset(this.size.width, 0f)), glow = false, hot = false)
            }
        }
        if (text != null) Text(
            text,
            style = OType.numberSmall.copy(
                color = numberColor,
                fontSize = 13.sp,
                fontWeight = numberWeight,
                lineHeight = 16.sp,
            )
        )
    }
}


/**
 * Le tiroir Orbe : toutes les catégories, avec la grille des trois scores en tête.
 */
@Composable
internal fun OrbeCategoriesSheet(categories: List<Category>, container: AppContainer?, onDismiss: () -> Unit) {
    // associateBy keeps the last category for a repeated label, so a repeated grouped label shows
    // as one tile.
    val byLabel = categories.associateBy { it.label }
    // Each group takes its order from its label list, not from categories, and skips labels with
    // no matching category.
    val scoreCats = ScoreLabels.mapNotNull { byLabel[it] }
    val tabCats = TabLabels.mapNotNull { byLabel[it] }
    val followCats = FollowLabels.mapNotNull { byLabel[it] }
    val progressCats = ProgressLabels.mapNotNull { byLabel[it] }
    val orbe = byLabel["Halyn"]                 // tuile mise à part, exclue des autres catégories
    // other keeps the input order and leaves out every grouped label and the Halyn category, which
    // is compared by identity.
    val other = categories.filter { it.label !in (ScoreLabels + TabLabels + FollowLabels + ProgressLabels) && it !== orbe }
    val scores = container?.let {
        // With a container, the health state is collected with the lifecycle, so the sheet
        // recomposes as scores arrive. Today's score may be missing, which leaves all three values
        // null. Without a container the map is empty, so every lookup also gives null.
        val s = it.health.state.collectAsStateWithLifecycle().value.score(LogicalDay.today())
        mapOf("Effort" to s?.effort, "Récupération" to s?.recovery, "Sommeil" to s?.sleep)
    } ?: emptyMap()

    fun open(c: Category) { onDismiss(); c.action() }

    OrbeSheet(onDismiss = onDismiss) {
        OrbeCategoriesSheetContent(scoreCats, tabCats, followCats, progressCats, other, orbe, scores, onDismiss)
    }
}

/**
 * Declared on ColumnScope so it can be called inside the sheet's content lambda, where each header
 * and row stacks in the sheet's column. The groups arrive already split, and an empty group draws
 * nothing.
 */
@Composable
internal fun ColumnScope.OrbeCategoriesSheetContent(
    scoreCats: List<Category>,
    tabCats: List<Category>,
    followCats: List<Category>,
    progressCats: List<Category>,
    other: List<Category>,
    orbe: Category?,
    scores: Map<String, Int?>,
    onDismiss: () -> Unit,
) {
    Text("Toutes les catégories",
        modifier = Modifier.sheetGlow(O.accent(0xFFB9A6FF), 0.12f, 340.dp, (-26).dp, 130.dp, 100.dp),
        style = OType.sheetTitle.copy(letterSpacing = (-0.2).sp))

    if (scoreCats.isNotEmpty()) {
        CategoryKicker("Tes scores")
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // scoreCats only holds the three score labels, so the else branch always means
            // Sommeil.
            scoreCats.forEach { c ->
                val (list, tint) = when (c.label) {
                    "Effort" -> O.effort to O.accent(0xFFFF8A3D)
                    "Récupération" -> O.recovery to O.accent(0xFF4FD8A0)
                    else -> O.sleep to O.accent(0xFF7C8CFF)
                }
                // value is null when the score is missing or no container was given. The tile then
                // reads "pas encore de score" to screen readers, and the gauge shows a dash over
                // its bare track.
                val value = scores[c.label]
                val shape = RoundedCornerShape(22.dp)
                // Border tone differs from the gradient tint for Effort and Sommeil
                val tone = when (c.label) { "Effort" -> O.accent(0xFFFFB066)
                                            "Sommeil" -> O.accent(0xFFB9A6FF)
                                            else -> tint }
                // The gradient runs between fixed pixel points, not points scaled to the tile, so
                // its look changes with density.
                Column(
                    Modifier
                        .weight(1f)
                        .height(92.dp)
                        .clip(shape)
                        .background(Brush.linearGradient(listOf(tint.copy(alpha = 0.16f), O.w(0x08FFFFFF)), Offset(0f, 0f), Offset(160f, 300f)))
                        .border(1.dp, tone.copy(alpha = 0.20f), shape)
                        .coachClickable { onDismiss(); c.action() }
                        .semantics(mergeDescendants = true) { contentDescription = "${c.label}, ${value ?: "pas encore de score"}"; role = Role.Button },
                    verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    MiniOrbe(value = value, colors = list, size = 44.dp, stroke = 4.4.dp, track = O.w(0x1FFFFFFF))
                    Text(c.label, style = OType.bodyStrong.copy(fontSize = 14.sp),
                        overflow = TextOverflow.Ellipsis, maxLines = 1)
                }
            }
            // Spacers fill the unused columns, so one or two score tiles each keep a third of the
            // width instead of stretching. With three tiles the count is 0 and nothing is added.
            repeat(3 - scoreCats.size) { Spacer(Modifier.weight(1f)) }
        }
    }

    // Onglets, Suivi et Progresser : tuiles avec icône en cercle et label
    // centré, par ligne de 3.
    for ((title, list) in listOf("Onglets" to tabCats, "Suivi" to followCats, "Progresser" to progressCats)) {
        // An empty group is skipped completely, header included.
        if (list.isEmpty()) continue
        CategoryKicker(title)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            list.forEach { c ->
                val (accent, iconBg) = tileTint(c.label)
                val shape = RoundedCornerShape(22.dp)
                Column(
                    Modifier
                        .weight(1f).height(84.dp).clip(shape)
                        .background(O.w(0x0AFFFFFF))
                        .border(1.dp, O.w(0x14FFFFFF), shape)
                        .coachClickable { onDismiss(); c.action() }
                        .semantics(mergeDescendants = true) { role = Role.Button },
                    verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Box(Modifier.size(38.dp).clip(CircleShape).background(iconBg), contentAlignment = Alignment.Center) {
                        Icon(c.icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = accent)
                    }
                    Text(c.label,
                        style = OType.bodyStrong.copy(fontSize = 14.sp, textAlign = TextAlign.Center),
                        overflow = TextOverflow.Ellipsis, maxLines = 1)
                }
            }
            // The same padding to three columns applies here. Progresser has at most two labels,
            // so its row always ends with at least one empty column.
            repeat(3 - list.size) { Spacer(Modifier.weight(1f)) }
        }
    }

    if (other.isNotEmpty()) {
        CategoryKicker("Données et app")
        // Rows of up to 2 wide tiles, so labels keep room.
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // chunked(2) gives rows of two, with a last row of one when the count is odd; five
            // categories give rows of 2, 2 and 1.
            other.chunked(2).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    row.forEach { c ->
                        Row(
                            Modifier
                                .weight(1f).height(58.dp).clip(RoundedCornerShape(20.dp))
                                .background(O.w(0x0AFFFFFF))
                                .border(1.dp, O.w(0x14FFFFFF), RoundedCornerShape(20.dp))
                                .coachClickable { onDismiss(); c.action() }
                                .semantics(mergeDescendants = true) { role = Role.Button }
                                .padding(horizontal = 12.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Box(Modifier.size(34.dp).clip(CircleShape).background(O.w(0x14FFFFFF)), contentAlignment = Alignment.Center) {
                                Icon(c.icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = O.gray(0xFFC9CBD6))
                            }
                            Text(c.label, modifier = Modifier.weight(1f),
                                style = OType.bodyStrong.copy(fontSize = 14.sp),
                                overflow = TextOverflow.Ellipsis, maxLines = 1)
                            Icon(Lucide.chevronRight, contentDescription = null, modifier = Modifier.size(16.dp), tint = O.text3)
                        }
                    }
                    // A lone tile is padded with a spacer so it keeps half the width instead of
                    // spanning the row.
                    if (row.size == 1) Spacer(Modifier.weight(1f))
                }
            }
        }
    }

    // If the Halyn category exists, it appears only as this full-width button at the end, never as
    // a tile; the chevron is passed as its leading element.
    orbe?.let { c ->
        OrbeWhiteButton(text = "Demander à Halyn", onClick = { onDismiss(); c.action() },
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp), height = 56.dp) {
            Icon(Lucide.chevronRight, contentDescription = null, modifier = Modifier.size(18.dp))
        }
    }
}

/** Sheet qui liste les actions rapides. Style orbe. */
@Composable
fun OrbeQuickActionsList(
    rows: List<Triple<String, ImageVector, () -> Unit>>,
    onDismiss: () -> Unit
) {
    // Each triple holds a label, an icon and an action, drawn in list order as one row.
    OrbeSheet(onDismiss = onDismiss, title = "Actions rapides") {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The sheet is dismissed before the action runs, so the action starts with this sheet
            // already asked to close.
            for ((label, icon, action) in rows) {
                // Ferme la sheet avant de lancer l'action choisie
                OrbeRow(
                    title = label,
                    onClick = {
                        onDismiss()
                        action()
                    },
                    icon = icon,
                    iconContainer = O.effortSoft,
                    showChevron = true
                )
            }
        }
    }
}
