package com.braretix.coachsante.ui.screens

import com.braretix.coachsante.scoring.HrSample
import com.braretix.coachsante.scoring.SleepSummary
import java.time.LocalDate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import android.util.Log
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalDensity
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.ai.ChatRunner
import com.braretix.coachsante.data.db.KvEntity
import com.braretix.coachsante.scoring.LogicalDay
import com.braretix.coachsante.strength.SessionRecovery
import com.braretix.coachsante.strength.SessionStatus
import com.braretix.coachsante.strength.SkippedSessions
import com.braretix.coachsante.strength.WatchWait
import com.braretix.coachsante.ui.screens.biology.BioReveal
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Les décisions des popups du matin, en pur Kotlin : laquelle montrer, quand, et
 * si la nuit remontée par la montre est complète.
 */
object MorningPopups {

    /** Fenêtre des pouls lus après le réveil, en minutes. */
    private const val AFTER_FROM_MIN = 5
    private const val AFTER_TO_MIN = 45

    /** Marge de fraîcheur du calcul, en minutes. */
    const val FRESH_MARGIN_MIN = 15

    const val PROVISIONAL_NOTE =
        "Ta montre n'a peut-être pas encore tout envoyé : si ta nuit change, je mets cet avis à jour."

    /** Réponses enregistrées à la vérification montre. */
    const val WATCH_HELP = "help"
    /**
     * nightSettled and verdictReady compare against the literal strings "ok" and "later", so these
     * values must stay in step with them.
     */
    const val WATCH_LATER = "later"
    const val WATCH_OK = "ok"

    /** Clé de la réponse à la vérification montre, par nuit. */
    fun watchKey(date: LocalDate): String = "popups.night_watch.$date"

    // Vérification montre en attente et fermeture du flot, publiées par l'app.
    private val _waiting = MutableStateFlow<WatchData.Pending?>(null)
    val waiting: StateFlow<WatchData.Pending?> = _waiting
    private val _settled = MutableStateFlow(false)
    val settled: StateFlow<Boolean> = _settled

    /**
     * Only the app writes these. Readers get the read-only StateFlow views.
     */
    internal fun publishWaiting(p: WatchData.Pending?) { _waiting.value = p }
    internal fun publishSettled(v: Boolean) { _settled.value = v }

    data class WatchCheck(
        val wake: Long,
        val known: Boolean,
        val lastDataAt: Long? = null,
        val hrAfterWake: List<Double> = emptyList(),
    )

    /** Dernière donnée reçue et pouls lus entre 5 et 45 min après le réveil. */
    fun check(wake: Long, hr: List<HrSample>): WatchCheck {
        /**
         * Null when no pulse sample was received at all.
         */
        val last = hr.maxOfOrNull { it.time }
        /**
         * Both bounds are inclusive. With wake = 0 the window runs from 300 000 ms to 2 700 000
         * ms.
         */
        val afterWake = hr
            .filter { it.time in (wake + AFTER_FROM_MIN * 60_000L)..(wake + AFTER_TO_MIN * 60_000L) }
            .map { it.bpm }
        return WatchCheck(wake, true, last, afterWake)
    }

    /**
     * The checks run in order and the first match wins. Journal or phone data settle everything.
     * Then come the 15-minute wait, a check that matches the wake time, the unknown check and a
     * silent watch. After that, data arriving late enough and a pulse no longer at night level are
     * required.
     */
    fun nightComplete(sl: SleepSummary, check: WatchCheck?, now: Long): Boolean {
        // Heures déclarées au journal ou nuit suivie par le téléphone : complet.
        if (sl.manualMin > 0 || sl.phoneFromMs != null) return true
        // Trop tôt après le réveil pour juger.
        if (now - sl.wake < 15 * 60_000L) return false
        // A check taken for another wake time is ignored, and the night stays incomplete.
        val c = check?.takeIf { it.wake == sl.wake } ?: return false
        if (!c.known) return true
        if (c.lastDataAt == null && sl.hrAvg == null) return true // montre totalement muette
        if (c.lastDataAt != null) {
            // Dernière donnée trop proche du réveil : la montre n'a peut-être pas tout envoyé.
            if (c.lastDataAt < sl.wake + 15 * 60_000L) return false
            // Example: night average 52 bpm gives a threshold of 56. Three or more post-wake
            // samples averaging 56 or less mean incomplete.
            val hrAvg = sl.hrAvg ?: return true
            // Au moins 3 pouls après le réveil encore au niveau de la nuit : réveil douteux.
            return !(c.hrAfterWake.size >= 3 && c.hrAfterWake.average() <= STILL_ASLEEP_BPM + hrAvg)
        }
        // Reached when no pulse arrived after the wake check but the night has an average pulse.
        return false
    }

    /** Nuit réglée : complète, ou confirmée « ok ». */
    fun nightSettled(complete: Boolean, answer: String?) = complete || answer == "ok"

    /** Le verdict peut être annoncé : nuit réglée, ou vérification remise à « plus tard ». */
    fun verdictReady(complete: Boolean, answer: String?) = nightSettled(complete, answer) || answer == "later"

    /** La vérification montre est à proposer : nuit vérifiée, incomplète, sans
     *  réponse, et calcul qui n'est pas tout frais. */
    fun watchDue(checked: Boolean, complete: Boolean, answer: String?, fresh: Boolean = false) =
        checked && !complete && answer.isNullOrEmpty() && !fresh
    /** Afficher l'attente tant que la nuit vérifiée n'est pas réglée. */
    fun showWaiting(checked: Boolean, complete: Boolean, answer: String?) = checked && !nightSettled(complete, answer)

    // --- le moteur ---

    /** Les quatre popups, dans l'ordre où elles sont proposées. */
    enum class Kind { WATCH_DATA, NEW_NIGHT, READINESS, WAKE_JOURNAL }

    data class Candidates(
        val watch: Boolean = false,
        val newNight: Boolean = false,
        val readiness: Boolean = false,
        val journal: Boolean = false,
    ) { fun has(k: Kind) = when (k) { Kind.WATCH_DATA -> watch; Kind.NEW_NIGHT -> newNight; Kind.READINESS -> readiness; Kind.WAKE_JOURNAL -> journal } }

    /** Routes sur lesquelles aucune popup du matin ne s'ouvre. */
    fun blockedRoute(route: String?): Boolean = route == null ||
        route == "onboarding" || route == "session" || route == "exercise-picker" || route == "alarm" ||
        route.startsWith("start-session") || route.startsWith("session-summary") || route.startsWith("coach")

    /** Le flot est fermé : chargé, aucune popup active, pas de recalcul en cours et
     *  plus aucun candidat. */
    fun isSettled(loaded: Boolean, active: Kind?, c: Candidates, recomputing: Boolean) =
        loaded && active == null && !recomputing && Kind.entries.none { c.has(it) }

    /** La popup à montrer. Le journal du réveil reste jusqu'à sa réponse ; une autre
     *  popup active reste tant qu'elle est candidate ; canStart faux empêche d'en
     *  ouvrir une nouvelle. */
    fun next(active: Kind?, c: Candidates, blocked: Boolean, canStart: Boolean = true): Kind? = when {
        // The wake journal stays even on a blocked route and even when it is no longer a
        // candidate.
        active == Kind.WAKE_JOURNAL -> active
        blocked -> null
        // An active popup that stops being a candidate gives way. Then the first candidate in enum
        // order is chosen, unless canStart is false.
        active != null && c.has(active) -> active
        !canStart -> null
        else -> Kind.entries.firstOrNull { c.has(it) }
    }

    /** Délai avant la première popup : plus long juste après le lancement de l'appli. */
    fun startDelayMs(sinceStartMs: Long): Long = if (sinceStartMs < 6_000) 3_500L else 1_500L

    /** Marge (bpm) au-dessus du pouls moyen de la nuit sous laquelle le pouls après
     *  le réveil compte encore comme endormi. */
    const val STILL_ASLEEP_BPM = 4.0
}

/**
 * Orchestre le lancement des pop-ups du matin : au plus une à la fois, choisie
 * par [MorningPopups.next] parmi les candidats, et jamais tant que l'écran est
 * occupé (route bloquée, séance active, orbe occupé, clavier ouvert, voyage en
 * attente, révélation en cours).
 *
 * @param container      le conteneur applicatif.
 * @param route          la route de l'écran au premier plan.
 * @param enabled        active ou non les pop-ups du matin.
 * @param onStayActive   transmis aux invites du bilan et de la nouvelle nuit.
 * @param onManageJournal ouvre le réglage du journal de réveil.
 * @param onWatchHelp    ouvre l'aide sur les données de la montre.
 */
@Composable
fun MorningPopupsHost(
    container: AppContainer,
    route: String?,
    enabled: Boolean,
    onStayActive: (tag: String) -> Unit,
    onManageJournal: () -> Unit,
    onWatchHelp: (String, String, String, String) -> Unit,
) {
    // When disabled, clear the waiting banner and report settled, so nothing that waits on these
    // pop-ups is left waiting.
    if (!enabled || DemoBanner.hidden) {
        LaunchedEffect(Unit) {
            MorningPopups.publishWaiting(null)
            MorningPopups.publishSettled(true)
        }
        return
    }

    val kv = container.db.kv()

    // Horloge rafraîchie toutes les 30 s.
    val state by container.health.state.collectAsStateWithLifecycle()
    val now by produceState(System.currentTimeMillis()) {
        while (true) {
            delay(30_000)
            value = System.currentTimeMillis()
        }
    }
    // The produceState clock only ticks every 30 s; taking the max with the current time keeps
    // recompositions from using an older instant.
    val logicalDay = maxOf(now, System.currentTimeMillis())
    val today = LogicalDay.today(logicalDay)
    val yesterday = today.minusDays(1)
    val lastSleep: SleepSummary? = state.day(today)?.sleep

    val routines by remember(container.space) { container.space.strength.observeRoutines() }
        .collectAsStateWithLifecycle(initialValue = null)
    val history by remember(container.space) { container.space.strength.observeHistory() }
        .collectAsStateWithLifecycle(initialValue = null)
    val skipped by SkippedSessions.current.collectAsStateWithLifecycle()

    // "?" tant que la valeur kv n'est pas encore lue.
    val asked by remember(container.space, today) { kv.observe(TodayCoach.askedKey(today)) }
        .collectAsStateWithLifecycle(initialValue = "?")
    val stayKey by remember(container.space, today) { kv.observe(TodayCoach.stayKey(today)) }
        .collectAsStateWithLifecycle(initialValue = "?")
    val nightStayKey by remember(container.space, today) { kv.observe(TodayCoach.nightKey(today)) }
        .collectAsStateWithLifecycle(initialValue = "?")

    val readiness = TodayCoach.readiness(
        state, today, TodayCoach.planned(routines ?: emptyList(), history ?: emptyList(), today, skipped),
    )
    // The "?" placeholder is non-empty, so readiness counts as already asked until the real value
    // is read.
    val alreadyReadiness = !asked.isNullOrEmpty()
    val statusNow = state.statusNow(logicalDay)
    val readinessDue = TodayCoach.readinessDue(
        alreadyReadiness, readiness, statusNow?.kind, lastSleep != null,
    )
    val newNightDue = TodayCoach.shouldOfferNewNight(
        nightStayKey, asked == "1" || stayKey == "1", lastSleep,
    )

    // Journal de réveil : définitions, entrées de la veille et réponses « toujours non ».
    val journal = container.space.journal
    val defs by remember(container.space) { journal.observeDefs() }
        .collectAsStateWithLifecycle(initialValue = null)
    val entries by remember(container.space, yesterday) { journal.observeEntries(yesterday) }
        .collectAsStateWithLifecycle(initialValue = null)
    val never by remember(container.space) { journal.observeAlwaysNo() }
        .collectAsStateWithLifecycle(initialValue = emptySet())
    val wakeShownRaw by remember(container.space) { kv.observe("journal.wake_prompt_shown") }
        .collectAsStateWithLifecycle(initialValue = "?")
    val profile by container.settings.settings.collectAsStateWithLifecycle(initialValue = null)

    val nowHour = Instant.ofEpochMilli(logicalDay).atZone(ZoneId.systemDefault()).hour
    // Counts zero pending entries until definitions, entries and profile have all loaded.
    val pending = if (defs == null || entries == null || profile == null) 0 else
        WakeJournalAuto.pending(defs!!, entries!!, never, yesterday, profile!!.profile.relationship)
    val journalDue = wakeShownRaw != "?" &&
        WakeJournalAuto.due(nowHour, pending, wakeShownRaw, today, lastSleep != null)

    // Clé et réponse de la vérification de fin de nuit.
    val watchKey = MorningPopups.watchKey(today)
    val attempts by remember(container.space, today) { kv.observe(watchKey) }
        .collectAsStateWithLifecycle(initialValue = "?")

    // Checks the watch only once a sleep exists, outside demo, after the answer is read and while
    // it is not "ok".
    val needCheck = lastSleep != null && !container.demo &&
        attempts != "?" && attempts != "ok"
    var watchCheck by remember { mutableStateOf<MorningPopups.WatchCheck?>(null) }
    // Keying on now / 120_000 reruns the check at most every 2 minutes. For example, 600_000 and
    // 719_999 both give 5, and 720_000 gives 6.
    LaunchedEffect(needCheck, lastSleep?.wake, state.updatedAt, now / 120_000L) {
        val ls = lastSleep ?: return@LaunchedEffect
        if (needCheck && !MorningPopups.nightComplete(ls, watchCheck, System.currentTimeMillis())) {
            val raw = runCatching {
                // Reads from 30 minutes (1_800_000 ms) before waking to one minute past now.
                container.health.rawWindow(ls.wake - 1_800_000L, System.currentTimeMillis() + 60_000L)
            }
            raw.exceptionOrNull()?.let {
                if (it is CancellationException) throw it
                Log.w("CoachSante", "Pop-ups du matin : lecture de la montre impossible", it)
            }
            val hr = raw.getOrNull()
            watchCheck = when {
                // A failed read yields an unknown check, so watchCheckFired stays false.
                hr == null -> MorningPopups.WatchCheck(ls.wake, false)
                else -> MorningPopups.check(ls.wake, hr.hr)
            }
        }
    }
    val complete = container.demo || lastSleep == null ||
        MorningPopups.nightComplete(lastSleep, watchCheck, logicalDay)
    val answer = if (attempts == "?") null else attempts
    // A check counts only if it belongs to the current wake time; a check left from an earlier
    // night is ignored.
    val watchCheckFired = needCheck && watchCheck?.wake == lastSleep?.wake &&
        watchCheck?.known == true

    // Bandeau d'attente des données de la montre.
    val nightWait = if (lastSleep != null && MorningPopups.showWaiting(watchCheckFired, complete, answer)) {
        // This value is both the banner content and the data the WATCH_DATA dialog shows.
        WatchData.Pending(today, lastSleep.onset, lastSleep.wake, lastSleep.end, watchCheck?.lastDataAt)
    } else {
        null
    }
    LaunchedEffect(nightWait) {
        MorningPopups.publishWaiting(nightWait)
    }
    val watchDue = MorningPopups.watchDue(
        watchCheckFired, complete, answer,
        lastSleep != null && logicalDay - lastSleep.wake < 900_000L,
    )
    val verdictReady = attempts != "?" &&
        MorningPopups.verdictReady(complete, answer)

    // ── ce qui occupe l'écran ────────────────────────────────────────────────
    val activeSession by container.space.strength.active.collectAsStateWithLifecycle()
    val pendingRecovery by SessionRecovery.pending.collectAsStateWithLifecycle()
    val chatState by ChatRunner.state.collectAsStateWithLifecycle()
    val travel by remember(container.space) { container.health.travel.observe() }
        .collectAsStateWithLifecycle(initialValue = null)
    val pendingTravel = if (container.demo) null else travel?.pending
    val density = LocalDensity.current
    val keyboardOpen = WindowInsets.ime.getBottom(density) > 0
    val bioShown by BioReveal.showing.collectAsStateWithLifecycle()
    // An open session waiting on the watch also keeps pop-ups back.
    val watchAsking = !container.demo && (history ?: emptyList()).any { WatchWait.shouldAsk(it, logicalDay) }

    // ── la file d'attente ────────────────────────────────────────────────────
    // Aucune pop-up n'est élue tant qu'une lecture manque ou que l'écran est occupé.
    val loaded = asked != "?" && stayKey != "?" && nightStayKey != "?" &&
        attempts != "?" && routines != null && history != null
    val blocked =
        !loaded || MorningPopups.blockedRoute(route) ||
            activeSession?.status == SessionStatus.ACTIVE ||
            pendingRecovery || chatState?.busy == true || keyboardOpen ||
            pendingTravel != null || watchAsking || bioShown

    var active by remember { mutableStateOf<MorningPopups.Kind?>(null) }
    // Taken once at first composition, so the start delay depends on time since arrival on this
    // screen.
    val sinceArrival = remember { System.currentTimeMillis() }
    val candidates = MorningPopups.Candidates(watch = watchDue,
        newNight = newNightDue && verdictReady,
        readiness = readinessDue && verdictReady,
        journal = journalDue)
    val next = MorningPopups.next(active, candidates, blocked, !state.loading && !state.refreshing)
    val settledNow = MorningPopups.isSettled(loaded, active, candidates, state.loading || state.refreshing)
    LaunchedEffect(settledNow) {
        MorningPopups.publishSettled(settledNow)
    }
    // Clears the shown pop-up first, then waits before showing the next. If next changes during
    // the delay, this effect is cancelled and the earlier choice is never shown.
    LaunchedEffect(next) {
        if (next != active) {
            if (active != null) {
                active = null
            }
            next ?: return@LaunchedEffect
            delay(MorningPopups.startDelayMs(System.currentTimeMillis() - sinceArrival))
            active = next
        }
    }

    // Retient le jour où la proposition du journal de réveil a été montrée.
    LaunchedEffect(active, today) {
        // Stores today's date once the journal prompt is actually on screen.
        if (active == MorningPopups.Kind.WAKE_JOURNAL) kv.put(KvEntity("journal.wake_prompt_shown", today.toString()))
    }

    when (active) {
        null -> Unit
        MorningPopups.Kind.WATCH_DATA -> {
            val wd = nightWait
            // If the wait data has cleared, nothing is drawn even though WATCH_DATA stays active.
            if (wd != null) {
                fun answerWatch(v: String) {
                    // Runs in the container scope, so the write is not cancelled when the dialog
                    // leaves composition.
                    container.scope.launch { kv.put(KvEntity(watchKey, v)) }
                }
                WatchDataDialog(
                    p = wd,
                    onConfirm = { answerWatch("ok") },
                    onHelp = { answerWatch("help"); onWatchHelp("sommeil", "Sommeil", WatchData.marker(wd), WatchData.helpMessage(wd)) },
                    onLater = { answerWatch("later") },
                )
            }
        }
        MorningPopups.Kind.READINESS -> {
            ReadinessPrompt(
                container = container,
                provisional = !MorningPopups.nightSettled(complete, answer),
                onStayActive = onStayActive,
            )
        }
        MorningPopups.Kind.NEW_NIGHT -> {
            NewNightPrompt(container, onStayActive = onStayActive)
        }
        MorningPopups.Kind.WAKE_JOURNAL -> {
            OrbeWakeJournal(
                container = container,
                onDone = { active = null },
                onConfigure = { active = null; onManageJournal() },
            )
        }
    }
}
