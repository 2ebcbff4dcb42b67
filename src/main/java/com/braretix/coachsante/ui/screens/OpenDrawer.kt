/*
 * Suspends until the Material drawer state finishes animating open.
 */
package com.braretix.coachsante.ui.screens

import androidx.compose.material3.DrawerState

private suspend fun openDrawer(drawer: DrawerState) { drawer.open() }
