package com.braretix.coachsante.ui.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.dp

/**
 * Visual snapshot of what the compact Orbe pill has to reveal when the pages
 * open on swipe.
 */
data class PagesReveal(
    val openProgress: Float = 0f,
    val majorPage: Page? = null,
    val minorPage: Page? = null,
    val minorFraction: Float = 0f,
    val names: Map<Page, String> = emptyMap()
)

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
    pages: PagesReveal = PagesReveal(),
    modifier: Modifier = Modifier
) {
    /**
     * An unknown id falls back to the first tab. An empty list throws here.
     */
    val tab = tabs.firstOrNull { it.id == current } ?: tabs.first()

    BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
        // Example: maxWidth 320.dp leaves 236.dp, below 248.dp, so the compact pill is shown.
        // Clamping keeps widths under 84.dp at zero instead of negative.
        val tabWidth = (maxWidth - 84.dp).coerceAtLeast(0.dp)
        val isSmall = tabWidth < 248.dp

        // The parameter shadows the outer isSmall on purpose. During the fade, AnimatedContent
        // calls this for both the outgoing and incoming state, so each copy must branch on its own
        // value.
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
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OrbeTabBar(tabs, current, onTab, Modifier.weight(1f), pages = pages)
                    Spacer(Modifier.width(10.dp))
                    OrbeCompanionButton(mood, onClick = onCoach, onLongClick = { onMenu(true) })
                }
            }
        }
        // Both directions crossfade over 520 ms whenever the width crosses the threshold.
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
