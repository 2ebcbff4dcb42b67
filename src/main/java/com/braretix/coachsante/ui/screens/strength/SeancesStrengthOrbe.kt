/*
 * Builds the strength-training screens: pending load proposals and their targets, a banner that
 * leads to them, a library of exercises derived from workout history, and the summary of one
 * finished session. Each screen reads its data from container.space.strength, either by collecting
 * a flow with collectAsStateWithLifecycle or by a one-shot produceState load. Stats are derived
 * from that data inside remember blocks, so they are recomputed only when their inputs change. The
 * rows of each screen are emitted into an Orbe page, directly or through LazyListScope builder
 * functions. Writes such as saving a session or a watch sync run on the screen's
 * rememberCoroutineScope, so they are cancelled when the screen leaves composition.
 */
package com.braretix.coachsante.ui.screens.strength

import java.time.format.DateTimeFormatter
import java.util.Locale
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.ui.components.Atmosphere
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.orbe.OrbePage
import com.braretix.coachsante.ui.screens.bleed
import java.time.LocalDate
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import com.braretix.coachsante.ui.orbe.GlassButton
import com.braretix.coachsante.ui.orbe.OrbeDetailHeader
import com.braretix.coachsante.ui.theme.Lucide
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.ui.draw.clip
import com.braretix.coachsante.ui.components.coachClickable
import androidx.compose.runtime.saveable.rememberSaveable
import com.braretix.coachsante.strength.ExerciseStat
import com.braretix.coachsante.strength.ExerciseStats
import com.braretix.coachsante.strength.WorkoutSession
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.text.style.TextOverflow
import com.braretix.coachsante.ui.F
import androidx.compose.runtime.produceState
import com.braretix.coachsante.data.demo.DemoData
import com.braretix.coachsante.data.healthconnect.HrRange
import com.braretix.coachsante.scoring.HrSample
import com.braretix.coachsante.ui.rememberBodyKg
import com.braretix.coachsante.ui.share.ShareKind
import com.braretix.coachsante.ui.share.localShare
import com.braretix.coachsante.ui.share.shareRoute
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import com.braretix.coachsante.strength.BodyweightLoad
import com.braretix.coachsante.strength.SessionExercise
import com.braretix.coachsante.strength.SetState
import com.braretix.coachsante.strength.StrengthStats
import com.braretix.coachsante.strength.WatchWait
import com.braretix.coachsante.ui.orbe.OrbeGhostButton
import com.braretix.coachsante.ui.orbe.OrbeStatTile
import com.braretix.coachsante.ui.theme.inter
import com.braretix.coachsante.ui.theme.sora
import kotlinx.coroutines.CoroutineScope

// ── Helpers ───────────────────────────────────────────────────────────────────

private val oPointFmt   = DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.FRENCH)
/**
 * Short absolute date used by oAgo once a timestamp is 60 days or more old, and by the "depuis le"
 * line of the exercise card; the French locale gives abbreviated French month names.
 */
private val oShortFmt   = DateTimeFormatter.ofPattern("d MMM yyyy",  Locale.FRENCH)
/**
 * Session start shown in the summary header; the quoted 'à' is literal text between the day and
 * the HH:mm time, and the result is capitalised by the caller.
 */
private val oSessionFmt = DateTimeFormatter.ofPattern("EEEE d MMMM 'à' HH:mm", Locale.FRENCH)

/**
 * Overload screen: pending proposals with a per-proposal apply choice and a validate block, then
 * the saved targets, and a toast drawn over the page. The proposals and targets come from two
 * flows on the same store, and both are re-subscribed when container.space changes.
 */
@Composable
fun OverloadOrbe(container: AppContainer, onBack: () -> Unit, onAsk: () -> Unit) {
    // One store instance is shared by the two flows, the validate section and every target row, so
    // their writes go to the same place.
    val store = container.space.strength.overload
    // remember keyed on container.space keeps the same flow across recompositions; the initial
    // empty list is what the page shows until the first emission arrives.
    val pending by remember(container.space) { store.observePending() }
        .collectAsStateWithLifecycle(initialValue = emptyList())
    // Targets arrive as a map, and their display order is fixed further down by sorting on
    // exerciseId.
    val targets by remember(container.space) { store.observeTargets() }
        .collectAsStateWithLifecycle(initialValue = emptyMap())
    // Choix par proposition.
    val choice = remember { mutableStateMapOf<String, ApplyMode>() }
    // This scope is handed to ValidateSection and TargetItem, so their writes are cancelled if
    // this screen leaves composition.
    val scope = rememberCoroutineScope()
    // A null value means no toast; ValidateSection sets it through the callback below, and
    // OrbeToast clears it on dismiss.
    var toast by remember { mutableStateOf<String?>(null) }
    // Date la plus récente parmi les propositions (jours illisibles ignorés).
    val point = pending.mapNotNull { prop ->
        runCatching { LocalDate.parse(prop.day) }.getOrNull()
    }.maxOrNull()

    // The Box stacks the toast above the page, because OrbeToast is composed after OrbePage.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        OrbePage(
            atmosphere = Atmosphere.BRAISE,
            heroHeight = 290.dp,
            spacing = 10.dp,
            header = { OrbeHeader(onBack = onBack, point = point, onAsk = onAsk) },
        ) {
            // Each item gets a fixed key so the lazy list keeps item state when proposals appear
            // or disappear above it.
            item(key = "intro") { OrbeIntro() }

            // --- Propositions en attente ---
            item(key = "p-h") {
                // The count badge is passed as null when nothing is pending, so the header then
                // shows no "0".
                SeanceSection(
                    title = "Propositions",
                    modifier = Modifier.padding(top = 6.dp),
                    titleSize = 18.sp,
                    right = pending.size.takeIf { it > 0 }?.toString(),
                )
            }
            // The empty plate and the proposal items below never appear together, since one needs
            // an empty list and the other a non-empty one.
            if (pending.isEmpty()) {
                item(key = "p-empty") {
                    // bleed(4.dp) is the same horizontal bleed used by the other plates and rows
                    // in this file.
                    SeancePlate(Modifier.bleed(4.dp), padding = 24.dp, tint = O.w(0x14FFFFFFL)) {
                        Text("Aucune proposition en attente", style = OType.bodyStrong)
                        Text(
                            "Demande à Halyn un point de suivi « surcharge progressive » " +
                                "(par exemple toutes les deux semaines) : il proposera les nouvelles " +
                                "charges ici.",
                            style = OType.caption,
                        )
                        // This button calls onAsk, the same callback as the ask action in the
                        // header, so both paths lead to the same flow.
                        SeanceButton(
                            label = "Demander à Halyn", onClick = onAsk,
                            modifier = Modifier.padding(top = 2.dp), height = 46.dp, textSize = 15.sp,
                            icon = { SeanceAskIcon() },
                        )
                    }
                }
            }
            // The keys are built from exerciseId, so pending may hold at most one proposal per
            // exercise: lazy-list keys must be unique. The shared choice map carries each
            // proposal's selected ApplyMode.
            items(pending, key = { "p-${it.exerciseId}" }) { proposal ->
                ProposalItem(proposal, choice, container)
            }

            // The validate block is shown only while there is something to validate.
            if (pending.isNotEmpty()) {
                item(key = "validate") {
                    // ValidateSection receives the current toast and a setter, so it can raise a
                    // message that outlives its own item.
                    ValidateSection(scope, pending, store, choice, toast) { toast = it }
                }
            }

            // --- Cibles ---
            item(key = "t-h") {
                // The targets header is always shown, even when there are no targets.
                TargetsHeader()
            }
            // The placeholder for the empty targets map sits directly under the header.
            if (targets.isEmpty()) {
                item(key = "t-empty") {
                    TargetsEmpty()
                }
            }
            // Sorting by exerciseId gives a stable order that does not depend on the map's
            // iteration order.
            val targetList = targets.values.sortedBy { it.exerciseId }
            // The count-based items overload is used because targetList is indexed; the key
            // repeats the "t-" prefix so it cannot collide with the "p-" proposal keys.
            items(count = targetList.size, key = { "t-${targetList[it].exerciseId}" }) { idx ->
                TargetItem(targetList[idx], scope, store)
            }
        }
        // The toast is placed after the page so it is drawn on top of it.
        OrbeToast(toast = toast, onDismiss = { toast = null })
    }
}

// Banner showing the pending strength-overload proposals; tapping it opens them.
@Composable
fun OverloadBannerOrbe(
    container: AppContainer,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // space is used only as the remember key, so a new space gives a new subscription.
    val space = container.space
    // The flow is re-created only when the space changes; the empty initial list keeps the banner
    // hidden until the first emission.
    val pending by remember(space) { container.space.strength.overload.observePending() }
        .collectAsStateWithLifecycle(initialValue = emptyList())
    // Nothing to show when no proposal is pending.
    if (pending.isEmpty()) return
    // The same shape is passed to clip and to border, so the outline follows the clipped corners.
    val shape = RoundedCornerShape(22.dp)
    // The two background calls stack: an opaque plate first, then a translucent 135° accent
    // gradient painted over it.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(O.plate)
            .background(
                cssGradient(
                    135f,
                    0f to O.accent(0x295BD68A),
                    1f to O.accent(0x0D5BD68A),
                ),
            )
            .border(1.dp, O.accent(0x4D5BD68A), shape)
            .coachClickable(onClick = onOpen)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 38 dp disc with a tinted background holds the trend icon.
        Box(
            modifier = Modifier
                .size(38.dp)
                .clip(CircleShape)
                .background(O.accent(0x2E5BD68A)),
            contentAlignment = Alignment.Center,
        ) {
            // The icon has no content description; the row as a whole is the click target.
            Icon(Lucide.trendingUp, null, Modifier.size(19.dp), tint = O.normal)
        }
        // weight(1f) lets the text take the space left between the icon disc and the chevron.
        Column(Modifier.weight(1f)) {
            Text("Surcharge progressive", style = OType.bodyStrong)
            // Both words get an "s" only above one proposal: a size of 1 gives "1 nouvelle
            // charge", a size of 3 gives "3 nouvelles charges".
            Text(
                "Halyn propose ${pending.size} nouvelle${if (pending.size > 1) "s" else ""} " +
                    "charge${if (pending.size > 1) "s" else ""} : à valider",
                style = OType.small,
            )
        }
        // The trailing chevron only hints that the row can be tapped.
        Icon(Lucide.chevronRight, null, Modifier.size(18.dp), tint = O.text3)
    }
}

/**
 * A fixed-width 200 dp card for one activity, showing a kind icon, a label and a summary. Its
 * border and gradient strength depend on active, and it shows a placeholder when the summary is
 * blank.
 */
@Composable
private fun ActivityCard(
    label: String,
    kind: String,
    summary: String,
    active: Boolean,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(18.dp)
    // The function reference lets the colour calls below read as accent(...).
    val accent: (Long) -> Color = O::accent
    // An active card gets a stronger border alpha (0x66) than an inactive one (0x1F).
    val border = if (active) accent(0x66FFFFFF) else accent(0x1FFFFFFF)
    // ink2 is a fixed label colour rather than a theme token.
    val ink2 = Color(0xFFE7ECF7)
    Column(
        modifier = Modifier
            .width(200.dp)
            .clip(shape)
            .background(O.plate)
            .background(
                cssGradient(
                    135f,
                    0f to accent(if (active) 0x22FFFFFF else 0x0DFFFFFF),
                    0.5f to accent(0x0500E5FF),
                    1f to accent(0x14AB00FF),
                ),
            )
            .border(1.dp, border, shape)
            .coachClickable(onClick = onClick)
            .padding(13.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(30.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(accent(0x1FFFFFFF)),
                contentAlignment = Alignment.Center,
            ) {
                // Only kind "endurance" gets the timer icon; every other kind, an unknown one
                // included, shows the dumbbell.
                val icon = if (kind == "endurance") Lucide.timer else Lucide.dumbbell
                Icon(icon, null, Modifier.size(15.dp), tint = accent(0xF2E7ECF7))
            }
            Text(label, style = OType.label.copy(color = ink2))
        }
        // isBlank also treats a whitespace-only summary as empty, so the prompt to add an exercise
        // appears then too.
        if (summary.isBlank()) {
            Text("Vide · ajoute un exercice", style = OType.mono, color = O.text3)
        } else {
            // maxLines = 2 limits a long summary to two lines.
            Text(summary, style = OType.mono, color = O.text3, maxLines = 2)
        }
    }
}

/**
 * Turns an epoch-millisecond timestamp into French relative text. It counts calendar days in the
 * system zone, not 24-hour spans: an event at 23:00 yesterday, seen at 00:30 today, gives "hier".
 */
private fun oAgo(at: Long): String {
    // Both dates are taken in the same system zone, so a time-zone change moves the day boundary
    // for both at once.
    val days = ChronoUnit.DAYS.between(
        Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault()).toLocalDate(),
        LocalDate.now(ZoneId.systemDefault()),
    )
    // The branches are checked in order, so each one only sees day counts the earlier ones let
    // through.
    return when {
        // A timestamp in the future gives a negative count, which also falls into "aujourd'hui".
        days <= 0 -> "aujourd'hui"
        // days is a Long, so the comparison uses the 1L literal.
        days == 1L -> "hier"
        // 2 to 6 days read as "il y a N j".
        days < 7 -> "il y a $days j"
        // Integer division rounds down: 13 days gives "il y a 1 sem." and 59 days gives "il y a 8
        // sem.".
        days < 60 -> "il y a ${days / 7} sem."
        else -> "le ${oShortFmt.format(Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault()))}"
    }
}

/* === 8b. MES EXERCICES === */


/**
 * "Mes exercices" : la bibliothèque de ce que tu as fait, dérivée de l'historique (pas de saisie
 * manuelle). Recherche, tri, et au tap un détail par exercice.
 */
@Composable
fun MyExercisesOrbe(container: AppContainer, onBack: () -> Unit) {
    // History is collected with the lifecycle and re-subscribed when container.space changes;
    // until then the empty list makes the page show its empty state.
    val history by remember(container.space) { container.space.strength.observeHistory() }
        .collectAsStateWithLifecycle(emptyList<WorkoutSession>())
    // The statistics are recomputed only when a new history list is emitted, not on each keystroke
    // in the search.
    val stats = remember(history) { ExerciseStats.compute(history) }
    // query and sort use rememberSaveable, so they survive recreation of the screen; open uses
    // plain remember, so an open detail sheet is closed after recreation.
    var query by rememberSaveable { mutableStateOf("") }
    // The default sort is most recent first.
    var sort by rememberSaveable { mutableStateOf(OExSort.RECENT) }
    // A non-null value opens the progression sheet for that exercise.
    var open by remember { mutableStateOf<ExerciseStat?>(null) }

    // A blank query keeps every exercise; otherwise the match is a case-insensitive substring
    // search on the trimmed query, so "  squat " matches "Front Squat".
    val shown = stats.filter { query.isBlank() || it.name.contains(query.trim(), ignoreCase = true) }
        .let { list ->
            when (sort) {
                // Exercises done most recently come first.
                OExSort.RECENT -> list.sortedByDescending { it.lastAt }
                // Ties on the number of sessions are broken by the number of sets, both
                // descending.
                OExSort.FREQUENT -> list.sortedWith(compareByDescending<ExerciseStat> { it.sessions }.thenByDescending { it.sets })
                // A missing best load counts as 0.0, so exercises without a load sort after every
                // loaded one.
                OExSort.HEAVY -> list.sortedByDescending { it.bestKg ?: 0.0 }
                // Names are lower-cased with the French locale before comparison, so case does not
                // affect the A-Z order.
                OExSort.NAME -> list.sortedBy { it.name.lowercase(Locale.FRENCH) }
            }
        }

    // The sheet is composed before the page while a stat is selected.
    if (open != null) {
        // The !! is safe here because of the null check just above.
        val s = open!!
        // Closing the sheet resets open to null, which removes the sheet on the next
        // recomposition.
        OrbeProgressionSheet(container, s.exerciseId, s.name, onClose = { open = null })
    }

    // The subtitle uses the full stats, not the filtered list, so its counts do not change while
    // searching.
    OrbePage(
        atmosphere = Atmosphere.BRAISE,
        orbSize = 280.dp,
        itemSpacing = 10.dp,
        header = {
            OrbeDetailHeader(
                title = "Mes exercices",
                onBack = onBack,
                subtitle = "${stats.size} exercice${if (stats.size > 1) "s" else ""} · ${stats.sumOf { it.sets }} séries enregistrées",
            )
        },
    ) {
        // With no stats at all, only the caption item is emitted, and the search and sort controls
        // are skipped.
        if (stats.isEmpty()) {
            // The caption and the spacer share one item.
            item {
                // This is the empty state for a history with no recorded exercise yet.
                OrbeCaption(text = "Aucun exercice encore enregistré — termine tes premières séances.")
                Spacer(Modifier.height(12.dp))
            }
            // The return only leaves the OrbePage content lambda, not the composable.
            return@OrbePage
        }
        // The eyebrow labels the search field below it.
        item { OrbeEyebrow("recherche") }
        item {
            // Only the text of the field value is kept in query, so the cursor and selection are
            // not stored.
            OrbeTextField(
                label = "Rechercher",
                textFieldValue = query,
                singleLine = true,
                onTextFieldChange = { query = it.text },
            )
        }
        // The spacer and the eyebrow share one item so they scroll together.
        item { Spacer(Modifier.height(6.dp)); OrbeEyebrow("tri") }
        item {
            // Each chip pairs a displayed label with the OExSort value it selects.
            OrbeChipSwitcher(
                chips = listOf("Récents" to OExSort.RECENT, "Fréquents" to OExSort.FREQUENT, "Lourds" to OExSort.HEAVY, "A-Z" to OExSort.NAME),
                selected = sort,
                onSelected = { sort = it },
            )
        }
        // The eyebrow tells the user that tapping a card opens its detail.
        item { Spacer(Modifier.height(6.dp)); OrbeEyebrow("exercices · tap = détail") }
        // Reaching this point means stats is not empty, so an empty list here comes from the
        // filter.
        if (shown.isEmpty()) {
            // The message depends on the query: with a blank query the list has nothing to show,
            // otherwise the trimmed query is quoted back.
            item { Text(if (query.isBlank()) "Rien à afficher." else "Aucun exercice pour « ${query.trim()} ».", color = TeraTheme.colors.textSecondary) }
        } else {
            // These items have no key, so they are tracked by position and change identity when
            // the filter or the sort changes.
            shown.forEach { st ->
                item {
                    // Tapping a card stores its stat in open, which opens the progression sheet
                    // above.
                    OrbeCard(
                        hero = true,
                        spineTone = PlanTone.STRENGTH,
                        onClick = { open = st },
                        onClickLabel = "Détail ${st.name}",
                    ) {
                        // "—" and "charge libre" are shown when there is no best load.
                        OrbeCardRow(
                            title = st.name,
                            value = st.bestKg?.let { fmtKg(it) } ?: "—",
                            unit = if (st.bestKg != null) "meilleure charge" else "charge libre",
                            pills = listOf(
                                "${st.sessions} séance${if (st.sessions > 1) "s" else ""}" to PlanTone.STRENGTH,
                                "${st.sets} série${if (st.sets > 1) "s" else ""}" to PlanTone.STRENGTH,
                                oAgo(st.lastAt) to null,
                            ),
                            animateNumber = false,
                        )
                    }
                    // The gap after each card is part of the same item.
                    Spacer(Modifier.height(10.dp))
                }
            }
        }
    }
}

/** Contenu de la page « Mes exercices » : recherche, tri, puis la liste filtrée. */
private fun LazyListScope.exercisesItems(
    stats: List<ExerciseStat>,
    shown: List<ExerciseStat>,
    queryState: MutableState<String>,
    sortState: MutableState<OExSort>,
    container: AppContainer,
    openState: MutableState<Boolean>,
) {
    // The search row is a pill with a leading icon, a text field with a hint, and a clear button
    // that appears only while the field has text.
    item(key = "search") {
        // RoundedCornerShape(50) means 50 percent corners, which gives a pill on a 48 dp tall row.
        val search = RoundedCornerShape(50)
        Row(
            Modifier
                .bleed(4.dp)
                .padding(top = 6.dp)
                .fillMaxWidth()
                .height(48.dp)
                .clip(search)
                .background(O.surface(0x8018121E))
                .border(1.dp, O.w(0x24FFFFFF), search)
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The search icon has no content description; the text field below carries the
            // semantics label.
            Icon(
                Lucide.search, null,
                Modifier.size(18.dp),
                tint = O.w(0x8CF3F2F7),
            )
            // The hint and the field share the Box, so the hint sits behind the field's text
            // instead of being a separate placeholder slot.
            Box(Modifier.weight(1f)) {
                // Texte indicatif tant que la recherche est vide.
                if (queryState.value.isEmpty()) {
                    // The hint disappears as soon as the value is non-empty.
                    Text(
                        "Rechercher un exercice",
                        style = OType.body.copy(color = O.w(0x8CF3F2F7), fontSize = 16.sp),
                    )
                }
                // Each edit writes straight into queryState, which the caller owns and uses to
                // compute shown.
                BasicTextField(
                    value = queryState.value,
                    onValueChange = { queryState.value = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .semantics {
                            // Screen readers get this label because the field has no visible label
                            // of its own.
                            contentDescription = "Rechercher un exercice"
                        },
                    textStyle = OType.body.copy(fontSize = 16.sp),
                    singleLine = true,
                    cursorBrush = SolidColor(O.energy),
                )
            }
            // The clear button exists only while there is text to clear.
            if (queryState.value.isNotEmpty()) {
                // Clearing sets the value to an empty string, which also brings the hint back.
                Box(
                    Modifier
                        .size(30.dp)
                        .clip(CircleShape)
                        .coachClickable(onClick = { queryState.value = "" })
                        .semantics {
                            // The button's only visible content is an icon, so its meaning is
                            // given through semantics.
                            contentDescription = "Effacer la recherche"
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Lucide.x, null,
                        Modifier.size(16.dp),
                        tint = O.text3,
                    )
                }
            }
        }
    }

    // The chips scroll horizontally so every OExSort entry fits on narrow screens.
    item(key = "sort") {
        // Puces de tri, défilables horizontalement.
        Row(
            Modifier
                .bleed(4.dp)
                .padding(top = 2.dp, bottom = 4.dp)
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // One chip is emitted per OExSort entry, in declaration order.
            OExSort.entries.forEach { sort ->
                val on = sortState.value == sort
                // The selected chip is filled with the text colour and its border made
                // transparent, so the colours invert.
                Box(
                    Modifier
                        .height(34.dp)
                        .clip(RoundedCornerShape(50))
                        .background(if (on) O.text else O.w(0x14FFFFFF))
                        .border(
                            1.dp,
                            if (on) Color.Transparent else O.w(0x24FFFFFF),
                            RoundedCornerShape(50),
                        )
                        .coachClickable(
                            role = Role.RadioButton,
                            onClick = { sortState.value = sort },
                        )
                        .semantics {
                            // selected reports the chip state to accessibility services.
                            selected = on
                        }
                        .padding(horizontal = 14.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // The label colour and weight follow on, giving a light-on-dark chip when off
                    // and dark-on-light when on.
                    Text(
                        sort.label,
                        style = OType.caption.copy(
                            color = if (on) O.bg else O.text,
                            fontWeight = if (on) FontWeight.SemiBold else FontWeight.Medium,
                        ),
                    )
                }
            }
        }
    }

    // This checks stats, not shown, so it marks a history without exercises rather than an empty
    // search result.
    if (stats.isEmpty()) {
        // The empty item has a fixed key like the search and sort items.
        item(key = "empty") {
            Text(
                "Aucun exercice pour le moment — les séries met à jour la liste.",
                style = OType.body.copy(color = O.text2),
                modifier = Modifier.padding(18.dp),
            )
        }
    }

    // Clé stable : l'identifiant de l'exercice.
    items(shown, key = { it.exerciseId }) { s ->
        val recent = with(container) {
            // The text is keyed on exerciseId only, so it is computed once per exercise while the
            // row stays composed.
            remember(s.exerciseId) { oAgo(s.lastAt) }
        }
        // The click only sets the shared openState to true.
        OExerciseRow(s, recent, onClick = { openState.value = true })
        // The divider uses an identity comparison with the last element, so it separates rows and
        // is not drawn after the last one.
        if (s !== shown.last()) OLineBleed()
    }

}

/** Une ligne de la liste filtrée : initiales + nom + récence. */
@Composable
private fun OExerciseRow(s: ExerciseStat, recent: String, onClick: () -> Unit) {
    // Initials come from up to two words split on spaces and hyphens: "Pull-up" gives "PU",
    // "développé couché" gives "DC", and a blank name gives an empty string. With limit = 3 the
    // rest of the name stays in a third piece that take(2) drops.
    val init = s.name.trim().split(' ', '-', limit = 3)
        .filter { it.isNotEmpty() }
        .take(2)
        .joinToString("") { it.substring(0, 1) }
        .uppercase()
    // The row is announced as a button with a progression label, so the initials and the arrow
    // need no labels of their own.
    ORow(
        Modifier.heightIn(min = 68.dp).padding(vertical = 8.dp),
        role = Role.Button,
        onClick = onClick,
        label = "Progression de ${s.name}",
    ) {
        // clip comes before size and background, so the 46 dp fill is drawn as a circle.
        Box(
            Modifier
                .clip(CircleShape)
                .size(46.dp)
                .background(O.w(0x24FFFFFF)),
            contentAlignment = Alignment.Center,
        ) {
            // The initials use a muted colour to set them apart from the name.
            Text(init, style = OType.caption.copy(color = O.text2))
        }
        // weight(1f) gives the name and the recency all the width the avatar and the arrow leave.
        Column(Modifier.weight(1f)) {
            // The name is cut to one line.
            Text(s.name, style = OType.cardTitle, maxLines = 1)
            Text(
                recent,
                style = OType.bodyS.copy(color = O.text3),
            )
        }
        // The arrow has no content description, since the row already carries one.
        Icon(
            Lucide.arrowRight, null,
            Modifier.size(16.dp),
            tint = O.text2,
        )
    }
}

/**
 * Two aliases for palette text colours used by the stat card below.
 */
private object OrbeColor {
    val OnSurface = OrbePalette.TextPrimary
    val OnSurfaceVar = OrbePalette.TextMuted
}

/** Carte d'exercice de Mes exercices (Orbe) : thumbnail + nom + n× · volume + ›, éditorial. */
@Composable
private fun OrbeExerciseStatCard(container: AppContainer, s: ExerciseStat, onClick: () -> Unit) {
    // A plate card for one exercise: a 56 dp thumbnail, the name on one ellipsised line, and the
    // session count with the volume, and the whole plate is clickable.
    SeancePlate(Modifier.bleed(4.dp), radius = 24.dp, padding = PaddingValues(14.dp), onClick = onClick) {
        // The thumbnail is looked up through the container from the exercise id.
        vendorExerciseThumb(container, s.exerciseId, 56.dp)
        Column(Modifier.weight(1f)) {
            Text(s.name, fontSize = 15.sp, fontWeight = FontWeight.Bold, color = OrbeColor.OnSurface,
                maxLines = 1, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis)
            // The count is printed with a × sign, followed by the already formatted prettyVolume.
            Text("${s.sessions}× · ${s.prettyVolume} charge", fontSize = 12.5.sp,
                color = OrbeColor.OnSurfaceVar, maxLines = 1)
        }
        // The chevron uses the Material icon tinted with Fog, unlike the Lucide icons used
        // elsewhere in this file.
        Icon(Icons.Default.ChevronRight, null, tint = Fog, modifier = Modifier.size(22.dp))
    }
}

/**
 * Detailed body of an exercise card: a header with a tile, the name and the last value, then a row
 * of stat cells, then an optional totals line. Timed exercises show seconds and no kg-based cells.
 */
@Composable
private fun ColumnScope.OrbeExerciseStatCardContent(exercise: ExerciseStat, container: AppContainer) {
    // Entête : tuile + nom + dernière valeur.
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        OrbeExerciseTile(
            exerciseId = exercise.exerciseId,
            container = container,
            size = 48.dp, imgSize = 34.dp, radius = 14.dp
        )
        Column(modifier = Modifier.weight(1f)) {
            Text(exercise.name, style = OType.bodyStrong.copy(fontSize = 16.sp), maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text(
                "${exercise.sessions} fois · dernière ${oAgo(exercise.lastAt)}",
                style = OType.caption,
                modifier = Modifier.padding(top = 1.dp)
            )
        }
        Column(horizontalAlignment = Alignment.End) {
            // The last value has three cases: timed exercises show lastSeconds, falling back to
            // bestSeconds and then 0, as "45 s"; loaded ones show lastKg with a trailing ",0"
            // dropped, so "80,0" becomes "80 kg" while "82,5" stays; anything else shows "PDC".
            val lastValue = if (exercise.timed) {
                "${exercise.lastSeconds ?: exercise.bestSeconds ?: 0} s"
            } else if (exercise.lastKg != null) {
                "${F.n1(exercise.lastKg).removeSuffix(",0")} kg"
            } else "PDC"
            // The value uses the number style at 18 sp.
            Text(lastValue, style = OType.number.copy(fontSize = 18.sp))
            // The reps line appears only for loaded exercises that have a last rep count.
            if (!exercise.timed && exercise.lastReps != null) {
                Text("× ${exercise.lastReps} réps", style = OType.micro.copy(color = O.text2))
            }
        }
    }

    // Bandeau de stats du screen-strength.
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.fillMaxWidth()) {
        // Timed exercises get only a seconds record, with no estimated 1RM.
        if (exercise.timed) {
            // A missing record is shown as "—".
            StatCellOrbe("Record", exercise.bestSeconds?.let { "$it s" } ?: "—", modifier = Modifier.weight(1f))
        } else {
            // The record in kg uses the same ",0" trimming as the header value.
            StatCellOrbe(
                "Record",
                exercise.bestKg?.let { "${F.n1(it).removeSuffix(",0")} kg" } ?: "—",
                modifier = Modifier.weight(1f)
            )
            // The estimated 1RM is rounded to a whole number of kg by F.n0.
            StatCellOrbe(
                "1RM estimé",
                exercise.bestOneRm?.let { "${F.n0(it)} kg" } ?: "—",
                modifier = Modifier.weight(1f)
            )
        }
        // Every exercise, timed or not, shows its set count.
        StatCellOrbe("Séries", "${exercise.sets}", modifier = Modifier.weight(1f))
        // A positive or zero change gets an explicit "+", e.g. 2.5 shows as "+2,5 kg"; a negative
        // one keeps the minus sign from the formatting.
        StatCellOrbe(
            "Progrès",
            exercise.progressKg?.let { "${if (it >= 0) "+" else ""}${F.n1(it).removeSuffix(",0")} kg" } ?: "—",
            color = exercise.progressKg?.let { when { it > 0 -> O.normal; it < 0 -> O.warn; else -> null } },
            modifier = Modifier.weight(1f)
        )
    }

    // The totals line is skipped for timed exercises and for those with no lifted volume.
    if (!exercise.timed && exercise.volumeKg > 0) {
        // firstAt is turned into a zoned date-time so oShortFmt can print the start date.
        val startFmt = Instant.ofEpochMilli(exercise.firstAt).atZone(ZoneId.systemDefault())
        // The line is ellipsised on one line, since its three parts can be long together.
        Text(
            "${exercise.reps} répétitions · ${F.n0(exercise.volumeKg)} kg soulevés au total · depuis le ${oShortFmt.format(startFmt)}",
            style = OType.small.copy(color = O.text3),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

// Small stat cell: value above its label, with an accent background when the color is O.normal.
@Composable
private fun StatCellOrbe(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    color: Color? = null, // null falls back to the default text color
) {
    // The value colour and the background are chosen separately: an O.warn cell gets warn-coloured
    // text but keeps the neutral background.
    val valueColor = color ?: O.text
    // The caller's modifier comes first, so a weight it passes applies before the clipping and the
    // padding.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(
                if (color == O.normal) O.accent(0x1A5BD68A) else O.w(0x0DFFFFFF)
            )
            .padding(horizontal = 4.dp, vertical = 7.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The value sits above the label.
        Text(
            value,
            maxLines = 1,
            style = OType.numberSmall.copy(color = valueColor)
        )
        // The label is always in text2, whatever the value colour.
        Text(
            label,
            maxLines = 1,
            style = OType.micro.copy(
                color = O.text2
            )
        )
    }
}

/**
 * Résumé post-séance. Données : WorkoutSession (space.strength) + FC sur la
 * fenêtre de la séance (Health Connect, ou données démo en mode démo).
 */

@Composable
fun SessionSummaryOrbe(
    container: AppContainer,
    id: String,
    onBack: () -> Unit,
    onExercise: ((String, String, String) -> Unit)? = null,
) {
    // The body weight feeds the volume and calorie estimates further down and may be null.
    val bodyKg = rememberBodyKg(container)
    // This scope is passed down for the watch-sync and delete actions.
    val scope = rememberCoroutineScope()
    // produceState is keyed on id, so opening another session starts a fresh load; while the value
    // is null the list shows its loading plate.
    val data = produceState<Pair<WorkoutSession, List<HrSample>>?>(initialValue = null, id) {
        // If the store has no session for this id, the producer returns without setting a value,
        // so the loading plate stays on screen.
        val s = container.space.strength.get(id) ?: return@produceState
        // Fenêtre FC : 1 min avant le début, 5 min après la fin (ou maintenant).
        val from = s.startedAt - 60_000
        // An unfinished session runs to the current time. A session from 10:00 to 11:00 reads
        // heart rate from 09:59 to 11:05.
        val to = (s.endedAt ?: System.currentTimeMillis()) + 300_000
        // Any failure while reading heart rate becomes an empty list, so the summary still
        // renders, just without heart rate.
        val hr = runCatching {
            // In demo mode, samples are generated for the calendar day of the start, in the system
            // zone, then trimmed to the same window.
            if (container.demo) {
                val date = java.time.Instant.ofEpochMilli(s.startedAt)
                    .atZone(java.time.ZoneId.systemDefault()).toLocalDate()
                DemoData.generate(date, date, java.time.ZoneId.systemDefault()).hr
                    .filter { it.time in from..to }
            } else HrRange.read(container, from, to)
        }.getOrDefault(emptyList())
        // Session and samples are published together in one assignment, so no frame shows one
        // without the other.
        value = s to hr
    }
    // share comes from a composition local and is used as a remember key for the share action.
    val share = localShare.current
    // The page header holds the title, the back action and a share button.
    OrbePage(
        atmosphere = Atmosphere.BRAISE,
        orbeSize = 300.dp,
        header = {
            OrbeDetailHeader(
                title = "Résumé de séance",
                onBack = onBack,
                // Partage de cette séance via sa route ShareKind.SESSION.
                trailing = {
                    val shareAction = remember(share, id) {
                        { share(shareRoute(ShareKind.SESSION, id)) }
                    }
                    GlassButton(Lucide.share2, "Partager la séance", shareAction)
                },
            )
        },
    ) {
        // The whole body is built by the LazyListScope builder below, which gets the produced
        // state, not a value read here.
        sessionSummaryItems(
            bodyKg, container, data, scope, onExercise, onBack
        )
    }
}

// ── Fiche d'une séance finie — la séance dans son ensemble ────────────────────

/**
 * Le bilan : résumé en tuiles, les exercices faits, et les séries RÉELLES (la fréquence cardiaque
 * est rapportée à chaque série pour voir la récupération). Tout ce qui est une estimation (les
 * calories, sans montre) est étiqueté comme tel.
 */
private fun LazyListScope.sessionSummaryItems(
    bodyKg: Double?,
    container: AppContainer,
    dataState: State<Pair<WorkoutSession, List<HrSample>>?>,
    scope: CoroutineScope,
    onExercise: ((String, String, String) -> Unit)?,
    onBack: () -> Unit,
) {
    // Data is read through sessionData; when it yields null, only the loading item is emitted and
    // the function returns.
    val data = sessionData(dataState)
    if (data == null) {
        // The loading plate has a fixed key so it is replaced cleanly once the data arrives.
        item("loading") { OrbeLoadingPlate(Modifier.fillMaxWidth().padding(vertical = 40.dp)) }
        return
    }
    // The pair is split into the session and its heart-rate samples.
    val (session, hr) = data
    // summary provides the volume and the real work and rest times shown in the tiles.
    val summary = StrengthStats.summary(session, bodyKg)

    // Calories : celles des séances de la montre qui chevauchent la séance ; sinon une
    // ESTIMATION MET (étiquetée, jamais confondue avec une mesure).
    val health = container.health.state.value
    // Only watch workouts on the calendar day of the start, in the system zone, are candidates.
    val day = Instant.ofEpochMilli(session.startedAt).atZone(ZoneId.systemDefault()).toLocalDate()
    // An unfinished session is treated as ending when it started.
    val end = session.endedAt ?: session.startedAt
    // The overlap test is strict: for a session from 10:00 to 11:00, a workout from 10:50 to 11:30
    // counts, but one starting exactly at 11:00 does not.
    val watchKcal = health.day(day)?.workouts
        ?.filter { it.end > session.startedAt && it.start < end }
        ?.mapNotNull { it.kcal }?.takeIf { it.isNotEmpty() }?.sum()
    // kcal can still be null when no estimate is available, and the calories tile then shows "—".
    val kcal = watchKcal ?: StrengthStats.estimatedKcal(session, bodyKg)

    // Heart-rate stats per set, looked up by set uid in the set rows below.
    val hrSets = StrengthStats.hrPerSet(session, hr)

    // The header shows an icon, the session kind, the name and the start time.
    item("hero") {
        Row(
            Modifier.padding(top = 10.dp, bottom = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A radial accent gradient fills the 56 dp disc behind the dumbbell.
            Box(
                Modifier.size(56.dp).clip(CircleShape)
                    .background(
                        Brush.radialGradient(
                            listOf(O.accent(0xFFFFB27AL), O.accent(0xFFFF8A3DL), O.accent(0xFFB8521FL)),
                        ),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Lucide.dumbbell, null, Modifier.size(26.dp), tint = Color.White)
            }
            Column(Modifier.weight(1f)) {
                // A max-test session gets a different label and accent colour.
                Text(
                    if (session.maxTest) "Musculation · test de max" else "Musculation",
                    style = OType.caption.copy(
                        color = if (session.maxTest) O.accent(0xFFFFC94AL) else SO.Ember,
                        fontWeight = FontWeight.SemiBold,
                    ),
                )
                Text(
                    session.name, style = OType.tabTitle.copy(fontSize = 26.sp),
                    maxLines = 2, overflow = TextOverflow.Ellipsis,
                )
                // The formatted French date starts with a lower-case weekday, and only that first
                // letter is capitalised: "samedi 3 mai à 10:00" becomes "Samedi 3 mai à 10:00".
                Text(
                    oSessionFmt.format(Instant.ofEpochMilli(session.startedAt)
                        .atZone(ZoneId.systemDefault()))
                        .replaceFirstChar { it.uppercase() },
                    style = OType.caption.copy(color = SO.Meta, fontWeight = FontWeight.Medium),
                )
            }
        }
    }

    // The first row of tiles holds duration, volume and calories.
    item("tiles1") {
        Row(
            Modifier.bleed(4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Milliseconds are converted to whole minutes with truncation: 3,659,000 ms gives 60
            // minutes. The warm-up note appears only when warm-up reached one minute.
            OrbeStatTile(
                "Durée", F.hm((session.elapsedMs(session.endedAt
                    ?: session.startedAt) / 60_000L).toInt()),
                Modifier.weight(1f),
                note = session.warmupMs(session.endedAt ?: session.startedAt)
                    .takeIf { it >= 60_000L }
                    ?.let { "dont échauffement ${F.hm((it / 60_000L).toInt())}" },
                icon = Lucide.timer,
            )
            // The volume is rounded by F.n0 and shown in kg.
            OrbeStatTile(
                "Volume", F.n0(summary.volumeKg), Modifier.weight(1f), "kg",
                icon = Lucide.weight,
            )
            // The label says where the number comes from: the watch, or an estimate.
            OrbeStatTile(
                if (watchKcal != null) "Calories (montre)" else "Calories (est.)",
                kcal?.let { F.n0(it) } ?: "—", Modifier.weight(1f), "kcal",
                icon = Lucide.flame,
            )
        }
    }
    // The second row shows real work time against real rest time, both in whole minutes.
    item("tiles2") {
        Row(
            Modifier.bleed(4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The work time comes from the summary, not from the elapsed time.
            OrbeStatTile(
                "Travail réel", F.hm((summary.workMs / 60_000L).toInt()),
                Modifier.weight(1f), icon = Lucide.activity,
            )
            OrbeStatTile(
                "Repos réel", F.hm((summary.restMs / 60_000L).toInt()),
                Modifier.weight(1f), icon = Lucide.clock,
            )
        }
    }
    // Sans calories de la montre : d'où vient l'estimation, ou comment l'obtenir.
    if (watchKcal == null) item("kcal-note") {
        // With a body weight, the note gives the MET formula used for the estimate; without one,
        // it points the user to the profile setting instead.
        Text(
            if (bodyKg != null)
                "Estimation sans montre : MET ${F.n1(5.0)} × " +
                    "${F.n1(bodyKg)} kg × durée. Le volume compte aussi ton " +
                    "poids sur les exercices au poids du corps."
            else
                "Renseigne ton poids dans Réglages → Profil pour estimer les calories et le " +
                    "volume au poids du corps.",
            style = OType.small,
        )
    }

    // Pas de fréquence cardiaque : séance sans montre, FC de la montre encore attendue, ou rien
    // sur ce créneau.
    if (hr.isEmpty()) item("hr-note") {
        // History is observed only inside this item, to get the live version of the session, whose
        // watch flags can change after the one-shot load.
        val history by remember(container.space) { container.space.strength.observeHistory() }
            .collectAsStateWithLifecycle(initialValue = emptyList())
        // If the session is not in the observed history yet, the loaded copy is used.
        val live = history.firstOrNull { it.id == session.id } ?: session
        // This starts as false and becomes true once linkSince returns non-null; its only use here
        // is to pick the wording of the waiting text.
        val apple = produceState(false, container) {
            value = container.cloud.linkSince() != null
        }
        when {
            // The branches are checked in order: a session marked as done without a watch never
            // shows the waiting panel.
            live.noWatch ->
                Text(
                    "Séance faite sans montre : elle compte avec ses séries et l'estimation des " +
                        "calories.",
                    style = OType.small,
                )
            // The waiting panel appears only while WatchWait says data may still arrive for this
            // session at the current time.
            WatchWait.pending(live, System.currentTimeMillis()) ->
                SeancePlate(
                    Modifier.bleed(4.dp), cornerRadius = 22.dp, pad = PaddingValues(14.dp),
                    gap = 10.dp,
                ) {
                    // The panel gets the live session, so the sync it starts acts on the latest
                    // copy.
                    watchWaitPanel(scope, container, live, apple)
                }
            else -> Text("Pas de fréquence cardiaque de la montre sur ce créneau.", style = OType.small)
        }
    }

    // The list of exercises is emitted only when the session has any.
    if (session.exercises.isNotEmpty()) {
        // The section count is the number of exercises, not of sets.
        item("ex-h") { SeanceSection(title = "Exercices", count = session.exercises.size.toString()) }
        // Each exercise's uid is its item key, so uids must be unique within a session.
        for (ex in session.exercises) item(ex.uid) {
            // The plate is clickable only when a callback exists and the exercise id does not
            // start with "free:". The remembered lambda passes the exercise id, the session id and
            // the exercise uid.
            SeancePlate(Modifier.bleed(4.dp), cornerRadius = 24.dp, pad = PaddingValues(14.dp),
                onClick = onExercise?.takeUnless { ex.exerciseId.startsWith("free:") }
                    ?.let { open ->
                        remember(open, ex, session) { { invokeExercise(open, ex, session) } }
                    },
                gap = 8.dp) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The tile gets the exercise's muscles along with its id.
                    OrbeExerciseTile(container, ex.exerciseId, ex.muscles, size = 44.dp,
                        icon = 32.dp, corner = 12.dp)
                    Text(ex.name, style = OType.bodyStrong.copy(fontSize = 16.sp),
                        modifier = Modifier.weight(1f), maxLines = 2,
                        overflow = TextOverflow.Ellipsis)
                }
                // Bodyweight exercises show "PDC" plus any added load instead of a plain weight.
                val bodyweight = BodyweightLoad.isBodyweight(ex)
                // Only DONE sets are listed, and i counts listed sets only, so numbering stays 1,
                // 2, 3 even when a set in between was not done.
                ex.sets.filter { it.state == SetState.DONE }.forEachIndexed { i, set ->
                    val hr = hrSets[set.uid]
                    // A bodyweight set with 10 kg added shows "PDC + " followed by F.n1 of 10,
                    // while 0 or a missing weight shows just "PDC"; a loaded set with no weight
                    // prints as 0 kg.
                    val load = if (bodyweight) {
                        val bw = set.weight ?: 0.0
                        "PDC" + (bw.takeIf { it > 0.0 }
                            ?.let { " + ${F.n1(it)} kg" } ?: "")
                    } else "${F.n1(set.weight ?: 0.0)} kg"
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                            .background(O.w(0x0DFFFFFF))
                            .padding(horizontal = 10.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The set number sits in an outlined circle.
                        Box(
                            Modifier.size(26.dp).clip(CircleShape)
                                .border(1.dp, SO.Field, CircleShape),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                "${i + 1}",
                                style = OType.small.copy(color = O.text, fontWeight = FontWeight.SemiBold),
                            )
                        }
                        Text(
                            buildAnnotatedString {
                                // Reps and load are set in Sora semibold, and the RIR that may
                                // follow is set in a smaller, muted Inter.
                                withStyle(SpanStyle(fontWeight = FontWeight.SemiBold,
                                    fontFamily = sora)) {
                                    append("${set.reps} × $load")
                                }
                                // RIR is appended only when it was recorded.
                                set.rir?.let { rir ->
                                    withStyle(SpanStyle(color = O.text2, fontSize = 12.sp,
                                        fontFamily = inter)) {
                                        append("  RIR $rir")
                                    }
                                }
                            },
                            style = OType.body.copy(fontSize = 14.sp),
                            modifier = Modifier.weight(1f),
                        )
                        // Average, maximum and recovery drop are shown only when present and
                        // joined with " · "; with none of them, or no match at all, the cell shows
                        // "—".
                        Text(
                            listOfNotNull(
                                hr?.avg?.let { "FC ${F.n0(it)}" },
                                hr?.max?.let { "max ${F.n0(it)}" },
                                hr?.restDrop?.let { "récup −${F.n0(it)}" },
                            ).joinToString(" · ").ifBlank { "—" },
                            style = OType.small.copy(textAlign = TextAlign.End), // taille + dim par défaut
                        )
                    }
                }
            }
        }
    }

    // Deletion runs through deleteSession with the screen scope and onBack; the lambda is
    // remembered on those inputs.
    item("delete") {
        OrbeGhostButton(
            "Supprimer cette séance",
            remember(scope, container, session, onBack) {
                { deleteSession(scope, container, session, onBack) }
            },
            Modifier.fillMaxWidth().padding(top = 8.dp), icon = Lucide.trash2, tint = O.alert,
        )
    }
}

/**
 * Returns the current value of the history state.
 */
private fun historyOf(history: State<List<WorkoutSession>>): List<WorkoutSession> {
    return history.value
}

/**
 * Returns the current value of the flag that picks the iPhone wording of the waiting text.
 */
private fun isAppleWatch(apple: State<Boolean>): Boolean {
    return apple.value
}

// Shown in the session plate while the watch data has not arrived yet.
@Composable
private fun ColumnScope.watchWaitPanel(
    scope: CoroutineScope,
    container: AppContainer,
    live: WorkoutSession,
    apple: State<Boolean>
) {
    // Icon and text sit on one row, with the manual-override button below them.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
      Icon(Lucide.Watch, null, tint = SO.Ember, modifier = Modifier.size(20.dp))
      Column(Modifier.weight(1f)) {
        // The French accents are written as Unicode escapes in this function.
        Text("En attente des donn\u00e9es de la montre", style = OType.BodyStrong)
        // The wording depends on the apple flag: the first text talks about an iPhone or a known
        // Wi-Fi, the other about the next Health Connect sync.
        Text(
          if (isAppleWatch(apple)) "Elles arrivent quand ta montre retrouve ton iPhone ou un Wi-Fi connu. Halyn les rattache alors \u00e0 ta s\u00e9ance (fr\u00e9quence cardiaque, calories)."
          else "Elles arrivent \u00e0 la prochaine synchro de ta montre avec Health Connect. Halyn les rattache alors \u00e0 ta s\u00e9ance (fr\u00e9quence cardiaque, calories).",
          style = OType.Small)
      }
    }
    // The button starts syncWatchSession for the live session on the screen scope.
    OrbeGhostButton("J'\u00e9tais sans montre", { launchWatchSync(scope, container, live) },
      modifier = Modifier.fillMaxWidth(), height = 42.dp)
}

/**
 * launch returns at once; the work runs on the caller's scope and stops if that scope is
 * cancelled.
 */
private fun launchWatchSync(scope: CoroutineScope, container: AppContainer, live: WorkoutSession): Unit {
    scope.launch { syncWatchSession(container, live) }
}

/**
 * The callback arguments are, in order, the exercise id, the session id and the exercise uid.
 */
private fun invokeExercise(f: (String, String, String) -> Unit, ex: SessionExercise, s: WorkoutSession): Unit {
    f(ex.exerciseId, s.id, ex.uid)
}

/**
 * Saves the session, then navigates back, inside one coroutine.
 */
private fun launchBackSync(scope: CoroutineScope, container: AppContainer, s: WorkoutSession, onBack: () -> Unit): Unit {
    // The steps run in order, so onBack is called only after save returns, and not at all if save
    // throws.
    scope.launch {
      container.space.strength.save(s)
      onBack()
    }
}
