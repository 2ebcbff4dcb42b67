package com.braretix.coachsante.alarm

import android.app.AlarmManager
import android.app.KeyguardManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.CoachSanteApp
import com.braretix.coachsante.MainActivity
import com.braretix.coachsante.cloud.AppleLink
import com.braretix.coachsante.data.db.KvEntity
import com.braretix.coachsante.screen.ScreenEventKind
import com.braretix.coachsante.screen.ScreenLogic
import com.braretix.coachsante.screen.ScreenTime
import com.braretix.coachsante.strength.WatchPresence
import com.braretix.coachsante.wear.WearBridge
import java.time.LocalDate
import kotlin.math.abs
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Coordonne le réveil entre le téléphone et la montre : un mémo partagé (la clé [KEY]) protégé
 * par une Mutex, la décision de sonnerie ([ring]), le renfort et la confirmation du réveil.
 * Signaux : [WakeLogic]. Câblage : [AlarmReceiver].
 */
object WakeCoordinator {

    private const val KEY = "wake.memo"
    const val ACTION_REINFORCE = "com.braretix.coachsante.alarm.REINFORCE"
    private const val RC_REINFORCE = 4210

    /** Clés inconnues ignorées, valeurs par défaut non écrites. */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = false }
    private val mutex = Mutex()

    /**
     * Requires the application object to be a CoachSanteApp; otherwise the cast throws.
     */
    private fun container(context: Context) = (context.applicationContext as CoachSanteApp).container

    /**
     * A missing or undecodable value yields a default memo; decode errors are dropped.
     */
    suspend fun memo(c: AppContainer): WakeMemo =
        c.db.kv().get(KEY)?.let { runCatching { json.decodeFromString<WakeMemo>(it) }.getOrNull() }
            ?: WakeMemo()

    /**
     * Every read-modify-write of the memo goes through this Mutex. The lambda must not call update
     * again: a kotlinx Mutex is not reentrant and would deadlock.
     */
    internal suspend fun update(c: AppContainer, f: (WakeMemo) -> WakeMemo): WakeMemo = mutex.withLock {
        val next = f(memo(c))
        c.db.kv().put(KvEntity(KEY, json.encodeToString(next)))
        next
    }

    /** Le mémo vu par la montre : une sonnerie décidée depuis moins de 30 min et non annulée,
     *  et la dernière occurrence close depuis moins de 12 h. */
    suspend fun forWatch(c: AppContainer, now: Long = System.currentTimeMillis()): Pair<Long?, Long?> {
        val m = memo(c)
        // 1_800_000 ms is 30 min and 43_200_000 ms is 12 h.
        val ring = m.ringAt?.takeIf {
            m.decidedFor != null && now - it < 1_800_000L && !WakeLogic.cancelled(m.decidedFor, m.doneFor)
        }
        val done = m.doneFor?.takeIf { now - it < 43_200_000L }
        return ring to done
    }

    /**
     * Publishing failures are ignored and return Unit.
     */
    private suspend fun publish(c: AppContainer) = runCatching { WearBridge.publish(c) }.let { }

    // Réponses de la montre.

    /** La montre signale l'alarme armée pour [target] ; [WakeMemo.liveAt] n'est gardé que si la
     *  montre était vue joignable pour la même cible. */
    suspend fun onWatchArmed(c: AppContainer, target: Long?) {
        update(c) { m ->
            val now = System.currentTimeMillis()
            // liveAt is kept only when it was recorded for this same target; a null target always
            // clears it.
            m.copy(armedFor = target, armedAt = now, liveAt = if (target != null && m.liveFor == target) m.liveAt else null)
        }
    }

    /** « Je suis là », réponse à un appel de joignabilité : la montre était vivante à [at]. */
    suspend fun onWatchLive(c: AppContainer, target: Long?, at: Long) {
        // An armedFor value already set wins over target, and liveFor falls back to armedFor.
        update(c) { it.copy(armedFor = it.armedFor ?: target, liveAt = at, liveFor = target ?: it.armedFor) }
    }

    suspend fun onWatchRang(context: Context, at: Long) {
        val c = container(context)
        val m = update(c) { it.copy(watchRangAt = at) }
        val rang = m.ringAt ?: return
        val insistant = m.reinforceAt ?: return
        if (!m.watchFirst) return // le téléphone a déjà pris la main
        // Renfort repoussé à 7 min après la sonnerie de la montre, au plus tard 10 min après la décision.
        val proposed = minOf(at + 7 * 60_000, rang + 10 * 60_000)
        // Only moves the reinforcement later, and only by more than 30 s. watchRangAt is already saved
        // even when this returns.
        if (proposed <= insistant + 30_000) return // rien à gagner
        update(c) { it.copy(reinforceAt = proposed) }
        scheduleReinforce(context, proposed)
    }

    suspend fun onWatchStopped(context: Context, at: Long) {
        val c = container(context)
        update(c) { it.copy(watchStopAt = at) }
        // La montre a été arrêtée : le réveil est confirmé.
        confirmAwake(context, at, refresh = true)
    }

    /** Le téléphone a été arrêté : le réveil est confirmé à cet instant. */
    fun onPhoneStopped(context: Context) {
        val c = container(context)
        val now = System.currentTimeMillis()
        // now is captured before launching, so the stop time reflects the tap, not when the
        // coroutine runs.
        c.scope.launch { onPhoneStoppedBlock(c, context, now) }
    }

    /** « Déjà réveillé » depuis l'app : le réveil est confirmé maintenant. */
    fun awakeNow(context: Context) {
        val c = container(context)
        val now = System.currentTimeMillis()
        c.scope.launch {
            awakeNowBlock(c, context, now)
            NightService.state.value.plannedRing?.let { c.space.alarms.setLastRing(it) }
        }
    }

    suspend fun ring(context: Context, target: Long, snooze: Boolean) {
        val c = container(context)
        val now = System.currentTimeMillis()
        // Toute erreur pendant la décision retombe sur la sonnerie du téléphone.
        val decision = runCatching {
            val m = memo(c)
            if (WakeLogic.cancelled(target, m.doneFor)) { // occurrence déjà close : on reprogramme seulement
                AlarmScheduler.reschedule(context)
                // runCatching is inline, so this return leaves ring() itself: the when below never
                // runs and nothing is written to the memo.
                return
            }
            if (!snooze && m.decidedFor != null && WakeLogic.sameOccurrence(target, m.decidedFor) &&
                m.ringAt != null && now - m.ringAt < 3 * 3_600_000L
            ) return // redondance : déjà décidé pour cette occurrence
            // En démo ou hors connexion, pas de lien avec la montre.
            val link = if (c.demo || !c.cloud.signedIn) null else c.cloud.linkSince()
            val watchState = if (link != null) refreshWatch(c) else null
            // Read again after refreshWatch so that anything written meanwhile is taken into
            // account.
            val m2 = memo(c)
            // Signaux des trois dernières heures.
            val sig = signals(context, c, now - 10_800_000L, m2)
            val watch = if (link != null && !snooze) WatchLink(
                m2.armedFor,
                if (m2.liveFor == null || WakeLogic.sameOccurrence(target, m2.liveFor)) m2.liveAt else null,
                watchState,
            ) else WatchLink()
            WakeLogic.decideRing(now, target, watch, sig)
        }.getOrElse { RingDecision.Phone }
        when (decision) {
            is RingDecision.AlreadyAwake -> {
                update(c) { it.copy(
                    doneFor = target,
                    decidedFor = target,
                    watchFirst = false,
                    reinforceAt = null,
                    awakeAt = it.awakeAt ?: decision.since,
                ) }
                AlarmScheduler.cancel(context)
                cancelReinforce(context)
                markNight(c, at = decision.since, alarm = false)
                NightService.finish(context, decision.since)
                // Sans nuit en cours, on reprogramme la prochaine alarme directement.
                if (!NightService.state.value.running) AlarmScheduler.reschedule(context)
                publish(c)
            }
            is RingDecision.WatchFirst -> {
                update(c) { it.copy(
                    decidedFor = target,
                    watchFirst = true,
                    reinforceAt = decision.reinforceAt,
                    watchRangAt = null, watchStopAt = null, phoneStopAt = null,
                    ringAt = now,
                ) }
                AlarmScheduler.cancel(context)
                c.space.alarms.setLastRing(now)
                markNight(c, at = now, alarm = true)
                scheduleReinforce(context, decision.reinforceAt)
                NightService.watchRinging(context, decision.reinforceAt)
                publish(c)
            }
            RingDecision.Phone -> {
                AlarmScheduler.cancel(context)
                AlarmRingService.start(context, snooze)
                update(c) { it.copy(
                    decidedFor = target,
                    watchFirst = false,
                    reinforceAt = null,
                    ringAt = if (snooze) (it.ringAt ?: now) else now,
                ) }
                publish(c)
            }
        }
    }

    suspend fun onAlarm(context: Context) {
        val c = container(context)
        val now = System.currentTimeMillis()
        // Cible : la prochaine alarme si elle tombe à moins de 15 min, sinon maintenant.
        val spaced = runCatching { c.space.alarms.nextRing() }.getOrNull()
        // Example: if nextRing is 10 min away, it becomes the target; if it is 20 min away, now is
        // used instead.
        val target = spaced?.takeIf { abs(it - now) < 15 * 60_000 } ?: now
        val m = runCatching { memo(c) }.getOrElse { WakeMemo() }
        // Rappel : le téléphone a sonné il y a moins d'une heure pour une occurrence décidée.
        val recours = m.ringAt != null && !m.watchFirst && now - m.ringAt < 60 * 60_000 && m.decidedFor != null
        ring(context, if (recours) checkNotNull(m.decidedFor) else target, snooze = recours)
    }

    /** Renfort : sans preuve de réveil depuis la sonnerie de la montre, le téléphone sonne. */
    suspend fun onReinforce(context: Context) {
        val c = container(context)
        val now = System.currentTimeMillis()
        val m0 = memo(c)
        val rang = m0.ringAt
        if (!m0.watchFirst || rang == null) return // levé, ou le téléphone sonne déjà
        if (m0.decidedFor != null && WakeLogic.cancelled(m0.decidedFor, m0.doneFor)) return
        // Une preuve de réveil depuis la sonnerie confirme le réveil sans sonner.
        val ok = runCatching {
            if (c.cloud.signedIn) refreshWatch(c)
            val m = memo(c)
            // The signal window starts 3 h before the watch rang, not before now.
            val sig = signals(context, c, rang - 10_800_000L, m)
            val proof = WakeLogic.proofSince(sig, rang, now)
            if (proof != null) confirmAwake(context, proof, refresh = true)
            proof != null
        }.getOrDefault(false)
        if (ok) return
        AlarmRingService.start(context, snooze = false)
        // Once the phone rings, watchFirst is cleared so that a later reinforcement or recall does
        // not treat this occurrence as watch-first.
        update(c) { it.copy(watchFirst = false, reinforceAt = null) }
        publish(c)
    }

    /**
     * Un réveil prouvé à [at] : l'occurrence en cours est close, la sonnerie arrêtée, la nuit
     * fermée ou la prochaine alarme reprogrammée.
     */
    suspend fun confirmAwake(context: Context, at: Long, refresh: Boolean) {
        val c = container(context)
        val now = System.currentTimeMillis()
        val m0 = memo(c)
        val sur = WakeLogic.occurrenceToCancel(
            now, m0.decidedFor, m0.ringAt,
            NightService.state.value.plannedRing ?: c.space.alarms.nextRing(),
        )
        // Read before the update below, so the background refresh is skipped when this occurrence
        // was already closed.
        val acquis = sur != null && WakeLogic.cancelled(sur, m0.doneFor) // cette occurrence était déjà annulée
        update(c) { it.copy(
            awakeAt = it.awakeAt?.takeIf { a -> at - 10_800_000L <= a && a <= at } ?: at,
            doneFor = sur ?: it.doneFor,
            decidedFor = sur ?: it.decidedFor,
            watchFirst = false,
            reinforceAt = null,
        ) }
        cancelReinforce(context)
        // Stops the ring only if one is running; send failures are ignored.
        if (AlarmRingService.ringing.value) {
            runCatching { AlarmRingService.send(context, "com.braretix.coachsante.alarm.STOP_SILENT") }
        }
        if (sur != null) AlarmScheduler.cancel(context)
        markNight(c, at, alarm = false)
        if (NightService.state.value.running) NightService.finish(context, at) else AlarmScheduler.reschedule(context)
        publish(c)
        // Rafraîchit l'état de la montre en arrière-plan.
        if (refresh && !acquis && !c.demo) c.scope.launch { runCatching { refreshWatch(c) } }
    }

    /**
     * Cherche la fin de la nuit à partir des signaux récents. Rend l'heure du réveil trouvée,
     * ou null.
     */
    suspend fun checkNight(context: Context, onset: Long?, plannedRing: Long?): Long? {
        val c = container(context)
        val now = System.currentTimeMillis()
        val m = memo(c)
        // Sonnerie décidée depuis moins de trois heures.
        val waking = m.ringAt?.takeIf { now - it < 10_800_000L && m.decidedFor != null }
        val sig = signals(context, c, now - 10_800_000L, m)
        val end = WakeLogic.nightEnd(now, onset, plannedRing, waking, sig) ?: return null
        if (waking != null) confirmAwake(context, end, refresh = true) else markNight(c, end, alarm = false)
        return end
    }

    private suspend fun markNight(c: AppContainer, at: Long, alarm: Boolean) {
        // Date de la nuit en cours (d'après l'heure du coucher), sinon aujourd'hui.
        val n = NightService.state.value.bedtime?.let { AlarmTimes.nightDate(it) } ?: LocalDate.now()
        val night = n.toString()
        runCatching {
            val row = c.db.nights().get(night)
            // Une heure déjà notée n'est remplacée que par un réveil plus tôt, hors alarme.
            if (row != null && !(row.alarmAtMs != null && (alarm || at >= row.alarmAtMs))) {
                c.db.nights().upsert(row.copy(alarmAtMs = at))
            }
            // Non-alarm wakes are always recorded under the night's key, even when the nights
            // table has no row.
            if (!alarm) c.db.kv().put(KvEntity("night.wake.$night", at.toString()))
        }
    }

    /**
     * Rafraîchit la montre (POLL) et lit en parallèle son dernier signe de vie.
     * À défaut, retombe sur la présence AppleWatch de session si elle est connue.
     */
    internal suspend fun refreshWatch(c: AppContainer): Long? = coroutineScope {
        val poll = async { pollCommandsWithTimeout(c) }
        val seen = async { watchLastSeenWithTimeout(c) }
        // Both calls run concurrently; presence is returned only after the poll finishes, and a
        // session value of zero or less counts as none.
        poll.await()
        seen.await() ?: WatchPresence.appleWatchSeen.takeIf { it > 0L }
    }

    /**
     * Ce que l'on sait de la fenêtre [from, now] : l'usage de l'écran, les déverrouillages, l'état
     * du téléphone, les pas et mouvements de la nuit en cours ([NightService]), les pas et la fin
     * de sommeil de l'appareil Apple lié, et les arrêts et réveils notés dans [m].
     */
    fun signals(context: Context, c: AppContainer, from: Long, m: WakeMemo): WakeSignals {
        val now = System.currentTimeMillis()
        // Screen-time read failures give an empty list. Both sources are merged and sorted by time
        // for ScreenLogic.usage.
        val ev = runCatching { ScreenTime.readEvents(context, from, now) }.getOrDefault(emptyList())
            .plus(NightService.screenEvents(from))
            .sortedBy { it.t }
        val usage = ScreenLogic.usage(ev, from, now).usage
        val pm = context.getSystemService(PowerManager::class.java)
        val km = context.getSystemService(KeyguardManager::class.java)
        // Téléphone allumé et déverrouillé.
        val interactive = runCatching { pm!!.isInteractive && !km!!.isKeyguardLocked }.getOrDefault(false)
        // Démo : pas d'appareil Apple.
        val observed = if (c.demo) emptyList() else
            runCatching { AppleLink.samples(c.app.filesDir, from, now) }.getOrDefault(emptyList())
        return WakeSignals(
            usage,
            ev.filter { it.kind == ScreenEventKind.UNLOCK }.map { it.t },
            interactive && !AlarmRingService.ringing.value,
            NightService.steps(from),
            observed.filter { it.type == "steps" && it.value != null && it.end >= from }
                .map { StepCount(it.start, it.end, it.value!!) },
            NightService.strongMoves(from),
            // Fin du dernier sommeil de l'appareil Apple, si elle tombe dans la fenêtre.
            AppleLink.sleeps(observed.filter { it.type == "sleep" }).maxOfOrNull { it.end }
                ?.takeIf { it >= from },
            m.watchStopAt,
            m.phoneStopAt,
            m.awakeAt,
        )
    }

    /**
     * The same request code and action give the same PendingIntent, which lets cancelReinforce
     * match what scheduleReinforce set.
     */
    private fun reinforceIntent(context: Context): PendingIntent = PendingIntent.getBroadcast(
        context, RC_REINFORCE,
        Intent(context, AlarmReceiver::class.java).setAction(ACTION_REINFORCE),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    private fun scheduleReinforce(context: Context, atMs: Long) {
        val alarms = context.getSystemService(AlarmManager::class.java) ?: return
        // On Android 12 and later without exact-alarm permission, nothing is scheduled and no
        // error is raised.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarms.canScheduleExactAlarms()) return
        // L'alarme d'horloge ouvre l'écran d'alarme de l'app.
        alarms.setAlarmClock(
            AlarmManager.AlarmClockInfo(
                atMs,
                PendingIntent.getActivity(
                    context, 4211,
                    Intent(context, MainActivity::class.java).putExtra("route", "alarm"),
                    PendingIntent.FLAG_IMMUTABLE,
                ),
            ),
            reinforceIntent(context),
        )
    }

    private fun cancelReinforce(context: Context) {
        context.getSystemService(AlarmManager::class.java)?.cancel(reinforceIntent(context))
    }
}
