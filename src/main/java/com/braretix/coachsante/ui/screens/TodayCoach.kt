/*
 * Builds the daily coaching UI: an insight card for today, an insight card for each metric page, a
 * readiness questionnaire dialog and a prompt shown when a new night of sleep arrives. Each
 * composable collects the health state, the strength routines and history flows, and small flags
 * in the key-value store keyed by the logical day (asked, stay, paused, night signature). These
 * values pass through TodayCoach helpers to produce facts text and headlines for InlineInsight or
 * a dialog. Dialog buttons write the flags back in coroutines, may set the health status to paused
 * or active, then call rescore. Across all readers, only "1" counts as set, and an empty string
 * clears a flag.
 */
package com.braretix.coachsante.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.data.db.KvDao
import com.braretix.coachsante.data.db.KvEntity
import com.braretix.coachsante.scoring.EnergyBank
import com.braretix.coachsante.scoring.LogicalDay
import com.braretix.coachsante.scoring.PlannedToday
import com.braretix.coachsante.scoring.Readiness
import com.braretix.coachsante.scoring.ReadinessLevel
import com.braretix.coachsante.scoring.SleepSummary
import com.braretix.coachsante.scoring.StatusKind
import com.braretix.coachsante.strength.DayOverrides
import com.braretix.coachsante.strength.SkippedSessions
import com.braretix.coachsante.strength.WatchWait
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// ===== La journée du jour =====

@Composable
fun TodayInsight(
    container: AppContainer,
    modifier: Modifier,
    onOpen: (thread: String, brief: String) -> Unit,
) {
    val health by container.health.state.collectAsStateWithLifecycle()
    val space = container.space
    // remember(space) keeps one Flow instance across recompositions so collection is not restarted
    // on every frame; the list is empty until the first emission.
    val routines by remember(space) { space.strength.observeRoutines() }.collectAsStateWithLifecycle(emptyList())
    val history by remember(space) { space.strength.observeHistory() }.collectAsStateWithLifecycle(emptyList())
    val today = LogicalDay.today()
    val currentSkipped by SkippedSessions.current.collectAsStateWithLifecycle()
    // The current skipped sessions are passed in, so the plan here and the missed and skipped
    // lines below all use the same skip set.
    val planned = TodayCoach.planned(routines, history, today, skipped = currentSkipped)
    val readiness = TodayCoach.readiness(health, today, planned)
    // Horloge rafraîchie chaque minute pour que l'attente de la montre
    // se mette à jour d'elle-même.
    val now by produceState(System.currentTimeMillis()) {
        // produceState cancels this loop when the card leaves composition; each 60-second tick
        // recomposes, so WatchWait.pending and dayMode below are re-evaluated with the new time.
        while (true) { delay(60_000); value = System.currentTimeMillis() }
    }
    val todaySessions = TodayCoach.sessionsOn(history, today)
    // Sessions still waiting for watch data are left out of the session lines passed to homeFacts
    // and are passed separately as waiting.
    val waiting = todaySessions.filter { WatchWait.pending(it, now) }
    // The stored key depends on the day, so remember is keyed by today to subscribe again when the
    // logical day changes.
    val staysActive by remember(space, today) {
        container.db.kv().observe(TodayCoach.stayKey(today))
    }.collectAsStateWithLifecycle(null)
    // A missing row, a value not yet emitted (null) or a cleared flag ("") all mean the user did
    // not choose to stay active.
    val stayActive = staysActive == "1"
    val dayMode = TodayCoach.dayMode(health, today, todaySessions.isNotEmpty(), now)
    val journal = rememberJournalLine(container, today)
    // Keyed on health.updatedAt rather than now, so the energy value is recomputed when health
    // data refreshes, not on every minute tick; outside day mode it stays null.
    val energy = remember(health.updatedAt, today, dayMode) {
        if (dayMode) EnergyBank.compute(health.days, health.scores, today, ZoneId.systemDefault())?.current
        else null
    }
    val missedLine = remember(routines, history, health.updatedAt, today, currentSkipped) {
        TodayCoach.missedLine(health, TodayCoach.missed(health, routines, history, today, skipped = currentSkipped))
    }
    // homeFacts reads these arguments by position, so the order matters: plan, analysed session
    // lines, readiness, status, pending sessions, stay flag, then the day context and the missed
    // and skipped text.
    val ctx = TodayCoach.homeFacts(
        health,
        today,
        planned,
        todaySessions
            .filter { it !in waiting }
            .map { TodayCoach.sessionLine(it, analyzable = false) },
        readiness,
        health.statusNow()?.kind,
        waiting,
        stayActive,
        if (dayMode) TodayCoach.dayContext(health, today, energy, journal) else null,
        missedLine + TodayCoach.skippedLine(routines, today, currentSkipped),
    )
    // Signature courte des séances prévues, pour renouveler l'analyse quand le programme change.
    val plannedSig = planned.joinToString(",") { it.name }.hashCode().toString(16)
    // Priority runs top to bottom: a session waiting for the watch wins over day mode, which wins
    // over the readiness levels; any other level falls back to the recovery percentage, or "Ta
    // journée" when there is no score.
    val headline = when {
        waiting.isNotEmpty() -> "Séance faite, j'attends la montre"
        dayMode -> "Ta journée"
        readiness.level == ReadinessLevel.INAPT -> "Ton corps a besoin de repos"
        readiness.level == ReadinessLevel.ONE_ONLY -> "Une seule séance aujourd'hui"
        readiness.level == ReadinessLevel.CAREFUL -> "Journée à doser"
        else -> health.score(today)?.recovery?.let { "Récupération à $it %" } ?: "Ta journée"
    }
    // The key combines mode, date and plan signature, so switching mode, day or programme gives a
    // different key. The click brief is title, detail (empty when null), then the marked context
    // block.
    InlineInsight(
        container = container,
        key = "${if (dayMode) "home-day" else "home"}:$today:$plannedSig",
        page = "Accueil · aujourd'hui",
        facts = ctx,
        fallback = headline,
        fallbackDetail = readiness.summary(),
        modifier = modifier,
        onClick = { t, d -> onOpen("nudge:home:$today", "$t\n\n${d ?: ""}\n\n⟦Contexte pour Halyn⟧\n$ctx") },
        minRefreshMin = if (dayMode) 30 else 0,
    )
}

/** Ligne du journal pour la date donnée, à partir des définitions et des entrées du jour. */
@Composable
fun rememberJournalLine(
    container: AppContainer,
    date: LocalDate,
): String {
    val space = container.space
    val defs by remember(space) { space.journal.observeDefs() }.collectAsStateWithLifecycle(emptyList())
    val entries by remember(space, date) { space.journal.observeEntries(date) }
        .collectAsStateWithLifecycle(emptyList())
    // Only entries whose date string equals the ISO form of date are formatted, even though the
    // flow was already asked for that date.
    return TodayCoach.journalLine(defs, entries.filter { it.date == date.toString() })
}

// ===== Questionnaire de prépa =====

@Composable
fun ReadinessPrompt(
    container: AppContainer,
    provisional: Boolean = false,
    onStayActive: (String) -> Unit,
) {
    val health by container.health.state.collectAsStateWithLifecycle()
    val space = container.space
    val routines by remember(space) { space.strength.observeRoutines() }.collectAsStateWithLifecycle(emptyList())
    val history by remember(space) { space.strength.observeHistory() }.collectAsStateWithLifecycle(emptyList())
    val scope = rememberCoroutineScope()
    val today = LogicalDay.today()
    val key = TodayCoach.askedKey(today)
    // The initial value "1" treats the question as answered until the stored row arrives, so the
    // dialog does not flash open at startup.
    val asked by remember(today) { container.db.kv().observe(key) }.collectAsStateWithLifecycle("1")
    // Local mirror of the answer: set to true at once when a button is pressed, so the dialog
    // closes before the store write completes.
    val done = remember(today) { mutableStateOf(true) }
    // Any non-empty stored value means answered; null or "" (as written by resetForNewNight) makes
    // the question due again.
    LaunchedEffect(asked) { done.value = asked.isNullOrEmpty().not() }
    // No skipped sessions are passed here, unlike on the home card.
    val planned = TodayCoach.planned(routines, history, today)
    val r = TodayCoach.readiness(health, today, planned)
    val day = health.day(today)
    val score = health.score(today)
    // readinessDue decides from the answer state, readiness, current status and whether last
    // night's sleep exists; if it returns false nothing is drawn.
    val sleepIsFreshToday = TodayCoach.readinessDue(
        done = done.value,
        readiness = r,
        status = health.statusNow()?.kind,
        hasLastNightSleep = day?.sleep != null,
    )
    if (!sleepIsFreshToday) return

    val sleep = health.day(today)?.sleep
    // strength is true when any postponed item is a strength session; heavy keeps at most the
    // first two distinct heavy entries across all postponed items.
    val strength = r.postpone.any { it.kind == PlannedToday.Kind.STRENGTH }
    val heavy = r.postpone.flatMap { it.heavy }.distinct().take(2)
    val freshnessNote = if (provisional) {
        "Ta montre n'a peut-être pas encore tout envoyé : si ta nuit change, je mets cet avis à jour."
    } else {
        null
    }
    // Every level except INAPT gets the lighter dialog, with one flagged for ONE_ONLY. "Ask"
    // records the answer and also opens a conversation with the light question.
    if (r.level != ReadinessLevel.INAPT) {
        // Back press and outside taps cannot dismiss it, and onDismissRequest does nothing, so
        // only the dialog's buttons close it, through done.
        Dialog(onDismissRequest = {}, properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false, usePlatformDefaultWidth = false)) {
        OrbeLightDayDialog(
            state = health,
            date = today,
            r = r,
            one = r.level == ReadinessLevel.ONE_ONLY,
            note = freshnessNote,
            onOk = { answerReadiness(scope, done, container, key, sleep, today) },
            onAsk = {
                answerReadiness(scope, done, container, key, sleep, today)
                onStayActive(TodayCoach.lightQuestion(r))
            },
        )
        }
        // Returning here keeps the INAPT dialog below from also being composed.
        return
    }
    Dialog(onDismissRequest = {}, properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false, usePlatformDefaultWidth = false)) {
    OrbeReadinessDialog(
        state = health,
        date = today,
        readiness = r,
        strength = strength,
        heavy = heavy,
        note = freshnessNote,
        onPause = { pauseReadiness(container, scope, done, key, sleep, today) },
        onStay = { stayReadiness(scope, onStayActive, r, done, container, key, sleep, today) },
    )
    }
}

/**
 * Sets done synchronously, then writes the asked flag and, when a night is known, its signature
 * under the night key that NewNightPrompt compares against.
 */
private fun answerReadiness(
    scope: CoroutineScope,
    done: MutableState<Boolean>,
    container: AppContainer,
    key: String,
    day: SleepSummary?,
    today: LocalDate,
) {
    done.value = true
    scope.launch {
        container.db.kv().put(KvEntity(key, "1"))
        day?.let {
            container.db.kv().put(KvEntity(TodayCoach.nightKey(today), TodayCoach.nightSig(it)))
        }
    }
}

private fun pauseReadiness(
    container: AppContainer,
    scope: CoroutineScope,
    done: MutableState<Boolean>,
    key: String,
    day: SleepSummary?,
    today: LocalDate,
) {
    answerReadiness(scope, done, container, key, day, today)
    // Launched in the container's scope, not the composable's, so the status change is not tied to
    // the dialog.
    container.scope.launch {
        // The pause ends at 04:00 local time on the next calendar day; answered on a Monday, it
        // ends Tuesday at 04:00.
        val endMs = today.plusDays(1).atTime(4, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        container.health.status.set(StatusKind.PAUSED, endMs)
        container.db.kv().put(KvEntity(TodayCoach.pausedKey(today), "1"))
        // rescore runs after the status and flag are stored, so the new scores take the pause into
        // account.
        container.health.rescore()
    }
}

private fun stayReadiness(
    scope: CoroutineScope,
    onStayActive: (String) -> Unit,
    readiness: Readiness,
    done: MutableState<Boolean>,
    container: AppContainer,
    key: String,
    day: SleepSummary?,
    today: LocalDate,
) {
    answerReadiness(scope, done, container, key, day, today)
    // The stay flag written here is read by the home card, the metric cards and NewNightPrompt.
    scope.launch { container.db.kv().put(KvEntity(TodayCoach.stayKey(today), "1")) }
    // Called right away, without waiting for the stay flag write to complete.
    onStayActive(TodayCoach.stayQuestion(readiness))
}

// ===== Nuit écoulée, décision collée au sommeil =====

/**
 * Propose un choix quand une nouvelle nuit arrive.
 * Rien si la nuit est déjà enregistrée ou si la journée est déjà décidée.
 */
@Composable
fun NewNightPrompt(
    container: AppContainer,
    onStayActive: (String) -> Unit,
) {
    val health by container.health.state.collectAsStateWithLifecycle()
    val today = LogicalDay.today()
    val kv = container.db.kv()
    val storedNight by remember(today) { kv.observe(TodayCoach.nightKey(today)) }
        .collectAsStateWithLifecycle(null)
    val questionDone by remember(today) { kv.observe(TodayCoach.askedKey(today)) }
        .collectAsStateWithLifecycle(null)
    val staysActive by remember(today) { kv.observe(TodayCoach.stayKey(today)) }
        .collectAsStateWithLifecycle(null)
    val sleep = health.day(today)?.sleep
    // A day counts as decided if either the questionnaire was answered or the stay flag is set.
    val decided = questionDone == "1" || staysActive == "1"
    val prompt = TodayCoach.shouldOfferNewNight(storedNight, decided, sleep)
    // This early return means the collectors below exist only while a prompt is due.
    if (!prompt || sleep == null) return
    val space = container.space
    val routines by remember(space) { space.strength.observeRoutines() }
        .collectAsStateWithLifecycle(emptyList())
    val history by remember(space) { space.strength.observeHistory() }
        .collectAsStateWithLifecycle(emptyList())
    val overrides by remember(space) { DayOverrides.observe(container.db) }
        .collectAsStateWithLifecycle(emptyList())
    val decisions = TodayCoach.decisions(today, staysActive == "1", routines, overrides)
    val pausedRow by remember(today) { kv.observe(TodayCoach.pausedKey(today)) }
        .collectAsStateWithLifecycle(null)
    // La pause ne compte que si elle est encore en cours.
    val paused = pausedRow == "1" && health.statusNow()?.kind == StatusKind.PAUSED
    // Only the paused field is replaced; every other decision comes from TodayCoach.decisions.
    val d = decisions.copy(paused = paused)
    val planned = TodayCoach.planned(routines, history, today)
    val readiness = TodayCoach.readiness(health, today, planned)
    // The reduce option is offered only when something is planned and readiness is not GO.
    val showReduce = readiness.level != ReadinessLevel.GO && planned.isNotEmpty()
    val nightEnd = sleep.end
    val asleepMin = sleep.asleepMin
    // Keyed by the night's end and minutes asleep, so a changed night resets it to false and the
    // dialog shows again; after any button it hides the dialog before the writes land.
    val handled = remember(nightEnd, asleepMin) { mutableStateOf(false) }
    if (handled.value) return
    // This signature is what keep, pause and stay store under the night key.
    val night = TodayCoach.nightSig(sleep)
    val profile = health.score(today)
    val text = TodayCoach.newNightText(sleep, profile?.sleep, profile?.recovery, d, readiness, showReduce)
    OrbeNewNightDialog(
        sl = sleep,
        text = text,
        still = showReduce,
        inapt = readiness.level == ReadinessLevel.INAPT,
        onReset = { resetNewNight(container, handled, today) },
        onKeep = { keepNewNight(container, handled, kv, today, night) },
        onPause = { pauseNewNight(container, handled, today, night, kv) },
        onStayLowered = {
            stayLoweredNewNight(container, d, onStayActive, readiness, handled, today, night, kv)
        },
    )
}

private fun resetNewNight(
    container: AppContainer,
    handled: MutableState<Boolean>,
    today: LocalDate,
) {
    handled.value = true
    // Clears every decision for the day through resetForNewNight, in the container's scope.
    container.scope.launch { TodayCoach.resetForNewNight(container, today) }
}

private fun keepNewNight(
    container: AppContainer,
    handled: MutableState<Boolean>,
    kv: KvDao,
    today: LocalDate,
    night: String,
) {
    handled.value = true
    // Stores only the night signature; the asked, stay and paused flags are left as they are.
    container.scope.launch { kv.put(KvEntity(TodayCoach.nightKey(today), night)) }
}

/**
 * Same 04:00 next-day end as the questionnaire pause; it also marks the question answered, clears
 * stay with "" and stores the night, then rescores.
 */
private fun pauseNewNight(
    container: AppContainer,
    handled: MutableState<Boolean>,
    today: LocalDate,
    night: String,
    kv: KvDao,
) {
    handled.value = true
    container.scope.launch {
        val endMs = today.plusDays(1).atTime(4, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        container.health.status.set(StatusKind.PAUSED, endMs)
        kv.put(KvEntity(TodayCoach.askedKey(today), "1"))
        kv.put(KvEntity(TodayCoach.pausedKey(today), "1"))
        kv.put(KvEntity(TodayCoach.stayKey(today), ""))
        kv.put(KvEntity(TodayCoach.nightKey(today), night))
        container.health.rescore()
    }
}

/**
 * Lifts a running pause, marks the day answered and staying active, clears the paused flag and
 * stores the night. The conversation opens only when no session was adjusted, and it is started
 * without waiting for the writes.
 */
private fun stayLoweredNewNight(
    container: AppContainer,
    d: DayDecisions,
    onStayActive: (String) -> Unit,
    readiness: Readiness,
    handled: MutableState<Boolean>,
    today: LocalDate,
    night: String,
    kv: KvDao,
) {
    handled.value = true
    container.scope.launch {
        // Une pause en cours est levée.
        if (d.paused) container.health.status.set(StatusKind.ACTIVE, null)
        kv.put(KvEntity(TodayCoach.askedKey(today), "1"))
        kv.put(KvEntity(TodayCoach.pausedKey(today), ""))
        kv.put(KvEntity(TodayCoach.stayKey(today), "1"))
        kv.put(KvEntity(TodayCoach.nightKey(today), night))
        container.health.rescore()
    }
    if (d.adjusted.isEmpty()) {
        onStayActive(TodayCoach.stayQuestion(readiness, withMorning = true))
    }
}

/** Efface les décisions du jour pour reposer la question sur la nouvelle nuit. */
suspend fun TodayCoach.resetForNewNight(container: AppContainer, today: LocalDate) {
    val kv = container.db.kv()
    // Only a pause recorded for this day that is still running is lifted, so a pause whose status
    // already changed is left alone.
    if (kv.get(pausedKey(today)) == "1" && container.health.state.value.statusNow()?.kind == StatusKind.PAUSED) {
        container.health.status.set(StatusKind.ACTIVE, null)
    }
    // All four flags become "", which readers treat as unset: ReadinessPrompt sees the question as
    // due, and NewNightPrompt sees the day as undecided.
    listOf(askedKey(today), pausedKey(today), stayKey(today), nightKey(today)).forEach { kv.put(KvEntity(it, "")) }
    container.health.rescore()
}

// ===== Accroche page par page =====

/**
 * Encart d'analyse propre à chaque page (effort, récupération, sommeil,
 * activité). La clé suit la page et le jour.
 */
@Composable
fun MetricInsight(
    container: AppContainer,
    kind: String,
    date: LocalDate,
    modifier: Modifier,
    onOpen: (thread: String, brief: String) -> Unit,
) {
    val health by container.health.state.collectAsStateWithLifecycle()
    val space = container.space
    val history by remember(space) { space.strength.observeHistory() }.collectAsStateWithLifecycle(emptyList())
    val routines by remember(space) { space.strength.observeRoutines() }.collectAsStateWithLifecycle(emptyList())
    val metrics = health.day(date)
    val score = health.score(date)
    val currentSkipped by SkippedSessions.current.collectAsStateWithLifecycle()
    val now by produceState(System.currentTimeMillis()) {
        while (true) { delay(60_000); value = System.currentTimeMillis() }
    }
    // These three values are assigned exactly once in each branch of the when below; the else
    // branch ensures every kind assigns them.
    val label: String
    val ctx: String
    val brief: String
    val staysActive by remember(space, date) {
        container.db.kv().observe(TodayCoach.stayKey(date))
    }.collectAsStateWithLifecycle(null)
    val stayActive = staysActive == "1"
    val lead: String? = null
    // Any kind other than effort, recovery or sleep gets the Activity page.
    when (kind) {
        "effort" -> {
            label = "Effort"
            brief = "Ton effort du jour"
            val effortNow = score?.effort?.let { (it / 5) * 5 } ?: "—"
            val target = score?.effortTarget?.let { " (cible ${it.first}–${it.last})" } ?: ""
            // Zone minutes are rounded, then floored to a multiple of 5: 23.6 minutes becomes 24,
            // then 20, giving "Z0 20" for the first zone.
            val zones = metrics?.zoneMinutes?.mapIndexed { i, m -> "Z$i ${(m.roundToInt() / 5) * 5}" }?.joinToString() ?: ""
            // Lists the watch workouts; null or empty data becomes "aucune".
            val seancesVentilees = metrics?.workouts?.joinToString { "${it.typeLabel} ${it.minutes} min" }.orEmpty().ifBlank { "aucune" }
            val seancesMuscuDuJour = TodayCoach.sessionsOn(history, date)
                .joinToString(" | ") { TodayCoach.sessionLine(it, analyzable = false) }
                .ifBlank { "aucune" }
            ctx = "Page Effort du $date. Effort $effortNow$target. Minutes par zone : $zones. " +
                "Séances : $seancesVentilees. Séances de musculation : $seancesMuscuDuJour. Récupération ${score?.recovery ?: "—"} %. " +
                "Consigne : explique où en est l'effort par rapport à la cible et ce qu'il reste à faire (ou à éviter) aujourd'hui."
        }
        "recovery" -> {
            label = "Récupération"
            ctx = "Page Récupération du $date. ${TodayCoach.nightAndScores(health, date)}" +
                "Consigne : explique ce qui tire la récupération vers le haut ou vers le bas, chiffres à l'appui."
            brief = score?.recovery?.let { "Récupération à $it %" } ?: "Ta récupération"
        }
        "sleep" -> {
            label = "Sommeil"
            ctx = "Page Sommeil du $date. ${TodayCoach.nightAndScores(health, date)}" +
                "Consigne : explique ce qui a fait le score de cette nuit (durée vs besoin, réveils, horaire) et le levier principal pour la prochaine."
            brief = score?.sleep?.let { "Sommeil à $it" } ?: "Ta nuit"
        }
        else -> {
            label = "Activité"
            val todaySessions = TodayCoach.sessionsOn(history, date)
            val waiting = todaySessions.filter { WatchWait.pending(it, now) }
            val statusLine = TodayCoach.statusLine(health.statusNow()?.kind, stayActive)
            val missedList = TodayCoach.missed(health, routines, history, date, skipped = currentSkipped)
            val missedLine = TodayCoach.missedLine(health, missedList)
            val weekLine = TodayCoach.weekLine(
                health,
                TodayCoach.week(health, routines, history, date),
            )
            val skippedLine = TodayCoach.skippedLine(routines, date, currentSkipped)
            val seancesDuJour = (metrics?.workouts?.joinToString {
                "${it.typeLabel} ${it.minutes} min, FC moy. ${it.avgHr?.roundToInt() ?: "—"}"
            }.orEmpty()).ifBlank { "aucune" }
            // Unlike the home card, session lines here are built with analyzable = true, and
            // sessions still waiting for the watch are described by pendingLine instead.
            val seancesMuscuDuJour = todaySessions
                .filter { it !in waiting }
                .joinToString(" | ") { TodayCoach.sessionLine(it, analyzable = true) }
                .ifBlank { "aucune" }
            val attenteMontre = TodayCoach.pendingLine(waiting)
            // statusLine, missedLine, weekLine and skippedLine are joined with no separator added
            // here. The final sentence is added only when the user chose to stay active.
            ctx = "Page Activité du $date. $statusLine$missedLine$weekLine$skippedLine" +
                "Séances de la montre : $seancesDuJour. Séances de musculation analysables : $seancesMuscuDuJour. " +
                "${attenteMontre}Effort ${score?.effort?.let { (it / 5) * 5 } ?: "—"}, récupération ${score?.recovery ?: "—"} %. " +
                "Consigne : analyse la ou les séances du jour (ou ce qui est conseillé s'il n'y en a pas encore)." +
                if (stayActive) " Il a choisi de rester actif : ne parle ni de pause ni de report." else ""
            brief = if (waiting.isNotEmpty()) "Séance faite, j'attends la montre" else "Ton activité du jour"
        }
    }
    // The key is only kind and date, with no plan signature, so changing the programme does not
    // change this card's key; minRefreshMin is left at InlineInsight's default.
    InlineInsight(
        container = container,
        key = "$kind:$date",
        page = label,
        facts = ctx,
        fallback = brief,
        fallbackDetail = lead.orEmpty(),
        modifier = modifier,
        onClick = { t, d -> onOpen("nudge:$kind:$date", "$t\n\n${d ?: ""}\n\n⟦Contexte pour Halyn⟧\n$ctx") },
    )
}
