package com.braretix.coachsante.ui.screens.strength

import androidx.compose.runtime.Composable

/** Feuille de ressenti. [kicker] libellé optionnel. Le corps réel est [FeelingSheetOrbe]. */
@Composable
fun FeelingSheet(
    onPick: (Feeling) -> Unit,
    onSkip: () -> Unit,
    onContinue: () -> Unit,
    kicker: String? = null,
    onRpe: ((Int) -> Unit)? = null,
) = FeelingSheetOrbe(onPick, onSkip, onContinue, kicker, onRpe = onRpe)
