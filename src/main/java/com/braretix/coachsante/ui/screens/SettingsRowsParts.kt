package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.onboarding.WatchModel
import com.braretix.coachsante.scoring.Availability
import com.braretix.coachsante.scoring.Measures
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OrbeDialog
import com.braretix.coachsante.ui.orbe.OrbeSwitch
import com.braretix.coachsante.ui.theme.Lucide
import kotlinx.coroutines.launch

// ── Réglages : interrupteurs des mesures, montre principale, accord santé ───

/**
 * Mes données : les mesures que la montre n'envoie pas, chacune avec un interrupteur qui
 * affiche sa carte à l'accueil pour la saisir à la main. Rien si toutes arrivent.
 */
@Composable
internal fun MeasureSwitches(container: AppContainer) {
    val scope = rememberCoroutineScope()
    val state by container.health.state.collectAsStateWithLifecycle()
    val forced by Measures.forced.collectAsStateWithLifecycle()
    // Only the measures that can be entered by hand; a forced one stays listed so it can be hidden again.
    val missing = Measures.status(state).filter { (m, a) ->
        m.manualKey != null && (m in forced || a == Availability.MISSING || a == Availability.NOT_ALLOWED)
    }.keys.toList()
    if (missing.isEmpty()) return
    Column {
        RgSection("Données de ta montre")
        RgGroup {
            missing.forEachIndexed { i, m ->
                if (i > 0) RgDivider(16.dp)
                val toggle = { on: Boolean ->
                    scope.launch { if (on) forceMeasureOn(container, m) else forceMeasureOff(container, m) }; Unit
                }
                RgRow(m.label, subtitle = "Afficher la carte pour la saisir à la main", chevron = false, onClick = { toggle(m !in forced) }) {
                    OrbeSwitch(m in forced, toggle)
                }
            }
        }
    }
}

/** Montre : la montre principale ; toucher la ligne ouvre le catalogue de l'onboarding. */
@Composable
internal fun PrimaryWatchRows(container: AppContainer, current: String?) {
    val scope = rememberCoroutineScope()
    var open by remember { mutableStateOf(false) }
    RgRow(
        "Montre principale", icon = Lucide.watch, chevron = false, onClick = { open = !open },
        subtitle = current?.let { WatchModel.parse(it)?.label ?: it } ?: "Pas encore choisie",
    )
    if (open) WatchModel.entries.forEach { w ->
        RgDivider(16.dp)
        RgRow(
            w.label, subtitle = w.via, chevron = false,
            icon = if (w.name == current) Lucide.check else null, tint = if (w.name == current) O.normal else null,
            onClick = { open = false; scope.launch { container.settings.setPrimaryWatch(w.name) } },
        )
    }
}

/** Confidentialité : sans accord pour les données de santé, la ligne propose de le donner. */
@Composable
internal fun GiveHealthConsentDialog(container: AppContainer, aiOn: Boolean, onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    // The AI choice already made is kept: accept stamps both consents at once.
    val ai = remember { mutableStateOf(aiOn) }
    val busy = remember { mutableStateOf(false) }
    OrbeDialog(
        onDismiss = onDone,
        title = "Donner ton accord ?",
        body = "Halyn lit et analyse tes données de santé pour calculer tes scores. Elles restent sur ce téléphone.",
        positiveLabel = "Donner mon accord",
        onPositive = {
            if (!busy.value) {
                busy.value = true
                scope.launch { acceptConsent(container, ai, busy, onDone) }
            }
        },
    )
}
