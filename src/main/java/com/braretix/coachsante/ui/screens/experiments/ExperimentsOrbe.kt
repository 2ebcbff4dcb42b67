/*
 * Renders the experiments list page, the sheet for starting a new experiment and the detail page
 * for one experiment. Both pages get their list, health state and store from
 * rememberExperimentsData, where a null list means still loading. Each experiment is passed with
 * that state and today's logical day to analyze, and the resulting ExperimentResult drives the
 * verdict text, counts and colours. Store writes (start, stop, delete, daily marks) run in
 * coroutines from rememberCoroutineScope, and the page then navigates with onOpen or onBack. A
 * nullable string state opens the propose sheet: null keeps it closed, blank opens it on free
 * text, and a template key preselects that template.
 */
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
import com.braretix.coachsante.ui.orbe.OrbeSectionTitle
import com.braretix.coachsante.ui.theme.Lucide
import kotlinx.coroutines.launch
import java.time.format.DateTimeFormatter
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.experiments.Experiment
import com.braretix.coachsante.experiments.ExperimentStore
import com.braretix.coachsante.experiments.ExperimentStats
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
 * Maps a result to its accent colour. The order of the branches matters: NOT_ENOUGH and NONE are
 * tested before direction, so a negative direction turns the colour to stress only for the
 * remaining verdicts. For example, NET with direction +1 gives normal, LIGHT with +1 falls to
 * energy, and LIGHT with -1 gives stress.
 */
fun verdictColor(r: ExperimentResult): Color = when {
    r.verdict == Verdict.NOT_ENOUGH -> O.text3
    r.verdict == Verdict.NONE -> O.text2
    r.direction < 0 -> O.stress
    r.verdict == Verdict.NET -> O.normal
    else -> O.energy
}

/**
 * List page. It splits the loaded experiments into the first active one and the rest, shows them
 * as cards, and owns the propose sheet that starts a new experiment and opens its detail page.
 */
@Composable
fun ExperimentsOrbe(container: AppContainer, onBack: () -> Unit, onOpen: (String) -> Unit) {
    val (list, state, store) = rememberExperimentsData(container)
    // Read on each recomposition, so the active/past split follows the logical day rather than a
    // value fixed when the screen first opened.
    val today = LogicalDay.today()
    val scope = rememberCoroutineScope()
    var propose by remember { mutableStateOf<String?>(null) } // null = fermé, "" = vierge, sinon préfill

    // Only the first active match is used; any other experiment, active or not, lands in the past
    // list below.
    val active = list?.firstOrNull { it.isActive(today) }
    // Newest start first. While the list is still loading this is empty, so the ranking section
    // shows nothing until data arrives.
    val past = (list ?: emptyList()).filter { it != active }.sortedByDescending { it.start }

    OrbePage(
        base = Atmosphere.AUBE,
        glowSize = 360.dp,
        header = {
            OrbeDetailHeader(
                "Expériences", onBack,
                subtitle = "Teste un changement, je mesure l'effet",
                trailing = if (active == null && list != null) ({
                    // The header offers the propose button only once the list is loaded and
                    // nothing is running. While an experiment runs, the sheet is reached through
                    // the empty-state link only, and that link is not shown in that case.
                    GlassButton(Lucide.Plus, "Proposer une expérience") { propose = "" }
                }) else null,
            )
        },
    ) {
        // A null list means the data is still loading. A single spinner card is emitted and the
        // return stops the builder, so neither the active card nor the ranking is built from
        // missing data.
        if (list == null) {
            item {
                GlassCard { Box(Modifier.fillMaxWidth().height(160.dp), Alignment.Center) { CircularProgressIndicator(color = O.cyan, strokeWidth = 2.dp) } }
            }
            return@OrbePage
        }

        // Expérience du moment
        item {
            if (active != null) {
                OrbeSlabel("En cours")
                // Finishing stops the experiment with the logical day at tap time and only then
                // opens the detail page, so the page reads the stopped state once the store has
                // updated.
                ActiveExperimentCardOrbe(active, state, today, onOpen = { onOpen(active.id) }, onFinish = {
                    scope.launch {
                        store.stop(active.id, LogicalDay.today())
                        onOpen(active.id)  // ouvre l'écran pour révéler le verdict
                    }
                })
            } else {
                // Shown when nothing is active. Its link sets propose to "", which opens the sheet
                // with no template chosen and the free-text field visible.
                GlassCard {
                    Text("Idée du moment", color = O.text1, fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(3.dp))
                    Text("Aucune expérience en cours", color = O.text2, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(4.dp))
                    Text("Teste un changement (une couche, 14 jours) et je te dis si ton corps le confirme. Commence par le top du palmarès.",
                        color = O.text3, fontSize = 12.sp, lineHeight = 17.sp)
                    Spacer(Modifier.height(10.dp))
                    GhostLink("Proposer une expérience") { propose = "" }
                }
            }
        }

        // Palmarès
        item {
            OrbeSlabel("Palmarès personnel")
            // An empty past list gets a placeholder card instead of an empty GlassCard.
            if (past.isEmpty()) {
                GlassCard {
                    Text("Aucun verdict encore", color = O.text1, fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(3.dp))
                    Text("Le palmarès se remplit après ta première expérience.",
                        color = O.text3, fontSize = 12.sp, lineHeight = 17.sp)
                }
            } else {
                GlassCard {
                    Column {
                        past.forEachIndexed { i, e ->
                            val last = i == past.lastIndex
                            // analyze runs during composition for every past experiment, once per
                            // row and on every recomposition of this item.
                            val r = analyze(e, state, today)
                            // Only a clear favourable effect is highlighted.
                            val help = r.verdict == Verdict.NET && r.direction > 0
                            // The whole row opens the detail page. The padding comes after
                            // clickable, so the padded area is part of the touch target.
                            Row(Modifier.fillMaxWidth().clickable { onOpen(e.id) }.padding(vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically) {
                                Box(Modifier.size(30.dp).clip(CircleShape)
                                    .background(if (help) O.heart.copy(0.12f) else O.text3.copy(0.10f)),
                                    Alignment.Center) { Icon(Lucide.Flask, null, tint = if (help) O.heart else O.text3, modifier = Modifier.size(14.dp)) }
                                Spacer(Modifier.width(10.dp))
                                Column(Modifier.weight(1f)) {
                                    Text(e.title, color = O.text1, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                    Text(periodLabel(e),
                                        color = O.text3, fontSize = 10.5.sp)
                                }
                                // The verdict label and its colour both come from the same result,
                                // so they always describe the same verdict.
                                Text(r.verdict.label, color = verdictColor(r), fontSize = 11.sp, fontWeight = FontWeight.Bold)
                                Spacer(Modifier.width(6.dp))
                                Icon(Lucide.ChevronRight, null, tint = O.text3, modifier = Modifier.size(12.dp))
                            }
                            // No divider after the last row, so the card does not end with a line.
                            if (!last) DividerLine()
                        }
                    }
                }
            }
            // Bottom spacing sits inside the ranking item, so it scrolls with the list rather than
            // being fixed below it.
            Spacer(Modifier.height(16.dp))
        }
    }

    // The sheet is composed only while propose is non-null. A blank value is turned into a null
    // initial key, which selects the free-text chip; any other value is passed on as a template
    // key.
    propose?.let { initial ->
        ProposeSheetOrbe(initial.takeIf { it.isNotBlank() }, active != null, onDismiss = { propose = null }) { tk, title, desc, days, track ->
            scope.launch {
                // A free-form experiment has no template key, so it is stored with an empty key.
                // The store call finishes first, which gives the id of the new experiment.
                val id = store.start(tk.orEmpty(), title, desc, days, track, today).id
                // The sheet is closed only after the store call has returned, then the detail page
                // of the new experiment is opened.
                propose = null
                onOpen(id)
            }
        }
    }
}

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
    // analyze runs once here, while the items are being declared, and its result is captured by
    // the item's lambda. A new result is computed only when this builder runs again.
    if (active != null) {
        val r = analyze(active, state, today)
        // The item keys are fixed strings or are built from template keys and experiment ids. A
        // lazy list throws on duplicate keys, so template keys and experiment ids must each be
        // unique.
        item(key = "active") {
            ActiveExperimentOrbe(
                active, r, today,
                onOpen = { onOpen(active.id) },
                onDone = { done -> scope.launch { setActiveDone(store, active, today, done) } },
            )
        }
    } else if (list != null) {
        // Empty-state content is added only once the list is loaded and nothing is active. While
        // loading, this builder adds only what the past list holds.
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
                // Writing "" into the shared state makes the owner of proposeDelegate open its
                // sheet on free text.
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
        // One row per template, in the order of ExperimentTemplates.ALL. Tapping a row stores that
        // template's key, so the sheet opens with it preselected.
        for (template in ExperimentTemplates.ALL) {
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

    // The history section is left out entirely when there are no past experiments, title included.
    if (past.isNotEmpty()) {
        item(key = "history-title") {
            OrbeSectionTitle("Historique", modifier = Modifier.padding(top = 6.dp))
        }
        for (p in past) {
            item(key = "h-${p.id}") {
                // Computed inside the item, so each history row analyses its experiment when that
                // row is composed.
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

/**
 * Closes the propose sheet through the shared state, then starts the experiment in the background.
 * A null template key is passed on as an empty key, as in the list page.
 */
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
    // The sheet closes at once, before the store call, and not after it returns.
    proposeDelegate.value = null
    scope.launch { startAndOpen(store, tk.orEmpty(), title, desc, days, track, today, onOpen) }
}

/**
 * Large block for the running experiment. It shows a progress gauge on the day count, optional
 * yes/no buttons for today's habit with the day strip, and a plate with the provisional verdict.
 * Every tap goes out through onOpen or onDone.
 */
@Composable
private fun ActiveExperimentOrbe(
    e: Experiment,
    r: ExperimentResult,
    today: LocalDate,
    onOpen: () -> Unit,
    onDone: (Boolean?) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("EN COURS", style = OType.kicker)
        Text(
            e.title,
            style = OType.display.copy(fontSize = 24.sp, textAlign = TextAlign.Center, lineHeight = 30.sp),
        )

        // Jauge circulaire : avancement dans l'expérience
        val day = e.dayIndex(today)
        // Fraction of the run reached, taken from dayIndex divided by the length in days. For
        // example, day 7 of a 14-day experiment gives 0.5.
        val progress = day.toFloat() / e.days
        OrbeGauge(
            progress = progress,
            color = O.recovery,
            size = 200.dp,
            stroke = 14.dp,
            modifier = Modifier
                .coachClickable(onClick = onOpen)
                .semantics {
                    // Screen readers announce the day count, because the gauge itself carries no
                    // text semantics.
                    contentDescription = "Jour $day sur ${e.days}"
                },
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("JOUR", style = OType.tileLabel)
                Text("$day", style = OType.hero.copy(fontSize = 52.sp))
                Text("sur ${e.days}", style = OType.caption)
            }
        }

        // Suivi d'observance du jour : fait / pas fait
        if (e.trackAdherence) {
            OrbePlate(padding = 12.dp) {
                Text("L'as-tu fait aujourd'hui ?", style = OType.section)
                Text(e.description.ifBlank { e.title }, style = OType.caption)
                // Today's mark: true for done, false for not done, null when nothing has been
                // recorded.
                val done = e.doneOn(today)
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Tapping the chip that is already selected sends null, which clears the
                    // answer. With done == true, tapping "Oui" sends null and tapping "Pas
                    // aujourd'hui" sends false.
                    OrbeChip(
                        label = "Oui, c'est fait",
                        selected = done == true,
                        onClick = { onDone(if (done == true) null else true) },
                        icon = Lucide.check,
                        color = O.normal,
                    )
                    OrbeChip(
                        label = "Pas aujourd'hui",
                        selected = done == false,
                        onClick = { onDone(if (done == false) null else false) },
                        icon = Lucide.x,
                        color = O.stress,
                    )
                }
                // The strip is read from the experiment object passed in, so a new mark appears
                // once the caller recomposes with the updated experiment.
                AdherenceStrip(e, today)
            }
        }

        // The whole plate opens the detail page, the same action as tapping the gauge.
        OrbePlate(onClick = onOpen, padding = 6.dp) {
            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start) {
                Column(Modifier.weight(1f)) {
                    Text("Pour l'instant", style = OType.tileLabel.copy(color = O.text3))
                    val line = verdictLine(r)
                    // The text3 colour used for NOT_ENOUGH is swapped for O.text here, and every
                    // other verdict keeps its own colour.
                    Text(line, style = OType.bodyStrong.copy(color = (verdictColor(r)).let { c ->
                        if (c == O.text3) O.text else c
                    }))
                    // The two counts come straight from the result and show how many nights the
                    // comparison used on each side.
                    Text("${r.daysDuring} nuits mesurées · ${r.daysBefore} avant",
                        style = OType.small)
                }
                Icon(Lucide.chevronRight, null, Modifier.size(18.dp), tint = O.text3)
            }
        }
    }
}

/**
 * One dot per day of the experiment, with a value only for days that have already happened within
 * its range. The row scrolls sideways, so long experiments do not squeeze the dots.
 */
@Composable
private fun AdherenceStrip(e: Experiment, today: LocalDate) {
    // Un point par jour ; les jours après aujourd'hui ou après le dernier
    // jour restent sans valeur.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        for (i in 0 until e.days) {
            // Day i is counted from startDate, with index 0 being the first day.
            val d = e.startDate.plusDays(i.toLong())
            // A day after today or after lastDay gets no value and a different fill. For example,
            // in a 7-day run that started 3 days ago, indices 0 to 3 read their mark and indices 4
            // to 6 are future.
            val future = d.isAfter(today) || d.isAfter(e.lastDay)
            // Past days pass doneOn as it is, so a day never answered keeps its null value.
            val v = if (future) null else e.doneOn(d)
            AdherenceDot(
                v,
                O.normal,
                O.stress.copy(alpha = 0.80f),
                if (future) O.w(0x14FFFFFF)
                else O.w(0x33FFFFFF),
                10.dp
            )
        }
    }
}


/** Lance une expérience depuis un template (pré-remplissage) ou libre. */
@Composable
private fun ProposeSheetOrbe(
    initial: String?,
    hasActive: Boolean,
    onDismiss: () -> Unit,
    onStart: (String?, String, String, Int, Boolean) -> Unit,
) {
    // Every field uses rememberSaveable, so choices survive a configuration change while the sheet
    // is open. A null key means the free-text "Autre…" option.
    var key by rememberSaveable { mutableStateOf(initial) }
    // Starts on 7 days whatever the initial key is. Choosing a template chip does not change the
    // duration.
    var days by rememberSaveable { mutableStateOf(7) }
    var free by rememberSaveable { mutableStateOf("") }
    var track by rememberSaveable { mutableStateOf(true) }
    // A key that matches no template gives a null t, just as the free-text option does.
    val t = key?.let(ExperimentTemplates::byKey)
    // Saving needs a known template or some non-blank free text. Text made only of spaces does not
    // count.
    val canSave = (t != null) || free.trim().isNotEmpty()
    // The footer button reads t, free, days and track at tap time. For a template, its key, title
    // and description are sent; for free text, a null key, the trimmed text as title and an empty
    // description. For example, "  Pas d'écran  " becomes the title "Pas d'écran".
    OrbeSheet(
        onDismiss,
        "Lancer une expérience",
        footer = {
            OrbePrimaryButton(
                text = if (canSave) "Lancer · $days jours →" else "Décris ton test ci-dessus",
                onClick = {
                    onStart(t?.key, t?.title ?: free.trim(), t?.description ?: "", days, track)
                },
                enabled = canSave,
                modifier = Modifier.fillMaxWidth(),
            )
        },
    ) {
        // Template chips come first, in ExperimentTemplates.ALL order, followed by the free-text
        // chip. Selecting a chip only changes key; the typed free text is kept.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            ExperimentTemplates.ALL.forEach { template ->
                OrbeChip(template.title, key == template.key, { key = template.key }, icon = templateIcon(template.key))
            }
            // Selected when key is null, which covers both the blank opening case and an explicit
            // tap.
            OrbeChip("Autre…", key == null, { key = null }, icon = Lucide.Pencil)
        }
        // The text field is shown only for the free option. A template shows its description
        // instead.
        if (key == null) {
            // Saisie libre, limitée à 80 caractères
            val shape = RoundedCornerShape(16.dp)
            // Input is cut to its first 80 characters on every change, so pasting 100 characters
            // keeps only the first 80.
            BasicTextField(
                value = free,
                onValueChange = { free = it.take(80) },
                modifier = Modifier.fillMaxWidth().height(50.dp),
                textStyle = OType.body.copy(color = O.text),
                singleLine = true,
                cursorBrush = SolidColor(O.energy),
                decorationBox = { inner ->
                    Box(
                        Modifier
                            .fillMaxSize()
                            .clip(shape)
                            .background(O.w(0x0AFFFFFF))
                            .border(1.dp, O.w(0x24FFFFFF), shape)
                            .padding(horizontal = 14.dp),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        // The placeholder is drawn under the inner field and only while the text
                        // is empty, so it disappears with the first character.
                        if (free.isEmpty()) {
                            Text("Ce que tu veux tester", style = OType.body.copy(color = O.text3))
                        }
                        inner()
                    }
                },
            )
        } else {
            t?.let { Text(it.description, style = OType.caption) }
        }
        Text("DURÉE", style = OType.tileLabel.copy(color = O.text3))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Duration choices come only from ExperimentTemplates.DURATIONS. The default of 7
            // shows as selected only if that list contains 7.
            ExperimentTemplates.DURATIONS.forEach { d ->
                OrbeChip("$d jours", days == d, { days = d })
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Suivi quotidien", style = OType.bodyStrong)
                Text(
                    "Je te demande chaque jour si c'est fait ; les jours « non » sont écartés du calcul.",
                    style = OType.small,
                )
            }
            Spacer(Modifier.width(10.dp))
            // Defaults to on. The value is sent as the last argument of onStart.
            OrbeSwitch(track, { track = it })
        }
        // This text only warns. This sheet stops nothing itself and leaves the start to onStart.
        if (hasActive) {
            Text(
                "L'expérience en cours sera arrêtée : une seule à la fois, pour savoir ce qui agit.",
                style = OType.small.copy(color = O.warn),
            )
        }
    }
}


// ----- fiche ----------------------------------------------------------------

@Composable
fun ExperimentDetailOrbe(
    container: AppContainer,
    experimentId: String,
    onBack: () -> Unit,
    onAsk: (String, String?) -> Unit,
) {
    // The list is null while loading, which lets the page tell "still loading" apart from "no
    // experiment with this id".
    val (list, state, store) = rememberExperimentsData(container)
    // Read on each recomposition, like on the list page, so "active" and the day count follow the
    // logical day.
    val today = LogicalDay.today()
    // Null both while loading and when no experiment has this id. The check below uses list to
    // tell the two apart.
    val e = list?.firstOrNull { it.id == experimentId }
    val scope = rememberCoroutineScope()

    // Holds which confirmation dialog is open: "stop", "delete", or null for none.
    var confirm by remember { mutableStateOf<String?>(null) } // "stop" | "delete" | null
    // Selected metric for the chart. It starts on HRV, and it is shared by the chart chips and the
    // effect rows, so tapping either updates both.
    val metric = remember { mutableStateOf(ExperimentMetric.HRV) }

    OrbePage("Expériences", onBack) {
        // The message depends on list: null shows the loading text, otherwise the id was not
        // found. The return then ends the builder so nothing below uses a missing experiment.
        if (e == null) {
            item {
                Text(
                    if (list == null) "Chargement…" else "Cette expérience n'existe plus.",
                    style = OType.caption,
                )
            }
            return@OrbePage
        }

        // One analysis feeds the hero, chart, effect rows and insight in this pass, so all of them
        // show the same result.
        val r = analyze(e, state, today)
        // Like the active card, the neutral text3 colour is swapped for O.text for the icon and
        // headline.
        val tint = if (verdictColor(r) == O.text3) O.text else verdictColor(r)

        item(key = "hero") {
            Column(
                Modifier.fillMaxWidth().padding(top = 18.dp, bottom = 6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // véritable cercle
                Box(
                    Modifier.size(64.dp).clip(CircleShape)
                        .background(verdictColor(r).copy(alpha = .18f))
                        .border(1.dp, verdictColor(r).copy(alpha = .4f), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // posée au centre : sinon une icône plus petite que la box
                    // s'ancre en haut à gauche
                    Icon(
                        templateIcon(e.templateKey), null, Modifier.size(28.dp),
                        tint = tint,
                    )
                }
                // The status line shows the day counter while the experiment is active and a
                // finished label otherwise.
                Text(
                    if (e.isActive(today)) "EN COURS · JOUR ${e.dayIndex(today)}/${e.days}"
                    else "TERMINÉE",
                    style = OType.kicker,
                )
                Text(
                    verdictLine(r),
                    style = OType.display.copy(
                        color = tint, fontSize = 26.sp, textAlign = TextAlign.Center,
                        lineHeight = 32.sp,
                    ),
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    OrbeBadge(color = O.above, icon = Lucide.moon) {
                        Text("${r.daysDuring} nuits · ${r.daysBefore} avant",
                            style = OType.small.copy(color = O.text))
                    }
                    // The adherence badge appears only when the result has an adherence fraction.
                    // The percentage is truncated, so 0.857 shows as 85 %.
                    r.adherence?.let { a ->
                        OrbeBadge(color = O.normal, icon = Lucide.check) {
                            Text("Fait ${(a * 100).toInt()} %",
                                style = OType.small.copy(color = O.text))
                        }
                    }
                }
            }
        }


// The insight card takes the same result and experiment as the rest of the page.
item(key = "insight") { insightItem(e, r, today, container, onAsk) }

        item(key = "chart") {
            // The plate content reads and writes the selected metric through the shared state.
            OrbePlate(gap = 12.dp) { metricComparisonContent(r, metric) }
        }

        item(key = "metrics-title") { metricsTitle() }

        // One row per effect, keyed by the metric's string form, so each metric must appear at
        // most once in r.effects.
        for (f in r.effects) {
            item(key = "m-${f.metric}") {
                // A NOT_ENOUGH effect shows no value even when a diff exists, and a null diff also
                // shows none. Tapping the row selects its metric in the chart above.
                OrbeRow(
                    name = f.metric.label,
                    sub = effectLine(f),
                    value = if (f.verdict == Verdict.NOT_ENOUGH) null
                            else f.diff?.let { fmtSigned(it, f.metric) },
                    valueColor = when (f.improved) {
                        // The colour follows improved rather than the verdict: green for better,
                        // stress for worse, neutral when undetermined.
                        true -> O.normal; false -> O.stress
                        null -> O.text2
                    },
                    onClick = { metric.value = f.metric }, isLast = false,
                    leading = {
                        Box(
                            Modifier.size(36.dp).clip(CircleShape).background(O.w(0x14FFFFFFL)),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The glyph shows verdict strength: two filled dots for NET, one for
                            // LIGHT, a hollow dot for NONE and an ellipsis when data is short.
                            Text(
                                when (f.verdict) { Verdict.NET -> "●●"; Verdict.LIGHT -> "●"
                                    Verdict.NONE -> "○"; Verdict.NOT_ENOUGH -> "…" },
                                style = OType.small.copy(
                                    color = when (f.improved) { true -> O.normal
                                        false -> O.stress; null -> O.text3
                                    }, fontWeight = FontWeight.Bold),
                            )
                        }
                    },
                )
            }
        }

        // adhérence — seules les expériences qui suivent l'adhérence ont une grille
        if (e.trackAdherence) item(key = "adherence") {
            // Present only for experiments that track adherence.
            OrbePlate(gap = 10.dp) {
                Text("Jours faits", style = OType.section)
                AdherenceStrip(e, today)
                // The legend states the rule used by the calculation: "not done" days are excluded
                // and days left blank count as done.
                Text(
                    "Vert : fait · corail : pas fait (écarté du calcul) · gris : non renseigné (compté comme fait).",
                    style = OType.micro,
                )
                // The marking chips appear only while the experiment is active, so a finished
                // experiment's days can no longer be changed here.
                if (e.isActive(today)) {
                    // Today's current mark is passed to both toggles, so each can decide from the
                    // present value what to write.
                    val done = e.doneOn(today)
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        OrbeChip(
                            label = "Fait aujourd'hui", selected = done == true,
                            onClick = { scope.launch { toggleDetailDone(store, e, today, done) } },
                            icon = Lucide.check, accent = O.normal,
                        )
                        OrbeChip(
                            label = "Pas aujourd'hui", selected = done == false,
                            onClick = { scope.launch { toggleDetailNotDone(store, e, today, done) } },
                            icon = Lucide.x, accent = O.stress,
                        )
                    }
                }
            }
        }


item(key = "how") {
    howSection()
}

        // actions
        item(key = "actions") {
            Row(
                Modifier.fillMaxWidth().padding(top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top,
            ) {
                // Stopping is offered only while active, and deleting is always offered. Each
                // button only opens the confirmation dialog.
                if (e.isActive(today)) OrbeGhostButton(
                    "Arrêter", { confirm = "stop" }, Modifier.weight(1f), icon = Lucide.square,
                )
                OrbeGhostButton(
                    "Supprimer", { confirm = "delete" }, Modifier.weight(1f),
                    color = O.alert, icon = Lucide.trash2,
                )
            }
        }
    }

    // The dialog sits outside the page content and is driven only by confirm. Both buttons that
    // set confirm are shown only when e was found.
    confirm?.let { which ->
        AlertDialog(
            onDismissRequest = { confirm = null },
            title = { Text(if (which == "stop") "Arrêter l'expérience ?" else "Supprimer cette expérience ?") },
            text = {
                Text(if (which == "stop") "Les soirées déjà enregistrées restent, le suivi s'arrête."
                else "Tout l'historique de cette période sera effacé.")
            },
            confirmButton = {
                androidx.compose.material3.TextButton(onClick = {
                    scope.launch {
                        // The stop date is the logical day at tap time, not the today
                        // parameter.
                        if (which == "stop") store.stop(e!!.id, LogicalDay.today())
                        else store.delete(e!!.id)
                        // The dialog closes and the page goes back only after the store call has
                        // finished, so the list it returns to is read after the change.
                        confirm = null; onBack()
                    }
                }) { Text(if (which == "stop") "Arrêter" else "Supprimer") }
            },
            dismissButton = {
                androidx.compose.material3.TextButton(onClick = { confirm = null }) { Text("Annuler") }
            },
        )
    }
}

/**
 * Builds the coach insight card for one experiment. It uses a conversation id derived from the
 * experiment, facts and a fallback text from helper functions, and a click handler that opens the
 * chat with the prompt.
 */
@Composable
private fun LazyItemScope.insightItem(
    exp: Experiment,
    result: ExperimentResult,
    today: LocalDate,
    container: AppContainer,
    openChat: (String, String?) -> Unit,
) {
    // A pair, whose first element is the short fallback text and whose second element is its
    // detail.
    val fallback = fallbackInsight(exp, result, today)
    val conversationId = "experiment:${exp.id}"
    // The facts are computed on every recomposition from the same experiment, result and day as
    // the fallback.
    val facts = insightFacts(exp, result, today)
    // Keyed on the callback and the experiment, so the same lambda is kept across recompositions.
    val askCoach = remember(openChat, exp) {
        { prompt: String, brief: String? -> openChat(conversationId, listOfNotNull(prompt, brief).joinToString("\n")) }
    }
    // The insight key is derived from the experiment id.
    InlineInsight(
        container = container,
        key = conversationId,
        page = "Expériences — ${exp.title}",
        facts = facts,
        fallback = fallback.first,
        fallbackDetail = fallback.second,
        onClick = askCoach,
    )
}

// Plate content: metric chips, the before/during chart and the two means for the selected metric.
@Composable
private fun ColumnScope.metricComparisonContent(
    result: ExperimentResult,
    metricState: MutableState<ExperimentMetric>
) {
    Text("Avant / pendant", style = OType.section)
    // The chip row scrolls sideways, so every metric stays reachable however many there are.
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Enum entries are unique objects, so the identity check selects exactly one chip.
        for (metric in ExperimentMetric.entries) {
            OrbeChip(
                label = metric.label,
                selected = metricState.value === metric,
                onToggle = { metricState.value = metric }
            )
        }
    }
    // The effect drives the two means and the summary line below; the series drives the chart.
    val f: MetricEffect = result.effect(metricState.value)
    // getValue throws when the key is missing, so the series map must hold an entry for every
    // metric a chip can select.
    val seriesPair = result.series.getValue(metricState.value)
    // The first list is the period before and the second is the period during; each may contain
    // null days.
    val b: List<Double?> = seriesPair.component1()
    val d: List<Double?> = seriesPair.component2()
    // The chart is skipped when neither side has a single value. Two empty lists also count,
    // because all() is true on an empty list.
    if (b.all { (it == null) } && d.all { (it == null) }) {
        Text("Pas de donnée pour cette mesure.", style = OType.caption)
    } else {
        // Both series are passed as they are, nulls included, and the chart decides how to draw
        // missing days.
        BeforeAfterChart(
            before = b,
            during = d,
            beforeColor = O.gray(0xFF8F92A1L),
            duringColor = O.recovery.first(),
            modifier = Modifier.fillMaxWidth().height(150.dp),
            gridColor = O.w(0x2EFFFFFFL)
        )
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text("AVANT", style = OType.tileLabel.copy(color = O.text3))
            // The before mean is formatted with its unit suffix, or shown as a dash when there is
            // none.
            val s = f.meanBefore?.let { fmtValue(it, metricState.value) + unitSuffix(metricState.value) } ?: "—"
            Text(s, style = OType.number)
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.End
        ) {
            Text("PENDANT", style = OType.tileLabel.copy(color = O.recoverySoft))
            // Same rule for the mean during the experiment, so one side can show a number while
            // the other shows a dash.
            val s2 = f.meanDuring?.let { fmtValue(it, metricState.value) + unitSuffix(metricState.value) } ?: "—"
            Text(s2, style = OType.number)
        }
    }
    // The summary line is the same text as the subtitle of this metric's row in the list below.
    Text(effectLine(f), style = OType.small)
}

// ----- Bloc des effets, metrique par metrique -----

private fun unitSuffix(m: ExperimentMetric) = if (m.unit.isNotEmpty()) " ${m.unit}" else ""

/**
 * A NOT_ENOUGH effect explains itself with the night counts on each side. Any other verdict shows
 * its label, the effect size and the confidence.
 */
private fun effectLine(f: MetricEffect): String = when (f.verdict) {
    // Effect size uses one decimal in the French format, so 0.4321 prints as "0,4". A null size
    // prints as 0,0.
    Verdict.NOT_ENOUGH -> "Pas assez de nuits (${f.nDuring} pendant, ${f.nBefore} avant)"
    else -> "${f.verdict.label} · taille d'effet ${"%.1f".format(Locale.FRENCH, f.effectSize ?: 0.0)} · confiance ${f.confidence.label}"
}

/** Carte de l'expérience en cours : jour, verdict provisoire, détail et fin anticipée. */
@Composable
private fun ActiveExperimentCardOrbe(
    e: Experiment,
    state: HealthState,
    today: LocalDate,
    onOpen: () -> Unit,
    onFinish: () -> Unit,
) {
    // The result is computed again here for this card, on each recomposition.
    val r = analyze(e, state, today)
    // The whole card opens the detail page, and so does the first link. Only the second link
    // finishes the experiment.
    GlassCard(Modifier.clickable(onClick = onOpen)) {
        Text(e.title, color = O.text1, fontSize = 13.5.sp, fontWeight = FontWeight.Bold)
        // The day line and the verdict share the verdict colour, so the whole line takes the
        // accent of the result.
        Text("Jour ${e.dayIndex(today)} sur ${e.days} · ${verdictLine(r)}", color = verdictColor(r), fontSize = 12.sp)
        Row {
            GhostLink("Voir le détail", onClick = onOpen)
            Spacer(Modifier.width(16.dp))
            GhostLink("Terminer", onClick = onFinish)
        }
    }
}

/**
 * Section heading placed above the rows for each metric.
 */
@Composable
private fun metricsTitle() = OrbeSlabel("Mesure par mesure")

/**
 * Explains the comparison rule. The minimum night count is read from ExperimentStats.MIN_DAYS, so
 * the text follows that constant.
 */
@Composable
private fun howSection() {
    OrbePlate(gap = 8.dp) {
        Text("Comment je mesure", style = OType.section)
        Text(
            "Chaque jour d'expérience est comparé à la même durée juste avant, sur la nuit qui suit. " +
                "Il faut au moins ${ExperimentStats.MIN_DAYS} nuits de chaque côté pour conclure.",
            style = OType.small,
        )
    }
}
