// Piece kept out of the build (glob **/*.[0-9][0-9].kt): the second versions of two declarations
// merged into ExperimentsOrbe.kt. They are written against names nothing in this tree has
// (ExperimentTemplate.Category, ExperimentTemplates.all, defaultDays, ThemedSwitch for the sheet;
// AppStatePanel, OrbeExperimentChart, HealthState.measurements/results, OrbeDetailSection,
// ExperimentPrompts, ExperimentContextBuilder for the detail). ExperimentsOrbe.kt keeps the versions
// that run on the experiments/ package (ExperimentTemplates.ALL/DURATIONS/byKey, ExperimentStats,
// ExperimentStore). Lines moved here unchanged.
package com.braretix.coachsante.ui.screens.experiments

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.experiments.ExperimentResult
import com.braretix.coachsante.experiments.Verdict
import com.braretix.coachsante.scoring.LogicalDay
import com.braretix.coachsante.ui.components.Atmosphere
import com.braretix.coachsante.ui.orbe.DividerLine
import com.braretix.coachsante.ui.orbe.GhostLink
import com.braretix.coachsante.ui.orbe.GlassButton
import com.braretix.coachsante.ui.orbe.GlassCard
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OrbeDetailHeader
import com.braretix.coachsante.ui.orbe.OrbePage
import com.braretix.coachsante.ui.orbe.OrbeSlabel
import com.braretix.coachsante.ui.theme.Lucide
import kotlinx.coroutines.launch
import java.time.format.DateTimeFormatter
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.experiments.Experiment
import com.braretix.coachsante.experiments.ExperimentStore
import com.braretix.coachsante.experiments.ExperimentTemplates
import com.braretix.coachsante.ui.components.BuddyMood
import com.braretix.coachsante.ui.orbe.OrbeButton
import com.braretix.coachsante.ui.orbe.OrbeRow
import com.braretix.coachsante.ui.orbe.OrbeSays
import kotlinx.coroutines.CoroutineScope
import java.time.LocalDate
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import com.braretix.coachsante.ui.components.coachClickable
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.orbe.OrbeChip
import com.braretix.coachsante.ui.orbe.OrbeGauge
import com.braretix.coachsante.ui.orbe.OrbePlate
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.text.TextStyle
import com.braretix.coachsante.experiments.ExperimentTemplate
import com.braretix.coachsante.ui.orbe.OrbeKicker
import com.braretix.coachsante.ui.orbe.OrbeSheet
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.ui.graphics.SolidColor
import com.braretix.coachsante.ui.orbe.OrbePrimaryButton
import com.braretix.coachsante.ui.orbe.OrbeSwitch
import androidx.compose.material3.MaterialTheme
import com.braretix.coachsante.experiments.ExperimentMetric
import com.braretix.coachsante.ui.orbe.OrbeDialog
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.collectAsState
import com.braretix.coachsante.experiments.fmtSigned
import com.braretix.coachsante.ui.orbe.OrbeBadge
import com.braretix.coachsante.ui.orbe.OrbeGhostButton
import androidx.compose.foundation.lazy.LazyItemScope
import com.braretix.coachsante.ui.screens.InlineInsight
import androidx.compose.foundation.layout.ColumnScope
import com.braretix.coachsante.experiments.MetricEffect
import com.braretix.coachsante.experiments.fmtValue
import java.util.Locale

/**
 * Sheet de proposition d'expérience : la liste des templates + le libre.
 */
@Composable
private fun ProposeSheetOrbe(
    initial: String,
    hasActive: Boolean,
    onDismiss: () -> Unit,
    onStart: (String?, String, String, Int, Boolean) -> Unit
) {
    // key holds the selected template key and starts from initial. rememberSaveable keeps it,
    // free, days and track through configuration changes such as rotation, so the choices survive
    // while the sheet is open. Tapping a template row is the only thing that changes key.
    var key by rememberSaveable { mutableStateOf(initial) }
    var free by rememberSaveable { mutableStateOf("") }
    // days starts at 14 and is only ever set by the duration chips, so it is always 7, 14 or 21.
    // The same value feeds the lede sentence and the fourth argument of onStart.
    var days by rememberSaveable { mutableStateOf(14) }
    var track by rememberSaveable { mutableStateOf(true) }
    // t is the template whose key matches key. When byKey returns null, title falls back to the
    // free text, so typed text only counts when no template matches. Example: with no match and
    // free = "  Sieste  ", title is "Sieste", and onStart gets a null key and an empty
    // description.
    val t = ExperimentTemplates.byKey(key)
    // Because free is trimmed, whitespace-only input leaves title blank, and ctaEnabled keeps the
    // start button disabled until there is a real title or a matching template.
    val title = t?.title ?: free.trim()
    // onCta passes its values positionally as (template key or null, title, description or "",
    // days, track). The first three are all Strings, so the compiler cannot catch a swap between
    // them or with onStart's declared order.
    OrbeSheet(
        onDismiss = onDismiss,
        title = "Proposer une expérience",
        lede = "Je compare la période d'expérience aux $days jours juste avant.",
        ctaLabel = "Commencer aujourd'hui",
        onCta = { onStart(t?.key, title, t?.description ?: "", days, track) },
        ctaEnabled = title.isNotBlank()
    ) {
        // Chips de durée.
        OrbeKicker("Durée")
        Row(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
            // Each chip is selected by comparing it with days. Since days is always one of these
            // three values, exactly one chip is highlighted. A tap sets days, which also rewrites
            // the lede text on the next recomposition.
            listOf(7, 14, 21).forEach { d ->
                val sel = days == d
                // The clip comes before background so the fill stays inside the rounded shape. The
                // clickable comes before padding so the whole padded chip takes the tap, not just
                // the text.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(18.dp))
                        .background(
                            if (sel) O.w(0x2BFFFFFF)
                                else O.w(0x14FFFFFF)
                        )
                        .border(
                            1.dp,
                            if (sel) O.w(0x66FFFFFF)
                                else O.w(0x29FFFFFF),
                            RoundedCornerShape(18.dp)
                        )
                        .clickable { days = d }
                        .padding(horizontal = 16.dp, vertical = 8.dp)
                ) {
                    // The label reads as a count of days, for example "21 j".
                    Text("$d j", color = if (sel) O.text else O.textDim, fontSize = 13.sp)
                }
            }
        }
        Spacer(Modifier.height(14.dp))

        OrbeKicker("Expérience")
        // The template list scrolls vertically inside the sheet with its own scroll state. The
        // free-text field and the tracking switch below it stay outside this scroll.
        Column(
            modifier = Modifier
                .clip(RoundedCornerShape(14.dp))
                .background(O.w(0x08FFFFFF))
                .border(1.dp, O.w(0x1FFFFFFF), RoundedCornerShape(14.dp))
                .verticalScroll(rememberScrollState())
        ) {
            // Categories are visited in enum declaration order, and templates are grouped under
            // the category they belong to. return@forEach leaves only the current category's
            // iteration, so a category with no templates gets no header and the loop moves on.
            ExperimentTemplate.Category.values().forEach { cat ->
                val items = ExperimentTemplates.all.filter { it.category == cat }
                if (items.isEmpty()) return@forEach
                // This is the category header, shown in upper case above that category's template
                // rows.
                Text(
                    cat.label.uppercase(),
                    color = O.textDim,
                    fontSize = 9.sp,
                    letterSpacing = 2.sp,
                    modifier = Modifier.padding(start = 14.dp, end = 14.dp, top = 10.dp, bottom = 2.dp)
                )
                // The row whose key equals key gets the lighter background and full-strength text.
                // Tapping a row only sets key: it does not touch free or days.
                items.forEach { tpl ->
                    val sel = key == tpl.key
                    // Modifier.weight(1f) on the title makes it take the remaining width, which
                    // pushes the default-days label to the right edge of the row.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(if (sel) Color.White.copy(alpha = 0.07f) else Color.Transparent)
                            .clickable { key = tpl.key }
                            .padding(horizontal = 14.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            tpl.title,
                            color = if (sel) O.text else O.textDim,
                            fontSize = 13.sp,
                            modifier = Modifier.weight(1f)
                        )
                        // The template's defaultDays is only displayed here. Selecting a row does
                        // not copy it into days, so the duration sent to onStart is always the
                        // chip choice.
                        Text(
                            "${tpl.defaultDays} j",
                            color = O.textFaint,
                            fontSize = 10.sp
                        )
                    }
                }
            }
            // This bottom spacer sits inside the scrolling column, so the last template row does
            // not touch the border.
            Spacer(Modifier.height(8.dp))
        }
        // Champ libre : utilisé quand aucun template n'est choisi.
        Spacer(Modifier.height(10.dp))
        // Typing here does not clear key. If key matches a template, t wins and this text is
        // ignored in title.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .clip(RoundedCornerShape(14.dp))
                .background(O.w(0x08FFFFFF))
                .border(1.dp, O.w(0x1FFFFFFF), RoundedCornerShape(14.dp))
                .padding(horizontal = 12.dp, vertical = 10.dp)
        ) {
            Text("Libre", color = O.textDim, fontSize = 12.sp, modifier = Modifier.width(82.dp))
            // Both border colours are transparent so the field shows no outline of its own and
            // relies on the surrounding row's rounded border.
            OutlinedTextField(
                value = free,
                onValueChange = { free = it },
                singleLine = true,
                modifier = Modifier.weight(1f),
                textStyle = TextStyle(color = O.text, fontSize = 13.sp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = Color.Transparent,
                    unfocusedBorderColor = Color.Transparent,
                    cursorColor = O.w(0xFFFFFFFF),
                    focusedTextColor = O.text,
                    unfocusedTextColor = O.text
                )
            )
        }
        // Suivi automatique.
        Spacer(Modifier.height(10.dp))
        // This row holds the automatic-tracking toggle, whose value becomes the last argument of
        // onStart.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(O.w(0x08FFFFFF))
                .border(1.dp, O.w(0x1AFFFFFF), RoundedCornerShape(14.dp))
                .padding(horizontal = 14.dp, vertical = 10.dp)
        ) {
            Text(
                "Suivi automatique", color = O.text, fontSize = 13.sp,
                modifier = Modifier.weight(1f)
            )
            // The switch is bound directly to track, which defaults to true, so the sheet starts
            // with automatic tracking on.
            com.braretix.coachsante.ui.components.ThemedSwitch(track, { track = it })
        }
    }
}

// Détail d'une expérience, avec confirmation d'arrêt ou de suppression.
@Composable
fun ExperimentDetailOrbe(
    container: AppContainer,
    id: String,
    onBack: () -> Unit,
    onAsk: (question: String, contextSummary: String) -> Unit,
) {
    // The triple gives the experiment list, the health state and the store. The list is null until
    // it has loaded, which the when below relies on.
    val (exps, state, store) = rememberExperimentsData(container)
    // today is read again on every recomposition. It is used both as the chart's reference day and
    // as the day passed to store.stop.
    val today = LogicalDay.today()
    val scope = rememberCoroutineScope()
    // experiment is null in two cases: while exps is still loading, and when no loaded experiment
    // has this id.
    val experiment = exps?.find { it.id == id }
    // HRV par défaut. Saveable à la rotation.
    var metric by rememberSaveable { mutableStateOf(ExperimentMetric.HRV) }
    var confirm by remember { mutableStateOf<String?>(null) }                 // "stop" | "delete"

    // The trailing block adds rows through item { }, so each section below is its own lazy-list
    // entry. The header falls back to a generic title and no eyebrow while experiment is null.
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
        // The branch order matters. exps == null is tested first so that a list still loading
        // shows the spinner instead of the "no longer available" panel.
        when {
            // Données pas encore chargées.
            exps == null -> item { AppStatePanel.Loading(Modifier.fillMaxWidth().height(240.dp)) }

            // Expérience introuvable : indique « pas disponible » + Retour.
            experiment == null -> item {
                // This branch shows a message plus a Retour action that calls onBack, so the user
                // can leave a page whose experiment is not in the loaded list.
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
                // Measurements are turned into chart entries once per composition of this branch
                // and then passed to build together with the selected metric.
                val entries = OrbeExperimentChart.entriesFromMeasurements(measurements)
                // The chart is rebuilt whenever metric changes. hasAnyMeasurements tells build
                // whether the state holds any measurement at all, alongside the entries
                // themselves.
                val chart = OrbeExperimentChart.build(
                    experiment = experiment,
                    metric = metric,
                    entries = entries,
                    today = today,
                    hasAnyMeasurements = measurements.isNotEmpty(),
                )

                // Carte « Résultat » seulement si le résultat est comparable.
                val result = state.results[id]?.takeIf { it.comparable }
                // The result card appears only when the results map has an entry for this id and
                // that entry is comparable. takeIf turns any other case into null, so no card is
                // added.
                if (result != null) item {
                    OrbeDetailSection(title = "Résultat", accent = Atmosphere.AUBE.ink) {
                        ExperimentResultBody(result = result, experiment = experiment)
                    }
                }

                item {
                    OrbeDetailSection(title = "Progression", accent = Atmosphere.AUBE.ink) {
                        // onChangeMetric writes the saveable metric, which recomposes the page and
                        // rebuilds the chart for the new metric. The picker offers four metrics,
                        // with HRV as the starting one.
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
                // Warnings get their own list entry only when the chart produced at least one.
                // They are stacked 8.dp apart.
                if (warnings.isNotEmpty()) item {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        warnings.forEach { OrbeWarning(it, AtmosphereKey.AUBE) }
                    }
                }

                item {
                    // ctx is built from the current experiment and state.summary when this item
                    // composes. The click lambda captures it, so the coach receives the summary
                    // shown at that moment.
                    val ctx = ExperimentContextBuilder.fromExperiment(experiment, sampleSizeAndQuality = state.summary)
                    OrbeDetailSection(title = "Demander au coach", accent = Atmosphere.AUBE.ink) {
                        Text(
                            text = "Une explication qui reste prudente.",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Spacer(Modifier.height(8.dp))
                        // Every tap sends the same fixed question, paired with the context summary
                        // for this experiment.
                        OrbePrimaryButton(
                            label = "Envoyer au coach",
                            onClick = { onAsk(ExperimentPrompts.QUESTION, ctx) },
                            atmosphere = Atmosphere.AUBE,
                        )
                    }
                }

                // This trailing spacer leaves a small gap after the last section of the list.
                item { Spacer(Modifier.height(4.dp)) }
            }
        }
    }
    confirm?.let { what ->
        OrbeDialog(
            title = if (what == "stop") "Arrêter l'expérience ?" else "Supprimer l'expérience ?",
            body = if (what == "stop") "Le résultat sera calculé sur les jours déjà faits." else "Elle disparaîtra de l'historique.",
            confirmLabel = if (what == "stop") "Arrêter" else "Supprimer",
            onConfirm = {
                scope.launch {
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
