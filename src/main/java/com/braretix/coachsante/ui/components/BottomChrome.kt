/*
 * Draws the bottom navigation by forwarding tabs, the current route, mood, pill state and page
 * reveal to OrbeBottomChrome. While menuOpen is true, it also shows OrbeQuickSheet with the
 * navigation bar's bottom inset, the tab whose route matches current and the quick actions. If no
 * route matches, the sheet gets the first tab, so tabs must not be empty. Each sheet callback
 * first closes the menu with onMenu(false), then calls onExpand or onCoach.
 */
package com.braretix.coachsante.ui.components

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Délègue à l'implémentation « orbe ». */
@Composable
fun BottomChrome(
    tabs: List<TabSpec>,
    current: String,
    compact: Boolean,
    onExpand: () -> Unit,
    menuOpen: Boolean,
    onMenu: (Boolean) -> Unit,
    actions: List<QuickAction>,
    onTab: (String) -> Unit,
    onCoach: () -> Unit,
    modifier: Modifier = Modifier,
    mood: BuddyMood = BuddyMood.NEUTRAL,
    bubble: (@Composable () -> Unit)? = null,
    pillThinking: Boolean = false,
    pillPreview: String? = null,
    pages: PagesReveal? = null,
) {
    OrbeBottomChrome(
        tabs = tabs, current = current, onTab = onTab, mood = mood, pillThinking = pillThinking,
        pillPreview = pillPreview, onMenu = onMenu, onExpand = onExpand, onCoach = onCoach,
        pages = pages, modifier = modifier,
    )
    // « Actions rapides » : ouvertes par l'appui long du compagnon ou le « + » de la barre compacte.
    if (menuOpen) OrbeQuickSheet(
        WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding(),
        tabs.firstOrNull { it.route == current } ?: tabs.first(), mood, pillThinking, pillPreview, actions,
        onTabs = { onMenu(false); onExpand() }, onCoach = { onMenu(false); onCoach() }, onClose = { onMenu(false) },
    )
}
