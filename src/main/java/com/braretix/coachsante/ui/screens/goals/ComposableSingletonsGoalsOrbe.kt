/*
 * Holds three fixed composable lambdas: a section title for lazy-list item content and two
 * alarm-clock icons in the soft sleep tint, sized 16 dp and 22 dp, for use as Box content.
 */
package com.braretix.coachsante.ui.screens.goals

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OrbeSectionTitle
import com.braretix.coachsante.ui.theme.Lucide

/**
 * Emits only the section title, so it can be passed directly as a lazy list item's content.
 */
internal val `lambda-104421089`: @Composable LazyItemScope.() -> Unit = {
    OrbeSectionTitle("Semaine par semaine")
}

internal val `lambda-521392135`: @Composable BoxScope.() -> Unit = {
    Icon(
        imageVector = Lucide.AlarmClock,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
        tint = O.sleepSoft,
    )
}

/**
 * Same icon as the 16 dp version, only larger.
 */
internal val `lambda-1578119637`: @Composable BoxScope.() -> Unit = {
    Icon(
        imageVector = Lucide.AlarmClock,
        contentDescription = null,
        modifier = Modifier.size(22.dp),
        tint = O.sleepSoft,
    )
}
