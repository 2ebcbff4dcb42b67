// Other versions of the tab bar (with an OrbeConfig) and of the quick sheet (with QuickChip pages), which no
// caller uses and whose helpers (OrbeConfig, TabTile, companionMoodFor, QuickChip, CoachTabSpec, OrbeSpace)
// stand nowhere in the tree; BottomChromeOrbe.kt keeps the versions the bottom chrome calls.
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

@Composable
private fun OrbeTabBar(
    items: List<TabSpec>,
    left: List<TabSpec>,
    right: List<TabSpec>,
    active: String,
    cfg: OrbeConfig,
    onTab: (String) -> Unit,
    onCompanion: () -> Unit,
    onLongCompanion: (() -> Unit)?,
    orbAlways: Boolean,
    orbMood: BuddyMood,
    activeDot: Boolean,
) {
    // 60.dp when orbAlways or the style is "orb", otherwise 58.dp.
    val orbSize = if (orbAlways || cfg.companionStyle == "orb") 60.dp else 58.dp
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A tile counts as active only when its route equals active exactly.
        left.forEach { t ->
            Box(Modifier.weight(1f)) { TabTile(t, active == t.route, cfg, { onTab(t.route) }, activeDot) }
        }
        // The companion takes one weighted slot like a tab, so it sits centred only when left and
        // right hold equally many tabs.
        Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
            OrbeCompanionButton(
                mood = companionMoodFor(cfg),
                onClick = onCompanion,
                onLongClick = onLongCompanion,
                size = orbSize,
            )
        }
        right.forEach { t ->
            Box(Modifier.weight(1f)) { TabTile(t, active == t.route, cfg, { onTab(t.route) }, activeDot) }
        }
    }
}

@Composable
private fun OrbeQuickSheet(
    actions: List<QuickAction>,
    tab: TabSpec,
    mood: BuddyMood,
    thinking: Boolean,
    preview: String?,
    onClose: () -> Unit,
    onTabs: () -> Unit,
    onCoach: () -> Unit,
    bottom: Dp,
) {
    // This one radius sets both top corners of the sheet shape, which the clip, background and
    // border all reuse.
    val radius = 32.dp
    val sheetShape = RoundedCornerShape(topStart = radius, topEnd = radius)
    // The container is transparent because the surface colour and rim are drawn by the modifier
    // below. Clipping to sheetShape first makes that background and border follow the 32dp
    // corners.
    ModalBottomSheet(
        onDismissRequest = onClose,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Color.Transparent,
        dragHandle = {
            // A soft pill with a shadow.
            Box(
                Modifier
                    .padding(top = 12.dp, bottom = 6.dp)
                    .size(width = 44.dp, height = 6.dp)
                    .shadow(10.dp, CircleShape)
                    .clip(CircleShape)
                    .background(O.w(0x40FFFFFF)),
            )
        },
        shape = sheetShape,
        contentColor = O.text,
        scrimColor = O.scrim(0x6205060C),
        // The sheet's own surface colour, with a top rim fading out.
        modifier = Modifier
            .clip(sheetShape)
            .background(O.surface(0xEB161720))
            .border(
                1.dp,
                Brush.verticalGradient(
                    listOf(O.w(0x1FFFFFFF), Color.Transparent),
                    endY = 160f,
                ),
                sheetShape,
            ),
        content = {
            Column(Modifier.fillMaxWidth().padding(horizontal = OrbeSpace.lg, vertical = 18.dp)) {
                // Section label.
                Text(
                    text = tab.label.uppercase(),
                    style = OType.label,
                    color = O.textGhost,
                )
                // The latest reply, an ellipsis while thinking, else blank.
                Text(
                    text = preview ?: (if (thinking) "…" else ""),
                    style = OType.body.copy(color = O.textDim, lineHeight = 24.sp),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 14.dp),
                )
                // The actions, paged, with dots below.
                val quickPages = remember(actions) { actions.chunked(5) }
                // With no actions, chunked(5) yields no pages, so the pager shows nothing at all:
                // neither the wide coach chip nor any dots. For example, 12 actions give pages of
                // 5, 5 and 2, and three dots.
                val quickPager = rememberPagerState(pageCount = { quickPages.size })
                // Each page holds up to five actions and then repeats the wide chip, so that chip
                // is on every page.
                HorizontalPager(state = quickPager, modifier = Modifier.fillMaxWidth()) { pg ->
                    quickPages[pg].forEach { action ->
                        // Actions whose id starts with "go-" are lit.
                        QuickChip(
                            action.icon,
                            action.label,
                            lit = action.id.startsWith("go-"),
                            onClick = { action.onClick(); onClose() },
                        )
                    }
                    // The last, wide chip leads to the coach, or back to the tabs from it.
                    if (tab.route == CoachTabSpec.COACH_ID) {
                        // The sheet is closed before onCoach runs, so the action never fires with
                        // the sheet still open.
                        QuickChip(Icons.Outlined.AutoAwesome, "Discuter dehors", lit = true, wide = true) {
                            onClose(); onCoach()
                        }
                    } else {
                        // As above, the sheet is closed before onTabs runs.
                        QuickChip(Icons.Outlined.AutoAwesome, "Depuis le Coach", lit = true, wide = true) {
                            onClose(); onTabs()
                        }
                    }
                }
                Box(
                    Modifier.padding(top = 10.dp).fillMaxWidth().height(6.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    androidx.compose.foundation.layout.Row(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                        // There is one dot per page. The current page's dot widens from 6dp to
                        // 14dp and keeps the 6dp height of the row box.
                        repeat(quickPages.size) { i ->
                            Box(
                                Modifier.size(if (i == quickPager.currentPage) 14.dp else 6.dp, 6.dp)
                                    .clip(CircleShape)
                                    .background(if (i == quickPager.currentPage) O.accent(0xB84EDEB4) else O.w(0x33FFFFFF)),
                            )
                        }
                    }
                }
                // The bottom inset plus 28dp of slack. For example, a 34dp inset gives a 62dp
                // spacer.
                Spacer(Modifier.height(bottom + 28.dp)) // room for the bottom inset
            }
        },
    )
}
