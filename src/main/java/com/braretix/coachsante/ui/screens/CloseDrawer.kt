/*
 * Suspends until the Material drawer state finishes animating closed.
 */
package com.braretix.coachsante.ui.screens

import androidx.compose.material3.DrawerState

private suspend fun closeDrawer(drawer: DrawerState) {
    drawer.close()
}
