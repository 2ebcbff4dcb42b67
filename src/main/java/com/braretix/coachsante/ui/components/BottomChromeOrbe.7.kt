package com.braretix.coachsante.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.screens.ShimmerText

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
    Box(
        modifier
            .widthIn(max = 300.dp)
            .shadow(12.dp, shape, ambientColor = Color.Black, spotColor = Color.Black)
            .orbeGlass(shape, O.surface(0xE61C1E2A))
            .background(Brush.linearGradient(O.says))
            .coachClickable(onClick = onClick)
            .semantics(mergeDescendants = true) {
                role = Role.Button
                // The description follows preview, not thinking, so a null preview always reads as
                // the thinking sentence.
                contentDescription = preview ?: "Halyn réfléchit"
            }
            .padding(horizontal = 14.dp, vertical = 10.dp),
    ) {
        // The branch tests preview, not thinking, so a preview that arrives while thinking is
        // still true replaces the shimmer.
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


private fun quickLook(label: String): QuickLook {
    // Matching uses substrings of the lowercased label, and the first branch that matches wins. A
    // label holding both "séance" and "nuit" therefore gets the effort look, so reordering the
    // branches changes the results.
    val l = label.lowercase()
    return when {
        "démarrer" in l || "séance" in l -> QuickLook(
            brush = Brush.linearGradient(O.effort),
            rim = null,
            ink = O.surface(0xFF1A0F0A),
            onAccent = true,
        )
        "journal" in l -> quickLookSoft(0xFFFFC94A, ink = 0xFFFFC27E)
        "bilan" in l || "sang" in l -> quickLookSoft(0xFF4FD8A0, ink = 0xFF7FE6B8)
        "créer" in l -> quickLookSoft(0xFFFF8A3D, rimA = 0.24f, ink = 0xFFFFB27A)
        "nuit" in l -> QuickLook(
            brush = Brush.linearGradient(
                listOf(O.accent(0x477C8CFF), O.surface(0x662E2C72)),
                start = Offset(0f, 0f), end = Offset(40f, 180f),
            ),
            rim = O.accent(0x47B9A6FF), ink = O.accent(0xFFD2C6FF), glow = true,
        )
        "alarme" in l -> quickLookSoft(0xFF7C8CFF, 0.14f, 0.24f, 0xFFB9A6FF)
        else -> QuickLook(
            brush = Brush.linearGradient(listOf(O.w(0x14FFFFFF), O.w(0x14FFFFFF))),
            rim = O.w(0x1AFFFFFF), ink = O.text,
        )
    }
}

/** A soft look: the colour at low alpha for the fill and the rim, with a solid icon ink. */
private fun quickLookSoft(
    c: Long,
    bgA: Float = 0.12f,
    rimA: Float = 0.22f,
    ink: Long,
) = QuickLook(
    brush = Brush.linearGradient(listOf(Color(c).copy(alpha = bgA), Color(c).copy(alpha = bgA))),
    rim = Color(c).copy(alpha = rimA),
    ink = Color(ink),
)

// ── The quick sheet ───────────────────────────────────────────────────────────
//  32dp top corners, a fading top rim and a custom drag handle.

@OptIn(ExperimentalMaterial3Api::class)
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
                    text = tab.title.uppercase(),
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
                    if (tab.id == CoachTabSpec.COACH_ID) {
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
