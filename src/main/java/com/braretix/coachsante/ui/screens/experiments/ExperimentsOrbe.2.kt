package com.braretix.coachsante.ui.screens.experiments

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.experiments.Experiment
import com.braretix.coachsante.experiments.ExperimentStore
import com.braretix.coachsante.experiments.ExperimentTemplates
import com.braretix.coachsante.ui.components.BuddyMood
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OrbeButton
import com.braretix.coachsante.ui.orbe.OrbeRow
import com.braretix.coachsante.ui.orbe.OrbeSays
import com.braretix.coachsante.ui.theme.Lucide
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.time.LocalDate

// Page content: the running experiment, or (once the list is loaded) the invitation and the
// template ideas, followed by the history of past experiments.
fun LazyListScope.experimentsOrbeItems(
    active: Experiment?,
    state: HealthState,
    today: LocalDate,
    list: List<Experiment>?,
    past: List<Experiment>,
    onOpen: (String) -> Unit,
    scope: CoroutineScope,
    store: ExperimentStore,
    proposeDelegate: MutableState<String?>,
) {
    // A running experiment replaces the invitation and ideas. While the list is still null,
    // neither is shown, and only the history below can appear.
    if (active != null) {
        val r = analyze(active, state, today)
        item(key = "active") {
            ActiveExperimentOrbe(
                active, r, today,
                onOpen = { onOpen(active.id) },
                onDone = { done -> scope.launch { store.markDay(active, today, done) } },
            )
        }
    } else if (list != null) {
        item(key = "empty") {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 40.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                OrbeSays(
                    text = "Teste un changement, je mesure.",
                    body = "Choisis une habitude \u00e0 essayer 7, 14 ou 21 jours : je compare tes nuits, ta VFC et ta r\u00e9cup\u00e9ration \u00e0 la p\u00e9riode juste avant.",
                    mood = BuddyMood.PLAYFUL,
                )
                // Any non-null value starts a proposal. An empty string carries no template key,
                // unlike the idea rows below; proposeIdea sets it back to null.
                OrbeButton(
                    "Proposer une exp\u00e9rience",
                    onClick = { proposeDelegate.value = "" },
                    modifier = Modifier.fillMaxWidth(),
                    leadingIcon = Lucide.flaskConical,
                )
            }
        }
        item(key = "ideas-title") {
            OrbeSectionTitle("Id\u00e9es", modifier = Modifier.padding(top = 6.dp))
        }
        for (template in ExperimentTemplates.ALL) {
            // Lazy item keys must be unique. The "idea-" prefix keeps template keys apart from
            // "active", "empty" and history keys, so two templates sharing a key would collide.
            item(key = "idea-" + template.key) {
                OrbeRow(
                    title = template.title,
                    icon = templateIcon(template.key),
                    tint = O.effortSoft,
                    orbLarge = true,
                    subtitle = template.description,
                    onClick = { proposeDelegate.value = template.key },
                )
            }
        }
    }

    if (past.isNotEmpty()) {
        item(key = "history-title") {
            OrbeSectionTitle("Historique", modifier = Modifier.padding(top = 6.dp))
        }
        for (p in past) {
            // The "h-" prefix separates history keys from the fixed ones. A duplicated id in past
            // would still give two items the same key.
            item(key = "h-${p.id}") {
                val pr = analyze(p, state, today)
                OrbeRow(
                    title = p.title,
                    icon = templateIcon(p.templateKey),
                    tint = verdictColor(pr).let { if (it == O.text3) O.sleepSoft else it },
                    orbLarge = true,
                    subtitle = "${periodLabel(p)}\n${verdictLine(pr)}",
                    onClick = { onOpen(p.id) },
                )
            }
        }
    }
}

private fun proposeIdea(
    scope: CoroutineScope,
    proposeDelegate: MutableState<String?>,
    store: ExperimentStore,
    today: LocalDate,
    onOpen: (String) -> Unit,
    tk: String?,
    title: String,
    desc: String,
    days: Int,
    track: Boolean
) {
    // The proposal is cleared before the coroutine runs, so it closes at once, whatever the store
    // call later does.
    proposeDelegate.value = null
    scope.launch { startExperimentFromIdea(store, tk, title, desc, days, track, today, onOpen) }
}
