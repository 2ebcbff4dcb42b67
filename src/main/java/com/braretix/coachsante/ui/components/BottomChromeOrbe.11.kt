package com.braretix.coachsante.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.screens.ShimmerText
import com.braretix.coachsante.ui.screens.SwipeCollapse
import com.braretix.coachsante.ui.theme.Lucide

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
    // The nearly square bottom-start corner sits next to the buddy, which is bottom-aligned to its
    // left. The same shape is reused for shadow and glass so their outlines match.
    val sheetShape = RoundedCornerShape(20.dp, 20.dp, 20.dp, 6.dp)
    Row(
        modifier            = modifier.fillMaxWidth(),
        verticalAlignment   = Alignment.Bottom,
    ) {
        // The mood follows only thinking, so a preview can show under a thinking buddy.
        OrbeBuddy(
            mood      = if (thinking) BuddyMood.THINKING else BuddyMood.HAPPY,
            size      = 46.dp,
        )
        Spacer(Modifier.width(6.dp))
        // Padding comes after coachClickable, so the tap target includes the padded area.
        Row(
            modifier = SwipeCollapse.collapse(
                Modifier
                    .weight(1f)
                    .shadow(12.dp, sheetShape, ambientColor = Color.Black, spotColor = Color.Black)
                    .orbeGlass(sheetShape, O.surface(0xE61C1E2AL))
                    .background(Brush.linearGradient(O.says)),
                true,
                onClose,
            )
                .coachClickable(onClick = onOpen)
                .padding(start = 14.dp, top = 10.dp, end = 6.dp, bottom = 10.dp)
                .semantics(mergeDescendants = true) {
                    role = Role.Button
                    contentDescription = preview ?: "Halyn réfléchit"
                },
            verticalAlignment   = Alignment.Top,
        ) {
            // The weight keeps the close button pinned at the end, even when the text is long.
            Box(Modifier.weight(1f)) {
                // An empty preview still takes this branch and renders empty text rather than the
                // shimmer.
                if (preview != null)
                    Text(preview, style = OType.caption.copy(color = O.text,
                        fontSize = 14.sp, lineHeight = 20.sp),
                        maxLines = 3, overflow = TextOverflow.Ellipsis)
                else ShimmerText("Halyn réfléchit…", OType.bodyStrong)
            }
            Box(
                Modifier.size(28.dp)
                    .clip(CircleShape)
                    .coachClickable(onClick = onClose)
                    .semantics { contentDescription = "Fermer" },
                contentAlignment = Alignment.Center,
            ) {
                // A null description avoids repeating "Fermer" from the enclosing box.
                Icon(Lucide.x, null, Modifier.size(14.dp), O.text3)
            }
        }
    }
}
