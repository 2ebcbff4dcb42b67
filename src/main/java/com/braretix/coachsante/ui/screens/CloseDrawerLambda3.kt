/*
 * Wraps a drawer state so that invoking it suspends until the drawer finishes closing.
 */
package com.braretix.coachsante.ui.screens

import androidx.compose.material3.DrawerState

private class CloseDrawerLambda3(
    private val drawer: DrawerState,
) {
    suspend operator fun invoke() {
        drawer.close()
    }
}
