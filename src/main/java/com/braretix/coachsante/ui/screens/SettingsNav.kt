package com.braretix.coachsante.ui.screens

/**
 * Navigation callbacks for the settings hub and its sub-screens.
 */
class SettingsNav(
    val back: () -> Unit,
    val profile: () -> Unit,
    val intelligence: () -> Unit,
    val budget: () -> Unit,
    val travel: () -> Unit,
    val breaks: () -> Unit = {},
    val permissions: () -> Unit,
    val sources: () -> Unit,
    val diagnostic: () -> Unit,
    val alarm: () -> Unit,
    val about: () -> Unit,
    val calendar: () -> Unit = {},
    val account: () -> Unit = {},
    val data: () -> Unit = {},
    val tour: () -> Unit = {},
    val apple: () -> Unit = {},
    // Falls back to the Apple entry when no dedicated watch callback is given.
    val watch: () -> Unit = apple,
    val points: () -> Unit = {},
    val notifications: () -> Unit = {},
    val display: () -> Unit = {},
    val privacy: () -> Unit = {},
)
