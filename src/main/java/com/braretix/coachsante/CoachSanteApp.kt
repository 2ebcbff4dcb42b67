package com.braretix.coachsante

import android.app.Application
import com.braretix.coachsante.ai.MorphoPhotos
import com.braretix.coachsante.ai.VoiceCleaner
import com.braretix.coachsante.data.TimePolicy
import com.braretix.coachsante.importer.engine.ImportHooks
import com.braretix.coachsante.importer.engine.ImportNotifications
import com.braretix.coachsante.notify.Reminders
import com.braretix.coachsante.notify.ReplyNotifier
import com.braretix.coachsante.ui.components.Dictation
import com.braretix.coachsante.util.Notifications
import com.braretix.coachsante.wear.WearBridge
import com.braretix.coachsante.work.Scheduler
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.launch

class CoachSanteApp : Application() {

    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        // Created first: every lambda and coroutine below reads container, so it must be assigned
        // before any of them can run.
        container = AppContainer(this)
        Notifications.createChannels(this)
        // Purge stored morphology photos at startup; failures are ignored.
        runCatching { MorphoPhotos.purge(this) }
        Reminders.ensureChannel(this)
        // Passes a provider rather than the instance, so the container is read only when a reply
        // is handled.
        ReplyNotifier.install(this) { container }
        // Nettoyage IA des saisies vocales : dictée brute + alternatives → texte mis en forme.
        Dictation.cleaner = { raw, alts -> VoiceCleaner.clean(container, raw, alts) ?: raw }
        // Vocabulaire personnel transmis à la dictée.
        container.scope.launch {
            // If the lookup fails, the assignment is skipped and Dictation.vocabulary keeps its
            // previous value.
            runCatching { Dictation.vocabulary = VoiceCleaner.vocabulary(container) }
        }
        // Rappels programmés : replanifie au démarrage.
        container.scope.launch { Reminders.rescheduleAll(this@CoachSanteApp, container.db) }
        // Domaine import : canal de notif + callback "import OK" qui rafraîchit le score.
        ImportNotifications.createChannel(this)
        ImportHooks.onImportSucceeded = { container.health.refresh(true) }
        // Ensure the periodic background refresh is scheduled.
        Scheduler.ensurePeriodic(this)
        // Pending timezone change: notify the travel prompt only when the app is in the background.
        container.health.onZonePending = { p ->
            if (!com.braretix.coachsante.travel.AppVisibility.foreground) {
                // Runs only when the app is not in the foreground at the moment the callback
                // fires.
                container.scope.launch {
                    com.braretix.coachsante.travel.ZoneCheck.notify(
                        this@CoachSanteApp, p, container.health.travel.get().home
                    )
                }
            }
        }
        container.scope.launch {
            // Home must be recorded from the system zone before apply changes the displayed zone.
            val travel = container.health.travel
            // Capturer le fuseau système AVANT de corriger l'affichage par trajet.
            travel.ensureHome(TimePolicy.systemZone())
            TimePolicy.apply(travel.get())
        }
        // Warm up the score from the cache at startup.
        container.scope.launch {
            runCatching { container.health.loadCache() }
        }
        // Skipped strength sessions: load them at launch.
        container.scope.launch {
            runCatching { com.braretix.coachsante.strength.SkippedSessions.load(container.db) }
        }
        // Forced measure cards and the last Health Connect scan: load them at launch.
        container.scope.launch {
            runCatching { com.braretix.coachsante.scoring.Measures.load(container.db.kv()) }
        }
        // The wake-time goal, read by the sleep detail's plan: load it at launch.
        container.scope.launch {
            runCatching { com.braretix.coachsante.alarm.WakeGoals.load(container.db.kv()) }
        }
        // Programme ↔ score : statut du jour selon les périodes de StatusTimeline.
        com.braretix.coachsante.strength.ProgramSchedule.dayStatus = { d ->
            val st = container.health.state.value
            com.braretix.coachsante.scoring.StatusTimeline.forDay(st.statusPeriods, d, st.clock)?.kind
        }
        // Routines: propagate changes to the program schedule, then re-score when days are loaded.
        container.scope.launch {
            // combine re-emits the latest routines whenever ProgramSchedule.current changes, so
            // setRoutines runs again on schedule changes and not only on routine edits.
            // flatMapLatest follows the current space, so a demo-mode switch rebinds the routines.
            container.spaces.flatMapLatest { it.strength.observeRoutines() }
                .combine(com.braretix.coachsante.strength.ProgramSchedule.current) { r, _ -> r }
                .collect { r ->
                    com.braretix.coachsante.strength.ProgramSchedule.routines = r
                    // Skips rescoring while no days are loaded.
                    if (container.health.state.value.days.isNotEmpty())
                        // runCatching keeps a failed rescore from throwing out of collect, which
                        // would stop this observer for good.
                        runCatching { container.health.rescore() }
                }
        }
        // Seed the default program.
        container.scope.launch {
            runCatching {
                com.braretix.coachsante.strength.ProgramStore(container.db)
                    .ensureDefault(container.space.strength)
            }
        }
        // Samsung Health access state, checked at launch: HealthRepository reads it once authorized.
        container.scope.launch { runCatching { container.samsungHealth.check() } }
        // Wear OS bridge; failures are ignored.
        runCatching { WearBridge.start(container) }
        // Cloud account start; failures are ignored.
        runCatching { container.cloud.start() }
        // If a strength session is restored, mark it as interrupted and start the foreground
        // workout service.
        container.scope.launch {
            val restored = container.space.strength.restore()
            if (restored != null) {
                // Marked before the service start, so the session stays flagged interrupted even
                // if that start fails.
                com.braretix.coachsante.strength.SessionRecovery.markInterrupted()
                runCatching { com.braretix.coachsante.strength.WorkoutService.start(this@CoachSanteApp) }
            }
        }
    }
}
