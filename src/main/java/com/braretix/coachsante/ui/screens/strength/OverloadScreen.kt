package com.braretix.coachsante.ui.screens.strength

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.braretix.coachsante.AppContainer

/** Surcharge progressive — délègue à [OverloadOrbe]. */
@Composable
fun OverloadScreen(container: AppContainer, onBack: () -> Unit, onAsk: () -> Unit) =
    OverloadOrbe(container, onBack, onAsk)

/** Bandeau de surcharge progressive ; [onOpen] ouvre l'écran. */
@Composable
fun OverloadBanner(container: AppContainer, onOpen: () -> Unit, modifier: Modifier = Modifier) =
    OverloadBannerOrbe(container, onOpen, modifier)
