package com.braretix.coachsante.ui.screens

import androidx.compose.ui.Modifier

/**
 * Accès au geste « glisser vers le bas pour réduire ».
 * Passer `false` désactive.
 */
object SwipeCollapse {
    /**
     * Brings swipeDownToCollapse into scope when used within with(SwipeCollapse).
     */
    fun Modifier.collapse(enabled: Boolean, onCollapse: () -> Unit): Modifier =
        swipeDownToCollapse(enabled, onCollapse)
}
