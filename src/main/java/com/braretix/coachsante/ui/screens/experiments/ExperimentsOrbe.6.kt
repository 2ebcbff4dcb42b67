package com.braretix.coachsante.ui.screens.experiments

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.experiments.ExperimentMetric
import com.braretix.coachsante.scoring.LogicalDay
import com.braretix.coachsante.ui.components.Atmosphere
import com.braretix.coachsante.ui.orbe.OrbeDetailHeader
import com.braretix.coachsante.ui.orbe.OrbeDialog
import com.braretix.coachsante.ui.orbe.OrbePage
import kotlinx.coroutines.launch

// Détail d'une expérience, avec confirmation d'arrêt ou de suppression.
@Composable
fun ExperimentDetailOrbe(
    container: AppContainer,
    id: String,
    onBack: () -> Unit,
    onAsk: (question: String, contextSummary: String) -> Unit,
) {
    val (exps, state, store) = rememberExperimentsData(container)
    // Read on each recomposition; the same day feeds the chart and the stop date.
    val today = LogicalDay.today()
    val scope = rememberCoroutineScope()
    // Null here has two meanings: data not loaded yet (`exps` null) or no experiment with this id.
    val experiment = exps?.find { it.id == id }
    // HRV par défaut. Saveable à la rotation.
    var metric by rememberSaveable { mutableStateOf(ExperimentMetric.HRV) }
    // Holds "stop" or "delete" while the dialog is open. Unlike `metric`, it uses plain
    // `remember`, so an open dialog does not survive rotation.
    var confirm by remember { mutableStateOf<String?>(null) }                 // "stop" | "delete"

    OrbePage(
        atmosphere = Atmosphere.AUBE,
        orbSize = 320.dp,
        header = {
            OrbeDetailHeader(
                title = experiment?.title ?: "Expérience",
                onBack = onBack,
                eyebrow = experiment?.let { periodLabel(it) },
            )
        },
    ) {
        // Order matters: `experiment` is also null while `exps` is null, so the loading check must
        // come first or the screen would briefly say the experiment is gone.
        when {
            // Données pas encore chargées.
            exps == null -> item { AppStatePanel.Loading(Modifier.fillMaxWidth().height(240.dp)) }

            // Expérience introuvable : indique « pas disponible » + Retour.
            experiment == null -> item {
                OrbePanel {
                    AppStatePanel.Empty(
                        text = "Cette expérience n’est plus disponible.",
                        actionLabel = "Retour", onAction = onBack,
                    )
                }
            }

            else -> {
                // Graphique N-de-1 (Orbe) à partir des mesures chargées par `rememberExperimentsData`.
                val measurements = state.measurements
                val entries = OrbeExperimentChart.entriesFromMeasurements(measurements)
                // `hasAnyMeasurements` comes from the raw measurements, not from `entries`, so the
                // chart can tell "no data at all" apart from "nothing usable".
                val chart = OrbeExperimentChart.build(
                    experiment = experiment,
                    metric = metric,
                    entries = entries,
                    today = today,
                    hasAnyMeasurements = measurements.isNotEmpty(),
                )

                // Carte « Résultat » seulement si le résultat est comparable.
                val result = state.results[id]?.takeIf { it.comparable }
                // Results that are not comparable are hidden rather than shown with a caveat.
                if (result != null) item {
                    OrbeDetailSection(title = "Résultat", accent = Atmosphere.AUBE.ink) {
                        ExperimentResultBody(result = result, experiment = experiment)
                    }
                }

                item {
                    OrbeDetailSection(title = "Progression", accent = Atmosphere.AUBE.ink) {
                        ExperimentDetailChartBody(
                            chartData = chart,
                            experiment = experiment,
                            metric = metric,
                            onChangeMetric = { metric = it },
                            metricOptions = listOf(
                                ExperimentMetric.HRV,
                                ExperimentMetric.RESTING_HR,
                                ExperimentMetric.SLEEP_DURATION,
                                ExperimentMetric.STEPS,
                            ),
                        )
                    }
                }

                // Avertissements du graphique.
                val warnings = chart.warnings
                if (warnings.isNotEmpty()) item {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        warnings.forEach { OrbeWarning(it, AtmosphereKey.AUBE) }
                    }
                }

                item {
                    // Built during composition and captured by `onClick`, so the coach gets the
                    // summary as it was last drawn.
                    val ctx = ExperimentContextBuilder.fromExperiment(experiment, sampleSizeAndQuality = state.summary)
                    OrbeDetailSection(title = "Demander au coach", accent = Atmosphere.AUBE.ink) {
                        Text(
                            text = "Une explication qui reste prudente.",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Spacer(Modifier.height(8.dp))
                        OrbePrimaryButton(
                            label = "Envoyer au coach",
                            onClick = { onAsk(ExperimentPrompts.QUESTION, ctx) },
                            atmosphere = Atmosphere.AUBE,
                        )
                    }
                }

                item { Spacer(Modifier.height(4.dp)) }
            }
        }
    }
    // Any value other than "stop" gets the delete wording and action, but only the exact value
    // "delete" marks the dialog as destructive.
    confirm?.let { what ->
        OrbeDialog(
            title = if (what == "stop") "Arrêter l'expérience ?" else "Supprimer l'expérience ?",
            body = if (what == "stop") "Le résultat sera calculé sur les jours déjà faits." else "Elle disparaîtra de l'historique.",
            confirmLabel = if (what == "stop") "Arrêter" else "Supprimer",
            onConfirm = {
                scope.launch {
                    // After a delete, the screen navigates back once the delete call returns,
                    // because this id will no longer resolve. After a stop, the screen stays open.
                    // The dialog closes right away without waiting for either call.
                    if (what == "stop") store.stop(id, today)
                    else { store.delete(id); onBack() }
                }
                confirm = null
            },
            onDismiss = { confirm = null },
            destructive = what == "delete",
        )
    }
}
