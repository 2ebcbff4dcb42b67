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
 * Branch order matters: NOT_ENOUGH and NONE are tested before direction, so a negative direction
 * only takes the stress colour when there is a real verdict.
 */
fun verdictColor(r: ExperimentResult): Color = when {
    r.verdict == Verdict.NOT_ENOUGH -> O.text3
    r.verdict == Verdict.NONE -> O.text2
    r.direction < 0 -> O.stress
    r.verdict == Verdict.NET -> O.normal
    else -> O.energy
}

@Composable
fun ExperimentsOrbe(container: AppContainer, onBack: () -> Unit, onOpen: (String) -> Unit) {
    val (list, state, store) = rememberExperimentsData(container)
    val today = LogicalDay.today()
    val scope = rememberCoroutineScope()
    // The empty string means the sheet is open with no prefill; it is turned back into a null
    // initial value when the sheet is shown.
    var propose by remember { mutableStateOf<String?>(null) } // null = fermé, "" = vierge, sinon préfill

    // Stays null while the list is loading, and only the first active experiment counts as the
    // current one.
    val active = list?.firstOrNull { it.isActive(today) }
    // Holds every experiment except the active one, newest start first, and is empty while
    // loading.
    val past = (list ?: emptyList()).filter { it != active }.sortedByDescending { it.start }

    OrbePage(
        base = Atmosphere.AUBE,
        glowSize = 360.dp,
        header = {
            OrbeDetailHeader(
                "Expériences", onBack,
                subtitle = "Teste un changement, je mesure l'effet",
                trailing = if (active == null && list != null) ({
                    // The add button appears only once the list has loaded and no experiment is
                    // running.
                    GlassButton(Lucide.Plus, "Proposer une expérience") { propose = "" }
                }) else null,
            )
        },
    ) {
        // While loading, only the spinner item is added; the early return skips the current and
        // history sections.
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
                ActiveExperimentCardOrbe(active, state, today, onOpen = { onOpen(active.id) }, onFinish = {
                    scope.launch {
                        // The day is read again here rather than reusing today, so closing uses
                        // the logical day at the moment of the tap.
                        store.closeExperiment(active.id, LogicalDay.today())
                        // Navigation runs only after the close has finished, so the opened screen
                        // sees the closed experiment.
                        onOpen(active.id)  // ouvre l'écran pour révéler le verdict
                    }
                })
            } else {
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
                        past.forEachLast { e, last ->
                            val r = evaluateExperiment(e, state.days)
                            // This depends on the exact text returned by verdictLabel; renaming
                            // that label turns off the highlight.
                            val help = verdictLabel(r) == "Efficace"
                            Row(Modifier.fillMaxWidth().clickable { onOpen(e.id) }.padding(vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically) {
                                Box(Modifier.size(30.dp).clip(CircleShape)
                                    .background(if (help) O.heart.copy(0.12f) else O.text3.copy(0.10f)),
                                    Alignment.Center) { Icon(Lucide.Flask, null, tint = if (help) O.heart else O.text3, modifier = Modifier.size(14.dp)) }
                                Spacer(Modifier.width(10.dp))
                                Column(Modifier.weight(1f)) {
                                    Text(e.title, color = O.text1, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                    Text("${e.sourceModule} · ${e.end?.format(DateTimeFormatter.ofPattern("d MMM"))}",
                                        color = O.text3, fontSize = 10.5.sp)
                                }
                                Text(verdictLabel(r), color = verdictColor(r), fontSize = 11.sp, fontWeight = FontWeight.Bold)
                                Spacer(Modifier.width(6.dp))
                                Icon(Lucide.ChevronRight, null, tint = O.text3, modifier = Modifier.size(12.dp))
                            }
                            // Dividers go only between rows, never after the last one.
                            if (!last) DividerLine()
                        }
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
        }
    }

    // A blank value opens the sheet without a prefilled idea; setting propose to null closes it.
    propose?.let { initial ->
        ProposeSheetOrbe(initial.takeIf { it.isNotBlank() }, active != null, onDismiss = { propose = null }) { tk, title, desc, days, track ->
            scope.launch {
                // The sheet stays open until the store returns the new id, then that experiment's
                // screen is opened.
                val id = store.startExperiment(tk, title, desc, today, days, track)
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

/**
 * Card for the running experiment: a day gauge, an optional daily yes/no check, and the current
 * verdict. Both the gauge and the verdict plate call onOpen.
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
        // Float division, so the gauge fills gradually; for example, day 3 of 14 gives about 0.21.
        val progress = day.toFloat() / e.days
        OrbeGauge(
            progress = progress,
            color = O.recovery,
            size = 200.dp,
            stroke = 14.dp,
            modifier = Modifier
                .coachClickable(onClick = onOpen)
                .semantics {
                    // Screen readers get the day count as text, because the gauge itself is only
                    // drawn.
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
                // A blank description falls back to the title.
                Text(e.description.ifBlank { e.title }, style = OType.caption)
                // done is true, false, or null when today has no answer yet.
                val done = e.doneOn(today)
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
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
                AdherenceStrip(e, today)
            }
        }

        OrbePlate(onClick = onOpen, padding = 6.dp) {
            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start) {
                Column(Modifier.weight(1f)) {
                    Text("Pour l'instant", style = OType.tileLabel.copy(color = O.text3))
                    val line = verdictLine(r)
                    // A muted text3 verdict colour is replaced by the primary text colour, so the
                    // verdict line never looks greyed out.
                    Text(line, style = OType.bodyStrong.copy(color = (verdictColor(r)).let { c ->
                        if (c == O.text3) O.text else c
                    }))
                    Text("${r.daysDuring} nuits mesurées · ${r.daysBefore} avant",
                        style = OType.small)
                }
                // The chevron has no description, since the whole plate is already clickable.
                Icon(Lucide.chevronRight, null, Modifier.size(18.dp), tint = O.text3)
            }
        }
    }
}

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
        // One dot per planned day: with days = 14, i runs 0 to 13 and d runs from startDate to
        // startDate plus 13.
        for (i in 0 until e.days) {
            val d = e.startDate.plusDays(i.toLong())
            // A day past lastDay is treated like a day after today, so when lastDay falls before
            // the planned end the remaining dots stay empty.
            val future = d.isAfter(today) || d.isAfter(e.lastDay)
            // doneOn is called only for days up to today and lastDay; a null value marks a dot
            // with nothing to show yet.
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
    // rememberSaveable reads initial only on first composition and restores the saved choice after
    // recreation, so a later change of initial does not reset the selection.
    var key by rememberSaveable { mutableStateOf(initial) }
    var free by rememberSaveable { mutableStateOf("") }
    // The default of 14 matches one of the chips, and the lede re-reads days on each
    // recomposition, so its text follows the chip choice.
    var days by rememberSaveable { mutableStateOf(14) }
    var track by rememberSaveable { mutableStateOf(true) }
    val t = ExperimentTemplates.byKey(key)
    // A template found for key always wins over the free field, so typed free text is used only
    // while byKey returns null; trimming keeps surrounding spaces out of the title.
    val title = t?.title ?: free.trim()
    // ctaEnabled follows the trimmed title, so a whitespace-only free entry keeps the button
    // disabled; onStart then receives a null key and an empty description.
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
            // Clicking a chip only sets days; exactly one chip looks selected while days is 7, 14
            // or 21.
            listOf(7, 14, 21).forEach { d ->
                val sel = days == d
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
                    Text("$d j", color = if (sel) O.text else O.textDim, fontSize = 13.sp)
                }
            }
        }
        Spacer(Modifier.height(14.dp))

        OrbeKicker("Expérience")
        Column(
            modifier = Modifier
                .clip(RoundedCornerShape(14.dp))
                .background(O.w(0x08FFFFFF))
                .border(1.dp, O.w(0x1FFFFFFF), RoundedCornerShape(14.dp))
                .verticalScroll(rememberScrollState())
        ) {
            // Categories appear in enum declaration order, each with its templates in the order of
            // ExperimentTemplates.all.
            ExperimentTemplate.Category.values().forEach { cat ->
                val items = ExperimentTemplates.all.filter { it.category == cat }
                // return@forEach skips only this category, so an empty one gets no header and the
                // loop goes on.
                if (items.isEmpty()) return@forEach
                Text(
                    cat.label.uppercase(),
                    color = O.textDim,
                    fontSize = 9.sp,
                    letterSpacing = 2.sp,
                    modifier = Modifier.padding(start = 14.dp, end = 14.dp, top = 10.dp, bottom = 2.dp)
                )
                items.forEach { tpl ->
                    val sel = key == tpl.key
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
                        // defaultDays is only displayed here; choosing a template leaves days
                        // unchanged, and the duration sent to onStart always comes from the chips.
                        Text(
                            "${tpl.defaultDays} j",
                            color = O.textFaint,
                            fontSize = 10.sp
                        )
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
        }
        // Champ libre : utilisé quand aucun template n'est choisi.
        Spacer(Modifier.height(10.dp))
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .clip(RoundedCornerShape(14.dp))
                .background(O.w(0x08FFFFFF))
                .border(1.dp, O.w(0x1FFFFFFF), RoundedCornerShape(14.dp))
                .padding(horizontal = 12.dp, vertical = 10.dp)
        ) {
            Text("Libre", color = O.textDim, fontSize = 12.sp, modifier = Modifier.width(82.dp))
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
            // track is passed as the last argument of onStart.
            com.braretix.coachsante.ui.components.ThemedSwitch(track, { track = it })
        }
    }
}

/** Lance une expérience depuis un template (pré-remplissage) ou libre. */
@Composable
private fun ProposeSheetOrbe(hasActive: Boolean, onClose: () -> Unit) {
    val ui = LocalCoachSanteUi.current
    var key by rememberSaveable { mutableStateOf<String?>(null) }
    var days by rememberSaveable { mutableStateOf(7) }
    var free by rememberSaveable { mutableStateOf("") }
    var track by rememberSaveable { mutableStateOf(true) }
    // This is null whenever "Autre…" is selected, which makes the launch use the free text
    // instead.
    val t = key?.let(ExperimentTemplates::get)
    // A template alone is enough; free text must contain a non-space character, so whitespace-only
    // input keeps the button disabled. Free text typed before picking a template stays in state
    // but is not passed on, because only a missing template sends it.
    val canSave = (t != null) || free.trim().isNotEmpty()
    OrbeSheet(
        onClose,
        "Lancer une expérience",
        footer = {
            OrbePrimaryButton(
                text = if (canSave) "Lancer · $days jours →" else "Décris ton test ci-dessus",
                onClick = {
                    ui.startExperiment(t, days, if (t == null) free else null, track)
                    onClose()
                },
                enabled = canSave,
                modifier = Modifier.fillMaxWidth(),
            )
        },
    ) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            ExperimentTemplates.ALL.forEach { template ->
                OrbeChip(template.title, key == template.key, { key = template.key }, icon = templateIcon(template.key))
            }
            // This chip is selected whenever key is null, including the initial state, so the
            // sheet opens in free-text mode.
            OrbeChip("Autre…", key == null, { key = null }, icon = Lucide.Pencil)
        }
        if (key == null) {
            // Saisie libre, limitée à 80 caractères
            val shape = RoundedCornerShape(16.dp)
            // The 80-character cap is applied in onValueChange, so pasted text is truncated too.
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
                        // The placeholder shows only while the value is empty; a single space
                        // hides it.
                        if (free.isEmpty()) {
                            Text("Ce que tu veux tester", style = OType.body.copy(color = O.text3))
                        }
                        inner()
                    }
                },
            )
        } else {
            // If the key resolves to no template, nothing is shown here.
            t?.let { Text(it.description, style = OType.caption) }
        }
        Text("DURÉE", style = OType.tileLabel.copy(color = O.text3))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ExperimentTemplates.DURATIONS.forEach { d ->
                OrbeChip("$d jours", days == d, { days = d })
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weight lets the text take the remaining width, which keeps the switch at the end
            // of the row.
            Column(Modifier.weight(1f)) {
                Text("Suivi quotidien", style = OType.bodyStrong)
                Text(
                    "Je te demande chaque jour si c'est fait ; les jours « non » sont écartés du calcul.",
                    style = OType.small,
                )
            }
            Spacer(Modifier.width(10.dp))
            OrbeSwitch(track, { track = it })
        }
        // This only warns the user; the sheet itself does not stop the running experiment.
        if (hasActive) {
            Text(
                "L'expérience en cours sera arrêtée : une seule à la fois, pour savoir ce qui agit.",
                style = OType.small.copy(color = O.warn),
            )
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

// ----- fiche ----------------------------------------------------------------

@Composable
fun ExperimentDetailOrbe(
    container: AppContainer, state: HealthState,
    experimentId: String, today: LocalDate,
    onBack: () -> Unit,
    onAsk: (String, String) -> Unit,
) {
    val store = container.experiments
    // The null initial value lets the page tell "still loading" apart from "no experiment with
    // this id".
    val list by store.experiments.collectAsState(initial = null)
    val e = list?.firstOrNull { it.id == experimentId }
    val scope = rememberCoroutineScope()

    // Holds which confirmation dialog is open: "stop", "delete", or null for none.
    var confirm by remember { mutableStateOf<String?>(null) } // "stop" | "delete" | null
    var metric by remember { mutableStateOf(ExperimentMetric.SLEEP_CONS) }

    OrbePage("Expériences", onBack) {
        if (e == null) {
            item {
                Text(
                    if (list == null) "Chargement…" else "Cette expérience n'existe plus.",
                    style = OType.caption,
                )
            }
            // Returning here adds no more items, so everything below can treat e as non-null.
            return@OrbePage
        }

        val r = analyze(e, state, today)
        // When the verdict colour is the neutral O.text3, the icon and headline use O.text
        // instead; the circle behind still uses the verdict colour.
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
                // dayIndex and days come from the experiment. The kicker reads "JOUR 3/14" on the
                // third day of a 14-day run.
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
                        // daysDuring and daysBefore are the counts used by analyze, and both are
                        // shown as nights.
                        Text("${r.daysDuring} nuits · ${r.daysBefore} avant",
                            style = OType.small.copy(color = O.text))
                    }
                    // The badge is shown only when adherence is non-null.
                    r.adherence?.let { a ->
                        OrbeBadge(color = O.normal, icon = Lucide.check) {
                            // toInt truncates, so an adherence of 0.999 shows as "Fait 99 %", not
                            // 100.
                            Text("Fait ${(a * 100).toInt()} %",
                                style = OType.small.copy(color = O.text))
                        }
                    }
                }
            }
        }


item(key = "insight") { experimentDetailLambda8_0_2(e, r, today, container, onAsk, this) }

        item(key = "chart") {
            OrbePlate(gap = 12.dp) { experimentDetailLambda8_0_3_0(r, metric, this) }
        }

        item(key = "metrics-title") { metricsTitle() }

        for (f in r.effects) {
            // Item keys come from the metric, so each metric must appear at most once in r.effects
            // or the keys collide.
            item(key = "m-${f.metric}") {
                OrbeRow(
                    name = f.metric.label,
                    sub = effectLine(f),
                    value = if (f.verdict == Verdict.NOT_ENOUGH) null
                            else f.diff?.let { fmtSigned(it, f.metric) },
                    valueColor = when (f.improved) {
                        // A null improved value means no direction, so the row keeps the secondary
                        // text colour.
                        true -> O.normal; false -> O.stress
                        null -> O.text2
                    },
                    onClick = { metric = f.metric }, isLast = false,
                    leading = {
                        Box(
                            Modifier.size(36.dp).clip(CircleShape).background(O.w(0x14FFFFFFL)),
                            contentAlignment = Alignment.Center,
                        ) {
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
            OrbePlate(gap = 10.dp) {
                Text("Jours faits", style = OType.section)
                AdherenceStrip(e, today)
                Text(
                    "Vert : fait · corail : pas fait (écarté du calcul) · gris : non renseigné (compté comme fait).",
                    style = OType.micro,
                )
                if (e.isActive(today)) {
                    // done is null when nothing is recorded for today, and then neither chip is
                    // selected.
                    val done = e.doneOn(today)
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        OrbeChip(
                            label = "Fait aujourd'hui", selected = done == true,
                            onClick = { scope.launch { store.setDoneToday(e.id, today, true) } },
                            icon = Lucide.check, accent = O.normal,
                        )
                        OrbeChip(
                            label = "Pas aujourd'hui", selected = done == false,
                            onClick = { scope.launch { store.setDoneToday(e.id, today, false) } },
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
                // Stopping is offered only while the experiment is active, but deleting is always
                // offered.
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

    // The dialog is outside OrbePage, so it is drawn over the page whenever confirm is set.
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
                        // The stop date is read from the clock at tap time, not from the today
                        // parameter.
                        if (which == "stop") store.stopEarly(e!!.id, LocalDate.now())
                        else store.delete(e!!.id)
                        // The dialog closes and the page navigates back only after the store call
                        // returns. If that call throws, the dialog stays open.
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
 * Declared on LazyItemScope, so it can only be called from inside a lazy list item.
 */
@Composable
private fun LazyItemScope.insightItem(
    exp: Experiment,
    result: ExperimentResult,
    today: LocalDate,
    container: AppContainer,
    openChat: (String, String?) -> Unit,
) {
    // The pair's first value becomes the fallback text and its second the mantra shown by
    // InlineInsight.
    val fallback = fallbackInsight(exp, result, today)
    // For example, an experiment with id 7 gives "experiment:7".
    val conversationId = "experiment:${exp.id}"
    val facts = insightFacts(exp, result, today)
    // Keyed on the callback and the experiment, so the same lambda is kept across recompositions.
    val askCoach = remember(openChat, exp) {
        { prompt: String, brief: String? -> openChat("experience:${exp.id}", listOfNotNull(prompt, brief).joinToString("\n")) }
    }
    // The insight key is derived from the experiment id.
    InlineInsight(
        container = container,
        key = conversationId,
        title = "Expériences — ${exp.title}",
        facts = facts,
        fallback = fallback.first,
        mantra = fallback.second,
        openChat = askCoach,
    )
}

// Plate content: metric chips, the before/during chart and the two means for the selected metric.
@Composable
private fun ColumnScope.metricComparisonContent(
    result: ExperimentResult,
    metricState: MutableState<ExperimentMetric>
) {
    Text("Avant / pendant", style = OType.section)
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // One chip per enum entry in declaration order; tapping one writes metricState, which
        // recomposes the chart, means and effect line below.
        for (metric in ExperimentMetric.entries) {
            OrbeChip(
                label = metric.label,
                selected = metricState.value === metric,
                onToggle = { metricState.value = metric }
            )
        }
    }
    val f: MetricEffect = result.effect(metricState.value)
    // getValue throws if series has no entry for the selected metric, so series must hold a pair
    // for every ExperimentMetric entry.
    val seriesPair = result.series.getValue(metricState.value)
    val b: List<Double?> = seriesPair.component1()
    val d: List<Double?> = seriesPair.component2()
    // The chart is replaced only when both lists hold nothing but nulls; two empty lists also
    // count, since all() on an empty list is true.
    if (b.all { (it == null) } && d.all { (it == null) }) {
        Text("Pas de donnée pour cette mesure.", style = OType.caption)
    } else {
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
        // Equal weights split the row in half, with the before value on the left and the during
        // value on the right.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text("AVANT", style = OType.tileLabel.copy(color = O.text3))
            // A null mean shows "—" with no unit suffix, so a unit never trails a missing value.
            val s = f.meanBefore?.let { fmtValue(it, metricState.value) + unitSuffix(metricState.value) } ?: "—"
            Text(s, style = OType.number)
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.End
        ) {
            Text("PENDANT", style = OType.tileLabel.copy(color = O.recoverySoft))
            val s2 = f.meanDuring?.let { fmtValue(it, metricState.value) + unitSuffix(metricState.value) } ?: "—"
            Text(s2, style = OType.number)
        }
    }
    Text(effectLine(f), style = OType.small)
}

// ----- Bloc des effets, metrique par metrique -----

private fun unitSuffix(m: ExperimentMetric) = if (m.unit.isNotEmpty()) " ${m.unit}" else ""

/**
 * Other verdicts print effect size with a French decimal comma, e.g. 1,5; a null size shows 0,0.
 */
private fun effectLine(f: MetricEffect): String = when (f.verdict) {
    // Too few nights gives no effect size, so the night counts are shown instead.
    Verdict.NOT_ENOUGH -> "Pas assez de nuits (${f.nDuring} pendant, ${f.nBefore} avant)"
    else -> "${f.verdict.label} · taille d'effet ${"%.1f".format(Locale.FRENCH, f.effectSize ?: 0.0)} · confiance ${f.confidence.label}"
}
