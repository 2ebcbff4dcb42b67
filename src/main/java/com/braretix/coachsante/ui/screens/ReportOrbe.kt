/*
 * Draws the health-report page and its home-screen row, and turns a report into chat notes.
 * ReportScreen watches the saved report for the chosen period and the weekly frequency through
 * HealthReportStore. Once health data has loaded, it asks HealthReports.ensure for that period. It
 * keeps any report returned in a local map until the store emits one. The report shown feeds the
 * dates plate, the headline and one card per section, and the cards and buttons pass it to the
 * caller's callbacks. ReportHomeRow starts the weekly update in the container scope when it is
 * due, and it is shown only while that report is being written or on the day it was written.
 * reportSectionNote and reportWholeNote build a marker and note pair from a report.
 */
package com.braretix.coachsante.ui.screens

import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.ai.HealthReportStore
import com.braretix.coachsante.ai.HealthReports
import com.braretix.coachsante.ai.ReportFrequency
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.braretix.coachsante.ai.DataExports
import com.braretix.coachsante.ai.HealthReport
import com.braretix.coachsante.ai.ReportPeriod
import com.braretix.coachsante.ai.ReportSchedule
import com.braretix.coachsante.ai.ReportSection
import com.braretix.coachsante.ui.components.Atmosphere
import com.braretix.coachsante.ui.components.BuddyMood
import com.braretix.coachsante.ui.components.OrbeBuddy
import com.braretix.coachsante.ui.components.coachClickable
import com.braretix.coachsante.ui.orbe.GlassButton
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.orbe.OrbeButton
import com.braretix.coachsante.ui.orbe.OrbeChip
import com.braretix.coachsante.ui.orbe.OrbeDetailHeader
import com.braretix.coachsante.ui.orbe.OrbeGhostButton
import com.braretix.coachsante.ui.orbe.OrbePage
import com.braretix.coachsante.ui.orbe.OrbePlate
import com.braretix.coachsante.ui.orbe.OrbeRow
import com.braretix.coachsante.ui.orbe.OrbeSays
import com.braretix.coachsante.ui.share.LocalShare
import com.braretix.coachsante.ui.share.ShareKind
import com.braretix.coachsante.ui.share.shareRoute
import com.braretix.coachsante.ui.theme.LocalReduceMotion
import com.braretix.coachsante.ui.theme.Lucide
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.launch

/** Assure les rapports de santé depuis un écran (paramètres par défaut). */
internal suspend fun ensureHealthReports(c: AppContainer) = HealthReports.ensure(c)

/**
 * Suspend wrapper over the store, so the frequency chips call it from inside a launched coroutine.
 */
internal suspend fun setReportFrequency(store: HealthReportStore, f: ReportFrequency) = store.setFrequency(f)

/**
 * Bilan de santé — la page complète d'un bilan : une carte par volet
 * (titre + question ouverte). Les dates (dernière mise à jour / prochaine)
 * sont toujours visibles.
 */

private val shortFmt = DateTimeFormatter.ofPattern("d MMMM", Locale.FRENCH)

// ============================================================
// BILAN (page dédiée)
// ============================================================

@Composable
fun ReportScreen(
    container: AppContainer,
    onBack: () -> Unit,
    onSection: (HealthReport, HealthReport.Section) -> Unit,
    onWhole: (HealthReport) -> Unit,
) {
    val space = container.space
    // Remembered per space, so switching space rebuilds the store and every flow keyed on it
    // below.
    val store = remember(space) { HealthReportStore(container) }
    // rememberSaveable keeps the selected period across configuration changes; it starts on WEEK.
    var period by rememberSaveable { mutableStateOf(ReportPeriod.WEEK) }

    // Le bilan affiché vient d'abord de la mémoire (instantané), puis se met à
    // jour s'il a été réécrit en arrière-plan.
    val savedFlow = remember(container.space, period) { store.observe(period) }
    // Starts at null, so until the store emits, `current` falls back to a report from
    // justGenerated.
    val saved by savedFlow.collectAsStateWithLifecycle(initialValue = null)
    val freqFlow = remember(container.space) { store.observeFrequency() }
    // DEFAULT is used until the stored choice arrives; freq is a key of the effect below, so that
    // effect runs again once the real choice is read.
    val weekChoice by freqFlow.collectAsStateWithLifecycle(initialValue = ReportFrequency.DEFAULT)
    // Hebdo : la cadence choisie dans l'app fait foi ; le mensuel suit un rythme fixe.
    val freq = period.cadence(weekChoice)
    // Checked with `in` against a period to know whether a generation is running for it.
    val generating by HealthReports.generating.collectAsStateWithLifecycle()
    val health by container.health.state.collectAsStateWithLifecycle()
    // Reports returned directly by ensure, one per period. They are kept with remember and not
    // rememberSaveable, so they are lost when the screen is recreated.
    val justGenerated = remember { mutableStateMapOf<ReportPeriod, HealthReport>() }
    // Periods whose first ensure call has finished. This separates "still writing" from "not
    // enough data" in the headline.
    val triedFor = remember { mutableStateListOf<ReportPeriod>() }
    val scope = rememberCoroutineScope()
    var exportOpen by remember { mutableStateOf(false) }
    // The export sheet is composed only while exportOpen is true; its dismiss lambda clears the
    // flag.
    if (exportOpen) ExportSheet(container, DataExports.Audience.DOCTOR) { exportOpen = false }

    // A report from the store wins over one kept in memory.
    val current = saved ?: justGenerated[period]
    // Jamais un bilan d'une autre période affiché sous ce sélecteur.
    val shown = current?.takeIf { ReportPeriod.of(it.period) == period }
    val today = LocalDate.now()
    // Only a report written with AI counts as the base for the next date. A raw report, or no
    // report, passes null to nextUpdate.
    val next = ReportSchedule.nextUpdate(shown?.takeIf { it.ai }, freq)

    // Demande le bilan de la période une fois les données chargées ; `triedFor`
    // retient les périodes déjà tentées.
    LaunchedEffect(period, freq, health.loading) {
        // Waits for health data; because health.loading is a key, the effect starts again when
        // loading ends.
        if (health.loading) return@LaunchedEffect
        // ensure may return null; then nothing is stored, yet the period is still marked as tried
        // just below.
        val fresh = HealthReports.ensure(container, period)
        if (fresh != null) justGenerated[period] = fresh
        // The guard keeps triedFor free of duplicates when the effect runs again for the same
        // period.
        if (period !in triedFor) triedFor.add(period)
    }

    OrbePage(
        atmosphere = Atmosphere.AUBE,
        heroHeight = 360.dp,
        spacing = 12.dp,
        topBar = {
            val share = LocalShare.current
            OrbeDetailHeader(
                title = "Bilan",
                onBack = onBack,
                ctx = if (shown != null) periodLabel(shown) else "Toutes tes analyses",
                trailing = if (shown != null) {
                    { GlassButton(Lucide.share2, "Partager mon bilan", onClick = {
                        share(shareRoute(ShareKind.REPORT, period.name))
                    }) }
                } else null,
            )
        },
    ) {
        item("periods") {
            // Changing the period re-keys savedFlow and the LaunchedEffect, so the other period's
            // report is observed and requested.
            ReportPeriodBar(period) { period = it }
        }
        item("dates") {
            ReportDates(shown, next, today, freq, period)
        }
        item("headline") {
            when {
                // Example: when the month tab is opened for the first time, MONTH is not in
                // triedFor, so the writing message shows. If ensure then returns null and no
                // generation is running, the next branch shows the no-data text.
                shown == null && (period in generating || period !in triedFor) -> {
                    OrbeSays("Halyn rédige ton bilan…", loading = true)
                }
                shown == null -> {
                    OrbeSays(
                        "Pas encore assez de données pour un bilan ${period.of}.",
                        sub = "Porte ta montre quelques jours : Halyn écrira ton premier bilan dès qu'il aura de quoi dire.",
                        mood = BuddyMood.NEUTRAL,
                    )
                }
                else -> {
                    // The spinner appears only while a raw (non-AI) report is being regenerated;
                    // an AI report stays readable with a sub-line instead.
                    OrbeSays(
                        shown.headline,
                        sub = if (period in generating) "Mise à jour en cours…" else null,
                        mood = BuddyMood.HAPPY,
                        loading = period in generating && !shown.ai,
                    )
                }
            }
        }
        // Section cards, the ask button and the export button exist only when a report for this
        // period is shown.
        if (shown != null) {
            // Chaque volet a sa propre couleur, reprise par la bande de la carte.
            ReportSection.entries.forEachIndexed { idx, section ->
                val sec = shown.section(section) ?: return@forEachIndexed
                // Keyed by section key, so list items stay stable when the report is replaced.
                item(key = "s-${section.key}") {
                    ReportSectionCard(section, sec, idx) { onSection(shown, sec) }
                }
            }
            item("ask") {
                // Hands the whole report to the caller, which can build a note with
                // reportWholeNote.
                OrbeButton(
                    "Poser une question sur tout le bilan",
                    onClick = { onWhole(shown) },
                    icon = Lucide.messageCircle,
                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                )
            }
            item("export") {
                // Opens the doctor export sheet through exportOpen.
                OrbeGhostButton(
                    "Exporter pour mon médecin ou mon coach",
                    onClick = { exportOpen = true },
                    icon = Lucide.download,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
        item("freq-h") {
            Text("Fréquence", style = OType.kicker)
        }
        item("freq") {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Le choix de cadence n'est proposé que pour le bilan hebdomadaire.
                if (period == ReportPeriod.WEEK) {
                    // Horizontal scroll lets the chip row grow beyond the screen width.
                    Row(
                        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // A chip is selected when it equals the derived freq, not the raw
                        // weekChoice; clicks save through setReportFrequency in the screen's
                        // coroutine scope.
                        ReportFrequency.WEEK_CHOICES.forEach { f ->
                            OrbeChip(f.label, f == freq, { scope.launch { setReportFrequency(store, f) } })
                        }
                    }
                }
                // The explanation is rebuilt from the period's window length and the lowercased
                // frequency label, so it follows both choices.
                Text(
                    text = "Halyn réécrit ton bilan ${period.of} ${freq.label.lowercase(Locale.ROOT)} à partir de tes " +
                        "${period.windowDays} derniers jours. Entre deux mises à jour, il ne change pas. " +
                        "Le journal ne compte qu'à partir de l'ouverture de ton compte, et une question " +
                        "ajoutée qu'à partir de son ajout.",
                    style = OType.small.copy(color = O.text3),
                )
            }
        }
        item("disclaimer") {
            // The disclaimer is always the last item, whether or not a report is shown.
            disclaimerNote()
        }
    }
}

/** Choix de période en haut de page, une pilule par période. */
@Composable
private fun ReportPeriodBar(current: ReportPeriod, onPick: (ReportPeriod) -> Unit) {
    // A pill-shaped track drawn with two stacked backgrounds, with 3 dp padding around the tabs.
    Row(
        modifier = Modifier.fillMaxWidth().height(36.dp)
            .clip(RoundedCornerShape(50))
            .background(O.bg.copy(alpha = 0.6f))
            .background(O.w(0x14FFFFFF))
            .padding(3.dp),
    ) {
        // One tab per ReportPeriod entry, each with weight 1f, so all tabs share the width
        // equally.
        ReportPeriod.entries.forEach { p ->
            val on = p == current
            // Text colour flips on the selected tab, which gets a filled background.
            val ink = if (on) O.bg else O.text2
            // The Tab role and content description make each pill readable by accessibility
            // services.
            Box(
                modifier = Modifier.weight(1f).fillMaxHeight()
                    .clip(RoundedCornerShape(50))
                    .background(if (on) O.text else Color.Transparent)
                    .coachClickable(role = Role.Tab) { onPick(p) }
                    .semantics { contentDescription = "Bilan ${p.of}" },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    p.label,
                    style = OType.small.copy(color = ink, fontWeight = if (on) FontWeight.SemiBold else FontWeight.Medium),
                )
            }
        }
    }
}

/**
 * The last-update date is shown only for an AI-written report; a raw report or none reads "pas
 * encore".
 */
@Composable
private fun ReportDates(
    current: HealthReport?,
    next: LocalDate?,
    today: LocalDate,
    freq: ReportFrequency,
    period: ReportPeriod,
) {
    OrbePlate(contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp), spacing = 6.dp) {
        DateLine(Lucide.history, "Dernière mise à jour",
            current?.takeIf { it.ai }?.let { ReportSchedule.dayLabel(ReportSchedule.dateOf(it.generatedAt), today) }
                ?: "pas encore")
        // Adds the relative delay after the day label; when next is null, a fixed waiting sentence
        // is shown instead.
        DateLine(Lucide.calendarClock, "Prochaine mise à jour",
            next?.let { date ->
                ReportSchedule.dayLabel(date, today) + " (" + ReportSchedule.inDays(date, today) + ")"
            } ?: "dès que Halyn peut l'écrire")
        // A raw report swaps the window and frequency line for a warning that no commentary is
        // shown.
        if (current != null && !current.ai) {
            Text(
                "Halyn n'est pas actif : tu vois tes chiffres bruts, sans commentaire.",
                style = OType.small.copy(color = O.warn),
            )
        } else {
            Text(
                "${period.windowDays} derniers jours · ${freq.label.lowercase(Locale.ROOT)}",
                style = OType.small.copy(color = O.text3),
            )
        }
    }
}

/**
 * One date row: the label is plain text, and the value follows in a bold span with the main text
 * colour.
 */
@Composable
private fun DateLine(icon: ImageVector, label: String, value: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The icon is decorative, so it has a null description and the text carries the meaning.
        Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(15.dp), tint = O.text3)
        Text(
            buildAnnotatedString {
                append("$label : ")
                withStyle(SpanStyle(color = O.text, fontWeight = FontWeight.SemiBold)) { append(value) }
            },
            style = OType.caption,
        )
    }
}

/**
 * An exhaustive `when`: adding a ReportSection entry stops compilation until it gets an icon here.
 */
fun sectionIcon(s: ReportSection): ImageVector = when (s) {
    ReportSection.GLOBAL -> Lucide.gauge
    ReportSection.BIO_AGE -> Lucide.dna
    ReportSection.BODY -> Lucide.personStanding
    ReportSection.SLEEP -> Lucide.moon
    ReportSection.RECOVERY -> Lucide.heartPulse
    ReportSection.ACTIVITY -> Lucide.dumbbell
    ReportSection.JOURNAL -> Lucide.notebookPen
}

/** Chaque volet sa couleur : reprend les teintes que l'app utilise déjà. */
fun sectionTint(s: ReportSection): Color = when (s) {
    // Tints are shared in pairs, so two sections can have the same accent colour; GLOBAL alone
    // uses its own tint.
    ReportSection.GLOBAL -> O.above
    ReportSection.BIO_AGE, ReportSection.SLEEP -> O.sleepSoft
    ReportSection.BODY, ReportSection.ACTIVITY -> O.effortSoft
    ReportSection.RECOVERY, ReportSection.JOURNAL -> O.recoverySoft
}

/**
 * Trend values are matched exactly. Any other string, including an empty one, is shown as
 * "Stable".
 */
private fun trendLabel(t: String): Pair<String, Color> = when (t) {
    "bien" -> "En progrès" to O.normal
    "a_surveiller" -> "À surveiller" to O.warn
    else -> "Stable" to O.text3
}

/** Un volet : sa couleur, son titre écrit, son état, et la question ouverte à Halyn. */
@Composable
private fun ReportSectionCard(s: ReportSection, sec: HealthReport.Section, index: Int, onClick: () -> Unit) {
    // Entrée progressive en cascade — repli instantané sous « moins d'animations ».
    val reduce = LocalReduceMotion.current
    // With reduced motion, `vis` starts true, so the card is visible from the first frame without
    // the enter animation. Otherwise it starts false and the effect below flips it, which plays
    // the enter animation.
    var vis by remember { mutableStateOf(reduce) }
    LaunchedEffect(Unit) { vis = true }
    // The stagger is index * 60 ms before each 420 ms fade and slide. For example, index 3 starts
    // after 180 ms, and a card 120 px tall slides up from 20 px (it / 6).
    val enter = fadeIn(tween(420, delayMillis = index * 60), initialAlpha = 0f) +
        slideInVertically(tween(420, delayMillis = index * 60)) { it / 6 }
    AnimatedVisibility(visible = vis, enter = enter) {
        val tint = sectionTint(s)
        OrbePlate(
            onClick = onClick,
            accent = tint,
            spacing = 8.dp,
            modifier = Modifier.semantics {
                // One description for the whole card: section label, written title and the tap
                // hint.
                contentDescription = "${s.label} : ${sec.title}. Toucher pour en parler avec Halyn."
            },
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A round badge with the section tint at low opacity, holding the section icon.
                Box(
                    modifier = Modifier.size(30.dp).clip(CircleShape).background(tint.copy(0.18f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(sectionIcon(s), contentDescription = null, modifier = Modifier.size(16.dp), tint = tint)
                }
                Spacer(Modifier.width(10.dp))
                // The uppercased label takes the remaining width, which pushes the trend chip to
                // the right edge.
                Text(
                    s.label.uppercase(Locale.ROOT),
                    style = OType.kicker,
                    maxLines = 1,
                    modifier = Modifier.weight(1f),
                )
                // The trend chip uses the same colour for its text and its faint background.
                val (lbl, tcol) = trendLabel(sec.trend)
                Text(
                    lbl,
                    style = OType.small.copy(color = tcol, fontWeight = FontWeight.SemiBold),
                    modifier = Modifier.clip(RoundedCornerShape(50))
                        .background(tcol.copy(0.14f)).padding(horizontal = 9.dp, vertical = 3.dp),
                )
            }
            Text(sec.title, style = OType.section)
            // A blank detail adds no empty text line.
            if (sec.detail.isNotBlank()) {
                Text(sec.detail, style = OType.body.copy(color = O.textSoft))
            }
            // La question à poser à Halyn sur ce volet.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.fillMaxWidth().padding(top = 2.dp),
            ) {
                // Drawn without animation or ring, as a small marker before the question.
                OrbeBuddy(BuddyMood.HAPPY, 20.dp, animate = false, ring = false)
                Text(
                    "« ${sec.question} »",
                    style = OType.caption.copy(color = O.effortSoft, fontWeight = FontWeight.SemiBold),
                    maxLines = 2,
                    modifier = Modifier.weight(1f),
                )
                // The chevron has a null description; the card's own description covers it.
                Icon(Lucide.chevronRight, null, Modifier.size(16.dp), tint = O.text3)
            }
        }
    }
}

// ============================================================
// Aiguillage de l'accueil
// ============================================================

/**
 * La ligne du bilan sur l'accueil. Relance la mise à jour hebdomadaire quand
 * elle est due et qu'une clé IA est enregistrée.
 */
@Composable
fun ReportHomeRow(container: AppContainer, onOpen: () -> Unit) {
    // observe() is called here without a period, unlike on the report page.
    val store = remember(container.space) { HealthReportStore(container) }
    val savedFlow = remember(container.space) { store.observe() }
    val saved by savedFlow.collectAsStateWithLifecycle(initialValue = null)
    val freqFlow = remember(container.space) { store.observeFrequency() }
    val weekChoice by freqFlow.collectAsStateWithLifecycle(initialValue = ReportFrequency.DEFAULT)
    // The home row always uses the weekly cadence.
    val freq = ReportPeriod.WEEK.cadence(weekChoice)
    val generating by HealthReports.generating.collectAsStateWithLifecycle()
    val health by container.health.state.collectAsStateWithLifecycle()
    val today = LocalDate.now()
    val generatedAt = saved?.generatedAt

    // Runs again when loading ends, the frequency changes, or a newly saved report changes
    // generatedAt.
    LaunchedEffect(health.loading, freq, generatedAt) {
        // Demo containers never start generation.
        if (health.loading || container.demo) return@LaunchedEffect
        // Generation starts only when the schedule says the report is due and an API key is
        // stored.
        if (ReportSchedule.isDue(saved, freq, today) && container.apiKeys.get() != null) {
            // Launched in container.scope rather than the composition, so the generation goes on
            // after this row leaves the screen.
            container.scope.launch { ensureHealthReports(container) }
        }
    }

    val current = saved
    // The generation message wins; next comes the last and next update summary; with no report,
    // the list of covered topics is shown.
    val sub = when {
        ReportPeriod.WEEK in generating -> "Halyn met ton bilan à jour…"
        current != null -> {
            val lastDay = ReportSchedule.dayLabel(ReportSchedule.dateOf(current.generatedAt), today)
            // "le" is added only when the day label starts with a digit or has a space, so "12
            // mars" becomes "le 12 mars". A single word without digits is used bare.
            val lastPhrase = if (lastDay.first().isDigit() || lastDay.contains(" ")) "le $lastDay" else lastDay
            // When nextUpdate returns null, nextIn is empty and the sentence ends after
            // "prochain".
            val nextIn = ReportSchedule.nextUpdate(current, freq)?.let { ReportSchedule.inDays(it, today) } ?: ""
            "Mis à jour $lastPhrase · prochain $nextIn"
        }
        else -> "Santé, âge biologique, corps, sommeil, récupération, activité, journal"
    }
    // La ligne n'apparaît que pendant une mise à jour ou le jour même d'un nouveau bilan.
    val todaysOne = current != null && ReportSchedule.dateOf(current.generatedAt) == today
    // The row is shown only while the weekly report is being written or when the saved report is
    // dated today.
    if (ReportPeriod.WEEK in generating || todaysOne) {
        OrbeRow(
            title = "Ton bilan complet",
            icon = Lucide.clipboardList,
            tint = O.sleepSoft,
            sub = sub,
            on = onOpen,
            highlight = true,
        )
    }
}

// ============================================================
// Portes « aller plus loin » (un échange unique avec Halyn)
// ============================================================

/** Repère + note du chat pour une question dans un volet du bilan. */
fun reportSectionNote(r: HealthReport, s: HealthReport.Section): Pair<String, String> {
    // An unknown section key falls back to the raw key as its label.
    val label = ReportSection.of(s.key)?.label ?: s.key
    // The marker holds the report's generatedAt and the section key, so each section of each
    // report gets its own marker.
    val marker = "bilan:${r.generatedAt}:${s.key}"
    // The first part is the visible text; everything after the ⟦Contexte pour Halyn⟧ line adds the
    // period and the facts used.
    val note = buildString {
        append("$label — ${s.title}\n\n${s.detail}")
        append("\n\n⟦Contexte pour Halyn⟧\nSection « $label » du bilan (période du ${r.from} au ${r.to}). ")
        append("Données utilisées :\n${s.facts}")
    }
    return marker to note
}

/** Repère + note du chat pour la discussion du bilan entier. */
fun reportWholeNote(r: HealthReport): Pair<String, String> {
    // Same scheme as the section marker, with "tout" in place of a section key.
    val marker = "bilan:${r.generatedAt}:tout"
    val note = buildString {
        // The visible part has the dates, the headline, one bullet per section and an invitation
        // to ask.
        append("Ton bilan du ${r.from} au ${r.to}\n\n${r.headline}\n")
        r.sections.forEach { s ->
            val label = ReportSection.of(s.key)?.label ?: s.key
            append("\n• $label : ${s.title}")
        }
        append("\n\nPose-moi ta question sur n'importe quel point.")
        append("\n\n⟦Contexte pour Halyn⟧\n")
        // The context block repeats every section with its detail and facts, in the report's own
        // order.
        r.sections.forEach { s ->
            val label = ReportSection.of(s.key)?.label ?: s.key
            append("## $label\n${s.title}. ${s.detail}\nDonnées : ${s.facts}\n\n")
        }
    }
    return marker to note
}

// ============================================================
// Utilitaires
// ============================================================

private fun periodLabel(r: HealthReport): String {
    // Les dates viennent du bilan lui-même (ISO yyyy-MM-dd).
    val from = runCatching { LocalDate.parse(r.from) }.getOrNull() ?: return "Toutes tes analyses"
    // If either date fails to parse, the generic title is used.
    val to = runCatching { LocalDate.parse(r.to) }.getOrNull() ?: return "Toutes tes analyses"
    // Within the same month, only the start day is written: days 4 to 10 give "Du 4 au 10"
    // followed by the formatted end date. Otherwise both ends get day and month.
    val left = if (from.month == to.month) from.dayOfMonth.toString() else shortFmt.format(from)
    return "Du $left au ${shortFmt.format(to)}"
}
