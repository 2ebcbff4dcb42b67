/*
 * Draws the floating bottom chrome: a glass tab bar beside a round companion button on wide
 * screens, or a compact row of two round buttons around an ask pill on narrow ones, plus the
 * quick-actions sheet and reply bubbles. OrbeBottomChrome measures the free width and cross-fades
 * between the two layouts. orbeGlass and radialGlow give every surface its clipped blurred or
 * tinted fill and its accent glow. The tab bar can forward vertical drags to a PagesReveal. The
 * sheet lays QuickAction items in a three-column grid styled by label and ends with the same
 * compact row. State stays with the caller, and every user action leaves through the callbacks.
 */
package com.braretix.coachsante.ui.components

import android.os.Build
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.screens.ShimmerText
import com.braretix.coachsante.ui.screens.SwipeCollapse
import com.braretix.coachsante.ui.screens.tourTarget
import com.braretix.coachsante.ui.theme.LocalHazeState
import com.braretix.coachsante.ui.theme.Lucide
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.HazeStyle
import dev.chrisbanes.haze.HazeTint
import dev.chrisbanes.haze.hazeEffect
import kotlin.collections.listOf
import kotlin.comparisons.maxOf
import kotlin.math.hypot

/** Glass surface: clipped to [shape], blurred or tinted fill, then a 1dp border. */
@Composable
fun Modifier.orbeGlass(
    shape: Shape,
    tint: Color = O.surface(0xB81C1E2A),
    border: Color = O.w(0x1FFFFFFF),
): Modifier {
    // A null haze state sends the surface to the plain tinted fill below, whatever the OS version.
    val hazeState: HazeState? = LocalHazeState.current
    // Clipping first confines both the blur and the fallback fill to the shape.
    val base = clip(shape)
    // Haze blur when a haze state is provided and the OS supports it.
    // Fallback: a tinted fill.
    val glass = if (hazeState != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // The fallback tint given to Haze uses the same 0.94 alpha as the pre-S branch, so
        // surfaces look alike when the blur cannot render.
        base.hazeEffect(
            state = hazeState,
            style = HazeStyle(
                backgroundColor = O.bg,
                tint = HazeTint(tint),
                blurRadius = 24.dp,
                noiseFactor = 0.03f,
                fallbackTint = HazeTint(tint.copy(alpha = 0.94f)),
            ),
        )
    } else {
        // copy replaces the tint's own alpha, so every fallback fill is 94% opaque whatever alpha
        // the caller's color had.
        base.background(tint.copy(alpha = 0.94f))
    }
    // The border is added last so it is drawn on top of the fill, along the same shape.
    return glass.border(1.dp, border, shape)
}

/** Radial gradient filling the parent, reaching its farthest corner. */
private fun Modifier.radialGlow(
    cx: Float,
    cy: Float,
    innerColor: Color,
    midColor: Color,
    midStop: Float,
): Modifier = drawBehind {
    // cx and cy are fractions of the drawn size; for example 0.5 and 0.7 on a 64×64 box give a
    // center of (32, 44.8).
    val center = Offset(size.width * cx, size.height * cy)
    // The radius is the distance to the farthest corner, so the gradient's last stop lands exactly
    // there and no corner is left beyond it; for center (32, 44.8) in 64×64 the top corners are
    // about 55.0 away and the bottom ones about 37.3, so reach is about 55.0.
    val reach = maxOf(
        hypot(center.x, center.y),
        hypot(size.width - center.x, center.y),
        hypot(center.x, size.height - center.y),
        hypot(size.width - center.x, size.height - center.y),
    )
    // The center has innerColor, which blends to midColor at midStop; from there to the edge the
    // color stays flat at midColor. Being in drawBehind, it paints under the node's content.
    drawRect(
        brush = Brush.radialGradient(
            0f to innerColor,
            midStop to midColor,
            1f to midColor,
            center = center,
            radius = reach,
        ),
    )
}

/**
 * Bottom chrome with persistent Orbe emphasis.
 */
@Composable
fun OrbeBottomChrome(
    tabs: List<TabSpec>,
    current: String,
    onTab: (String) -> Unit,
    mood: BuddyMood,
    pillThinking: Boolean = false,
    pillPreview: String? = null,
    onMenu: (Boolean) -> Unit,
    onExpand: () -> Unit,
    onCoach: () -> Unit,
    pages: PagesReveal? = null,
    modifier: Modifier = Modifier
) {
    // The first tab is used when current matches no route, so tabs must not be empty, or first()
    // throws.
    val tab = tabs.firstOrNull { it.route == current } ?: tabs.first()

    BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
        // 84dp is reserved beside the tab bar and the result is floored at zero. Since 332 − 84 =
        // 248, the compact layout is chosen whenever maxWidth is under 332dp: for example 320dp
        // leaves 236dp and goes compact.
        val tabWidth = (maxWidth - 84.dp).coerceAtLeast(0.dp)
        val isSmall = tabWidth < 248.dp

        // The lambda's isSmall is the AnimatedContent state, shadowing the outer value, so during
        // a transition the outgoing and incoming layouts each render with their own flag.
        val content: @Composable AnimatedContentScope.(Boolean) -> Unit = { isSmall ->
            if (isSmall) {
                // Compact pill: the menu is closed before expanding, a long press opens it
                OrbeCompactRow(
                    tab, mood, pillThinking, pillPreview, false,
                    { onMenu(false); onExpand() },
                    onCoach,
                    { onMenu(true) }
                )
            } else {
                // In the wide layout the tab bar takes all width left by weight, while the
                // companion button keeps its fixed 64dp default.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OrbeTabBar(tabs, current, onTab, Modifier.weight(1f), pages = pages)
                    Spacer(Modifier.width(10.dp))
                    OrbeCompanionButton(mood, onClick = onCoach, onLongClick = { onMenu(true) })
                }
            }
        }
        // Crossing the width threshold swaps the layouts with a 520ms fade in and out running at
        // the same time.
        AnimatedContent(
            targetState = isSmall,
            transitionSpec = { fadeIn(tween(520)).togetherWith(fadeOut(tween(520))) },
            label = "orbe-compact-mode",
            content = content,
            modifier = Modifier,
            contentAlignment = Alignment.Center
        )
    }
}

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
    // 32dp corners on a 64dp tall bar make its ends fully round.
    val shape = RoundedCornerShape(32.dp)
    // Le conteneur externe capte le geste de tirage (reconnu depuis n'importe quel onglet).
    // La poignée est superposée en haut-centre.
    val gestured = if (pages != null) {
        // The pointerInput is keyed on pages, so the drag detector restarts when a different
        // PagesReveal is passed. Both branches fix the height at 64dp.
        modifier.height(64.dp).pointerInput(pages) {
            // A tracker lives for each launch of the detector and is reset on every drag start, so
            // the velocity sent on release comes only from the current drag.
            val vt = VelocityTracker()
            // Each vertical delta goes to pages.drag as it arrives. A finished drag releases with
            // the tracked y velocity, positive downward in Compose coordinates; a cancelled one
            // calls release() with no velocity.
            detectVerticalDragGestures(
                onDragStart = { vt.resetTracking() },
                onDragEnd = { pages.release(vt.calculateVelocity().y) },
                onDragCancel = { pages.release() },
                onVerticalDrag = { change, dy -> vt.addPosition(change.uptimeMillis, change.position); pages.drag(dy) },
            )
        }
    } else modifier.height(64.dp)
    // The tabs and the handle share this box; the handle aligns itself to TopCenter.
    Box(modifier = gestured, contentAlignment = Alignment.TopStart) {
        // Sans marge interne verticale : hauteur nette 64 dp.
        Row(
            modifier = Modifier.fillMaxSize().orbeGlass(shape).padding(horizontal = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Tabs share the width equally. A tab is selected only when its route equals current,
            // so a null current highlights none.
            tabs.forEach { tab ->
                val selected = tab.route == current
                // Each tab registers as tour target "tab.<route>". Clipping before the background
                // keeps the highlight rounded, and the 52dp cell sits centered in the 64dp bar.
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
                    // The icon and the label share one tint, so the active tab reads brighter on
                    // both.
                    val tint = if (selected) O.text else O.muted
                    Icon(tab.icon, null, modifier = Modifier.size(20.dp), tint = tint)
                    Text(tab.label, style = OType.micro.copy(color = tint, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium), maxLines = 1)
                }
            }
        }
        // Poignée de tirage (haut-centre), au-dessus de la barre : le tap l'ouvre aussi.
        if (pages != null) {
            // Declared after the Row, the 64×16dp handle is drawn over the tops of the tabs and
            // gets touches in that strip first; a tap opens the pages without dragging.
            Box(
                modifier = Modifier.align(Alignment.TopCenter).size(64.dp, 16.dp)
                    .coachClickable { pages.open() }
                    .semantics { contentDescription = "Ouvrir tes autres pages"; role = Role.Button },
                contentAlignment = Alignment.Center,
            ) {
                // The visible grip is only 34×4dp; the larger parent box is the touch area.
                Box(Modifier.size(34.dp, 4.dp).clip(RoundedCornerShape(2.dp)).background(O.w(0x8CFFFFFF)))
            }
        }
    } // fin wrapper poignée
}


/**
 * Bouton compagnon : blob [OrbeBuddy] qui change d'humeur en fondu.
 */
@Composable
fun OrbeCompanionButton(
    mood: BuddyMood,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)?,
    size: Dp = 64.dp,
) {
    // The haptic handle is read once and used by both the tap and the long-press lambdas.
    val haptic = LocalHapticFeedback.current
    // Order matters: the shadow goes outside the clip, and the glow draws over the solid fill. The
    // glow centered at 50% width and 70% height ends in the same surface color as the fill, so it
    // fades into it by 70% of its reach before the 1dp border is drawn.
    Box(
        Modifier
            .tourTarget("coach")
            .size(size)
            .shadow(18.dp, CircleShape, ambientColor = Color.Black, spotColor = Color.Black)
            .clip(CircleShape)
            .background(O.surface(0xD91C1E2A))
            .radialGlow(0.50f, 0.70f, O.accent(0x59FF8A3D), O.surface(0xD91C1E2A), 0.70f)
            .border(1.dp, O.w(0x24FFFFFF), CircleShape)
            .combinedClickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = ripple(),
                onClickLabel = "Demander à Halyn",
                onLongClickLabel = if (onLongClick != null) "Actions rapides" else null,
                onLongClick = onLongClick?.let { long -> { haptic.performHapticFeedback(HapticFeedbackType.LongPress); long() } },
            ) {
                // A tap gives a light TextHandleMove tick before onClick. A long press gives a
                // LongPress buzz before its callback, and a null onLongClick disables the long
                // press and its accessibility label.
                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                onClick()
            }
            .semantics(mergeDescendants = false) {
                contentDescription = "Demander à Halyn"
                role = Role.Button
            },
        contentAlignment = Alignment.Center
    ) {
        // The buddy scales with the button: 64dp × 0.5625 = 36dp. Each mood change cross-fades.
        Crossfade(targetState = mood, label = "humeur") { m -> OrbeBuddy(m, size * 0.5625f) }
    }
}

// Round 58dp button: solid with a stronger shadow when white, glass otherwise.
@Composable
private fun OrbeRound(
    icon: ImageVector,
    description: String,
    onClick: () -> Unit,
    white: Boolean = false
) {
    val shape = CircleShape
    // The white variant gets a 14dp shadow and a solid fill; the glass one gets 10dp and the
    // shared glass modifier with a denser tint.
    Box(
        modifier = Modifier
            .size(58.dp)
            .shadow(if (white) 14.dp else 10.dp, shape, ambientColor = Color.Black, spotColor = Color.Black)
            .then(
                if (white) Modifier.clip(shape).background(O.text)
                else Modifier.orbeGlass(shape, tint = O.surface(0xD9282A38), border = O.w(0x24FFFFFF))
            )
            .coachClickable(onClick = onClick)
            .semantics {
                contentDescription = description
                role = Role.Button
            },
        contentAlignment = Alignment.Center
    ) {
        // The icon tint is inverted against the fill, so it stays readable on both variants.
        Icon(icon, null, Modifier.size(24.dp), tint = if (white) O.bg else O.text)
    }
}

/**
 * The bottom chrome uses this row with menuOpen false, which shows a plus button. The quick sheet
 * uses it with menuOpen true, which shows a white close button. The current tab's icon is on the
 * left and the ask pill takes the width left between the two 58dp buttons.
 */
@Composable
private fun OrbeCompactRow(
    tab: com.braretix.coachsante.ui.components.TabSpec,
    mood: BuddyMood,
    thinking: Boolean,
    preview: String?,
    menuOpen: Boolean,
    onTabs: () -> Unit,
    onCoach: () -> Unit,
    onMenu: () -> Unit
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        OrbeRound(tab.icon, "Afficher les onglets (${tab.label})", onTabs)
        Spacer(Modifier.width(10.dp))
        OrbeAskPill(
            mood = mood,
            onClick = onCoach,
            modifier = Modifier.weight(1f),
            height = 58.dp,
            thinking = thinking,
            preview = preview,
            buddy = 34.dp,
            textSize = 17
        )
        Spacer(Modifier.width(10.dp))
        // Both variants call the same onMenu; what it does depends on the caller, which passes
        // onMenu(true) from the chrome and onClose from the sheet.
        if (menuOpen) OrbeRound(Lucide.x, "Fermer le menu", onMenu, white = true)
        else OrbeRound(Lucide.plus, "Actions rapides", onMenu)
    }
}

// Pill-shaped button that shows the buddy's mood and a preview, thinking or prompt text.
@Composable
fun OrbeAskPill(
    mood: BuddyMood, onClick: () -> Unit, modifier: Modifier = Modifier,
    height: Dp = 58.dp,
    text: String = "Demandez à Halyn",
    thinking: Boolean = false,
    preview: String? = null,
    buddy: Dp = 34.dp,
    /** Taille du texte de l'invite. */
    textSize: Int = 17
) {
    // 50 percent corners on any height give a full capsule.
    val pill = RoundedCornerShape(50)
    // The accessibility text prefers the preview over the prompt, matching what is shown.
    val desc = preview ?: text
    // The semantics modifier is rebuilt only when preview or text changes, the only inputs desc
    // uses.
    val semanticsModifier = remember(preview, text) {
        Modifier.semantics(mergeDescendants = true) {
            contentDescription = desc
            role = Role.Button
        }
    }
    // The shadow is not clipped, and the glass modifier does the clipping. The glow at 18% width
    // and 70% height fades to transparent by 55% of its reach. Padding comes after the click
    // modifier, so the whole pill, padding included, is tappable.
    Row(
        modifier
            .height(height)
            .shadow(10.dp, pill, clip = false, ambientColor = Color.Black, spotColor = Color.Black)
            .orbeGlass(pill, O.surface(0xD9282A38), O.w(0x24FFFFFF))
            .radialGlow(cx = 0.18f, cy = 0.7f, innerColor = O.accent(0x47FF8A3D), midColor = Color.Transparent, midStop = 0.55f)
            .coachClickable(onClick = onClick)
            .padding(horizontal = 12.dp)
            .then(semanticsModifier),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Crossfade(mood, label = "humeur") { m -> OrbeBuddy(m, size = buddy) }
        Spacer(Modifier.width(12.dp))
        // L'extrait en cours ; à défaut, l'invite.
        when {
            // Order decides what shows: a non-null preview wins even while thinking is true;
            // otherwise thinking shows the shimmer, and only then is the prompt text shown.
            preview != null -> Text(
                preview, style = OType.caption.copy(color = O.text),
                maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
            // Texte scintillant pendant la réflexion.
            thinking -> ShimmerText(
                "Halyn réfléchit…", OType.body.copy(fontSize = textSize.sp),
            )
            else -> Text(
                text, style = OType.body.copy(color = O.muted, fontSize = textSize.sp),
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Halyn's reply bubble: a shimmer while there is no preview yet, else the head of his last reply
 * clamped to three lines. Tapping it calls [onClick].
 */
@Composable
private fun OrbeReplyPeek(
    thinking: Boolean,
    preview: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(20.dp, 20.dp, 6.dp, 20.dp) // tighter bottom-end corner
    // Width is capped at 300dp. The says gradient is laid over the glass fill, and padding after
    // the click modifier keeps the edges tappable.
    Box(
        modifier
            .widthIn(max = 300.dp)
            .shadow(12.dp, shape, ambientColor = Color.Black, spotColor = Color.Black)
            .orbeGlass(shape, O.surface(0xE61C1E2A))
            .background(Brush.linearGradient(O.says))
            .coachClickable(onClick = onClick)
            .semantics(mergeDescendants = true) {
                role = Role.Button
                // Without a preview, the description falls back to the thinking phrase, matching
                // the shimmer below.
                contentDescription = preview ?: "Halyn réfléchit"
            }
            .padding(horizontal = 14.dp, vertical = 10.dp),
    ) {
        if (preview != null) {
            // Clamped to three lines, ellipsized.
            Text(
                text = preview,
                style = OType.caption.copy(color = O.text, fontSize = 14.sp, lineHeight = 20.sp),
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
        } else {
            // No preview yet: shimmer.
            ShimmerText("Halyn réfléchit…", OType.bodyStrong)
        }
    }
}

// ── Per-surface quick sheet ───────────────────────────────────────────────────


// ── The quick sheet ───────────────────────────────────────────────────────────
//  32dp top corners, a fading top rim and a custom drag handle.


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
    // onClose serves both as the dismiss request and, further down, as the row's close button and
    // the callback run before each action.
    ModalBottomSheet(onDismissRequest = onClose) {
        Column(
            Modifier
                .fillMaxWidth()
                .drawBehind {
                    // halo radial centré à 51 % de la largeur, 200dp du haut
                    val center = Offset(size.width * 0.51f, 200.dp.toPx())
                    // The oval is 300×260dp around the halo center, and the gradient radius is
                    // 150dp. So it fades out exactly at the left and right edges, but at the top
                    // and bottom it is cut at 130dp, before reaching full transparency.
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
                // Actions are split into rows of three; for example 7 actions give rows of 3, 3
                // and 1.
                actions.chunked(3).forEach { row ->
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
                        // onClose is called before the action's own onClick, so the sheet is asked
                        // to dismiss first; the spacers that follow give a short last row the same
                        // column widths, e.g. two for a row of one.
                        row.forEach { a -> QuickItem(a, Modifier.weight(1f)) { onClose(); a.onClick() } }
                        // cellules vides pour garder la grille à 3 colonnes
                        repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }

            // The bottom row is built with menuOpen true, so its right button is the close variant
            // wired to onClose, while onTabs and onCoach pass straight through.
            Spacer(Modifier.height(30.dp))
            // ligne basse compacte
            OrbeCompactRow(tab, mood, thinking, preview, true, onTabs, onCoach, onClose)
        }
    }
}

@Composable
private fun QuickItem(
    action: QuickAction,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // The click modifier wraps the padding, so the 4dp gap on each side is still part of the tap
    // area. Merged semantics lets the label below describe the button.
    Column(
        modifier = modifier
            .coachClickable(onClick = onClick)
            .semantics(mergeDescendants = true) { role = Role.Button }
            // Horizontal padding between adjacent items.
            .padding(horizontal = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A companion action ignores quickLook and its icon: it always shows a neutral buddy over
        // a glow.
        if (action.companion) {
            // The companion shows the buddy directly over a radial glow
            // instead of a filled badge.
            Box(
                modifier = Modifier
                    .size(64.dp)
                    .drawBehind {
                        // The glow is centered at 60% of the height with a radius of 55% of the
                        // width. The oval runs from 15% to 105% of the height, so it reaches just
                        // below the unclipped 64dp box.
                        val glow = Brush.radialGradient(
                            colors = listOf(O.accent(0x59FF8A3D), Color.Transparent),
                            center = Offset(size.width / 2f, size.height * 0.6f),
                            radius = size.width * 0.55f,
                        )
                        drawOval(
                            brush = glow,
                            topLeft = Offset(0f, size.height * 0.15f),
                            size = Size(size.width, size.height * 0.9f),
                        )
                    },
                contentAlignment = Alignment.Center,
            ) {
                OrbeBuddy(mood = BuddyMood.NEUTRAL, size = 62.dp)
            }
        } else {
            // The look is picked by the exact label text, so renaming a label changes its styling.
            val look = quickLook(action.label)
            // The hero action gets an accent halo; the others have none.
            Box(
                modifier = Modifier
                    .size(64.dp)
                    .then(
                        if (look.hero) {
                            // The shadow is applied before the clip, so the accent halo spreads
                            // outside the disc.
                            Modifier.shadow(
                                elevation = 14.dp,
                                shape = CircleShape,
                                ambientColor = O.accent(0xFFFF8A3D),
                                spotColor = O.accent(0xFFFF8A3D),
                            )
                        } else {
                            Modifier
                        }
                    )
                    .clip(CircleShape)
                    .background(look.fill)
                    .then(
                        // Optional 1dp outline when the look defines a border color.
                        look.border?.let { Modifier.border(1.dp, it, CircleShape) }
                            ?: Modifier
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // A hero action ignores action.icon and always draws the play glyph.
                if (look.hero) {
                    // The hero action shows a play triangle instead of its icon.
                    PlayGlyph(color = look.icon, modifier = Modifier.size(26.dp))
                } else {
                    // A null icon leaves the colored disc empty.
                    action.icon?.let { icon ->
                        Icon(
                            imageVector = icon,
                            contentDescription = null,
                            modifier = Modifier.size(26.dp),
                            tint = look.icon,
                        )
                    }
                }
            }
        }
        // This label is shared by both branches, so companion items are captioned the same way.
        Text(
            text = action.label,
            modifier = Modifier.padding(top = 8.dp),
            style = OType.small.copy(
                color = O.text,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                // Labels may wrap to two centered lines.
                lineHeight = 17.sp,
            ),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Matching is exact and case-sensitive, and unknown labels get the else look. Only "Voix" is a
 * hero, "Récit" and "Accueil" share one look, and "Fiche" matches the else look; "Voix" and
 * "Réglages" pass no border.
 */
private fun quickLook(label: String): QuickLook = when (label) {
    "Voix" -> QuickLook(
        fill = Brush.linearGradient(listOf(O.accent(0xFF0F2538), O.accent(0xFF102033))),
        icon = O.ice,
        hero = true,
    )
    "Récit" -> QuickLook(
        fill = Brush.linearGradient(listOf(O.primary(), O.primary2())),
        icon = O.marine,
        border = O.payoff,
    )
    "Fiche" -> QuickLook(
        fill = Brush.linearGradient(listOf(O.marine, O.white)),
        icon = O.payoff,
        border = O.primary(),
    )
    "Confiance" -> QuickLook(
        fill = Brush.linearGradient(listOf(O.ice, O.white)),
        icon = O.accent(0xFF0D9E84),
        border = O.accent(0xFF0D9E84),
    )
    "Inspiration" -> QuickLook(
        fill = Brush.linearGradient(listOf(O.paper, O.ice)),
        icon = O.text,
        border = O.marine,
    )
    "Réglages" -> QuickLook(
        fill = Brush.linearGradient(listOf(O.e2, O.white)),
        icon = O.text,
    )
    "Accueil" -> QuickLook(
        fill = Brush.linearGradient(listOf(O.primary(), O.primary2())),
        icon = O.marine,
        border = O.payoff,
    )
    else -> QuickLook(
        fill = Brush.linearGradient(listOf(O.marine, O.white)),
        icon = O.payoff,
        border = O.primary(),
    )
}

/** Play glyph (right-pointing triangle). */
@Composable
private fun PlayGlyph(color: Color, modifier: Modifier) {
    // Nudged right of the optical center so it reads as centered in the disc.
    Canvas(modifier) {
        // Sizes are read from the canvas, so the glyph scales with the modifier's size.
        val w = size.width
        val h = size.height
        val path = androidx.compose.ui.graphics.Path().apply {
            // The vertices (0.38, 0.22), (0.38, 0.78) and (0.82, 0.50) put the triangle's centroid
            // at x ≈ 0.527, just right of center; on 26dp that spans about 9.9dp to 21.3dp
            // horizontally.
            moveTo(w * 0.38f, h * 0.22f)
            lineTo(w * 0.38f, h * 0.78f)
            lineTo(w * 0.82f, h * 0.50f)
            close()
        }
        drawPath(path, color)
    }
}


// Reply bubble shown while the assistant is thinking or has a preview, with its buddy,
// text and close button.
@Composable
fun OrbeReplyBubbleOrbe(
    thinking: Boolean,
    preview: String?,
    onOpen: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The tight 6dp corner is bottom-start, the corner next to the buddy drawn to its left.
    val sheetShape = RoundedCornerShape(20.dp, 20.dp, 20.dp, 6.dp)
    Row(
        modifier            = modifier.fillMaxWidth(),
        verticalAlignment   = Alignment.Bottom,
    ) {
        // The buddy's mood comes only from thinking: THINKING while it is set, HAPPY otherwise.
        OrbeBuddy(
            mood      = if (thinking) BuddyMood.THINKING else BuddyMood.HAPPY,
            size      = 46.dp,
        )
        Spacer(Modifier.width(6.dp))
        // with(SwipeCollapse) brings its collapse extension into scope; the bubble is wired to
        // onClose through it, alongside the explicit close button.
        Row(
            modifier = with(SwipeCollapse) {
                Modifier
                    .weight(1f)
                    .shadow(12.dp, sheetShape, ambientColor = Color.Black, spotColor = Color.Black)
                    .orbeGlass(sheetShape, O.surface(0xE61C1E2AL))
                    .background(Brush.linearGradient(O.says))
                    .collapse(true, onClose)
            }
                .coachClickable(onClick = onOpen)
                .padding(start = 14.dp, top = 10.dp, end = 6.dp, bottom = 10.dp)
                .semantics(mergeDescendants = true) {
                    role = Role.Button
                    contentDescription = preview ?: "Halyn réfléchit"
                },
            verticalAlignment   = Alignment.Top,
        ) {
            // The text takes all width left by weight, so the 28dp close button always keeps its
            // place at the end.
            Box(Modifier.weight(1f)) {
                if (preview != null)
                    Text(preview, style = OType.caption.copy(color = O.text,
                        fontSize = 14.sp, lineHeight = 20.sp),
                        maxLines = 3, overflow = TextOverflow.Ellipsis)
                else ShimmerText("Halyn réfléchit…", OType.bodyStrong)
            }
            // The close button has its own click modifier nested in the bubble's, so a tap on it
            // calls onClose and not onOpen.
            Box(
                Modifier.size(28.dp)
                    .clip(CircleShape)
                    .coachClickable(onClick = onClose)
                    .semantics { contentDescription = "Fermer" },
                contentAlignment = Alignment.Center,
            ) {
                // The 14dp icon is centered in a 28dp circle, which gives a larger tap area than
                // the glyph itself.
                Icon(Lucide.x, null, Modifier.size(14.dp), O.text3)
            }
        }
    }
}
