/*
 * Saves the current points config with its monthly cap replaced by the cap text the user typed.
 */
package com.braretix.coachsante.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.points.PointsConfig

suspend fun orbeBudgetSave(container: AppContainer, cfgDelegate: State<PointsConfig>, capDelegate: MutableState<String>) {
    // A comma decimal such as "12,5" parses as 12.5, while empty or non-numeric text stores a null
    // cap.
    container.space.points.config.save(
        cfgDelegate.value.copy(
            monthlyCapUsd = capDelegate.value.replace(',', '.').toDoubleOrNull(),
        ),
    )
}
