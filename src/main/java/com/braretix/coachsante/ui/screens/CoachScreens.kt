package com.braretix.coachsante.ui.screens

import androidx.compose.runtime.Composable

import com.braretix.coachsante.AppContainer

/** Le flux des points. [onOpen] ouvre le point. */
@Composable
fun PointsFeedScreen(container: AppContainer, onBack: () -> Unit, onOpen: (Long) -> Unit) {
    // All three arguments are forwarded unchanged to PointsFeedOrbe.
    PointsFeedOrbe(container = container, onBack = onBack, onOpen = onOpen)
}
