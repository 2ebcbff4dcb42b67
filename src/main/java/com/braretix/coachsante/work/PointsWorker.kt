package com.braretix.coachsante.work

import android.content.Context
import android.util.Log
import androidx.health.connect.client.changes.DeletionChange
import androidx.health.connect.client.changes.UpsertionChange
import androidx.health.connect.client.request.ChangesTokenRequest
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.CoachSanteApp
import com.braretix.coachsante.ai.ChatUploads
import com.braretix.coachsante.ai.IntelligenceThreads
import com.braretix.coachsante.alarm.NightService
import com.braretix.coachsante.data.db.KvEntity
import com.braretix.coachsante.data.healthconnect.HcType
import com.braretix.coachsante.data.healthconnect.HealthDevices
import com.braretix.coachsante.data.prefs.NotifKind
import com.braretix.coachsante.notify.KeyNotifier
import com.braretix.coachsante.notify.MedReminder
import com.braretix.coachsante.notify.MorphoNotifier
import com.braretix.coachsante.notify.NudgeNotifier
import com.braretix.coachsante.notify.WatchWaitNotifier
import java.util.concurrent.CancellationException

/**
 * Le calcul du jour, hors écran — version sobre : on ne ressynchronise que
 * lorsqu'il y a du nouveau dans Santé Connect (token de changements), à
 * l'ouverture de l'application ou au premier passage. Sinon l'état en cache suffit.
 */
class PointsWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val c = (applicationContext as CoachSanteApp).container
        val fromHome = inputData.getBoolean(KEY_APP_OPENED, false)

        // On ressynchronise à l'ouverture de l'application, s'il y a eu un
        // changement dans Santé Connect, ou au premier passage.
        val changed = fromHome || hasChanges(c)
        // An updatedAt of 0 means the state has never been filled, so even without changes the
        // first pass refreshes.
        if (changed || c.health.state.value.updatedAt == 0L) {
            c.health.refresh()
        }

        // Notifications clés ; renvoie l'heure du prochain rappel du soir.
        // Best-effort : une erreur ici ne doit pas tuer le reste des vérifications.
        val nextEvening = try {
            KeyNotifier.check(applicationContext, c, fromHome)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w("CoachSante", "notifications clés", e)
            null
        }
        // Passes started with KEY_EVENING don't reschedule the evening reminder; a null
        // nextEvening is passed on unchanged.
        if (!inputData.getBoolean(KEY_EVENING, false)) {
            Scheduler.scheduleEvening(applicationContext, nextEvening)
        }

        // Relie automatiquement les séances de force aux séances du jour
        // lues dans Santé Connect.
        runCatching {
            c.space.strength.autoLink { d -> c.health.state.value.day(d)?.workouts.orEmpty() }
        }

        // Attente de la montre.
        runCatching { WatchWaitNotifier.check(applicationContext, c) }

        // Réévalue les points du jour.
        c.space.points.evaluate(fromHome)

        // Balaie les fils fantômes de l'intelligence artificielle.
        IntelligenceThreads.purgeGhosts(c.db)

        // Les pièces jointes d'un fil effacé ne doivent pas squatter le stockage
        // privé : on croise les dossiers présents avec les conversations vivantes.
        runCatching {
            ChatUploads.prune(c.app.filesDir, c.db.conversations().all().map { it.id }.toSet())
        }

        // Préférences de notification.
        val notifs = c.settings.current().notifs

        // Rappel du journal, selon la case correspondante.
        JournalReminder.check(
            applicationContext, c.db, c.demo,
            notifs.isOn(NotifKind.JOURNAL),
        )

        // Nuit sans sommeil, selon la case correspondante.
        val state = c.health.state.value
        // This reads the state after the refresh above, so lastSleepEnd is as current as this pass
        // can make it.
        Sleepless.check(applicationContext, c.db, state.lastSleepEnd, NightService.state.value.running, c.demo,
            notifs.isOn(NotifKind.SLEEPLESS))

        // Coups de pouce : une erreur ici ne doit pas tuer la passe.
        try {
            NudgeNotifier.check(applicationContext, c)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w("CoachSante", "coups de pouce", e)
        }

        runCatching { MorphoNotifier.check(applicationContext, c) }

        // Rafraîchit l'état des appareils lus dans Santé Connect (hors démo).
        if (!c.demo) {
            runCatching { HealthDevices.refresh(c.healthConnect, c.db.kv()) }
        }

        // Rappels de médicaments.
        // Best-effort, comme le reste : une erreur ici ne doit pas tuer la passe.
        try {
            MedReminder.check(applicationContext, c)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w("CoachSante", "rappels de médicaments", e)
        }

        // Planifie la prochaine passe selon la configuration des points.
        val config = c.space.points.config.get()
        // This runs only if every unguarded step above returns normally.
        Scheduler.scheduleNextSlot(applicationContext, config)
        return Result.success()
    }

    /** Interroge le token de changements : vrai dès qu'une donnée a été
     * écrite depuis le dernier passage. En cas d'erreur, on considère
     * qu'il y a du nouveau. */
    private suspend fun hasChanges(c: AppContainer): Boolean {
        if (c.demo) return false
        val client = c.healthConnect.clientOrNull() ?: return false
        // On ne suit que ce qui fait bouger les points : la nuit, la séance
        // et le pouls.
        val watched = c.healthConnect.readableTypes().filter { it in WATCHED }.toSet()
        // With no watched type readable, this returns false; a refresh then happens only on app
        // open or while updatedAt is still 0.
        if (watched.isEmpty()) return false
        val kv = c.db.kv()
        val token = kv.get(KEY_TOKEN)
        if (token == null) {
            // Premier passage : on ancre le token et on considère qu'il y a du nouveau.
            kv.put(KvEntity(KEY_TOKEN,
                client.getChangesToken(ChangesTokenRequest(recordTypes = watched.map(HcType::recordClass).toSet()))))
            return true
        }
        var cursor: String = token
        var changed = false
        // Any failure counts as a change, so an error leads to an extra refresh rather than a
        // missed one.
        return runCatching {
            while (true) {
                val res = client.getChanges(cursor)
                // An expired token means the missed changes can't be listed, so it is re-anchored
                // and a change is assumed, which forces a full refresh.
                if (res.changesTokenExpired) {
                    kv.put(KvEntity(KEY_TOKEN,
                        client.getChangesToken(ChangesTokenRequest(recordTypes = watched.map(HcType::recordClass).toSet()))))
                    return@runCatching true
                }
                // Once a change is seen, the remaining pages aren't scanned, but the loop still
                // follows them so the cursor reaches the latest token.
                if (!changed) {
                    changed = res.changes.any { it is UpsertionChange || it is DeletionChange }
                }
                cursor = res.nextChangesToken
                if (!res.hasMore) break
            }
            // The cursor is stored only after every page is read; if getChanges throws midway, the
            // old token stays and the next pass re-reads from it.
            kv.put(KvEntity(KEY_TOKEN, cursor))
            changed
        }.getOrDefault(true)
    }

    companion object {
        const val KEY_EVENING = "evening_notify"
        const val KEY_APP_OPENED = "app_opened"
        /**
         * Changing this key drops the stored token, so the next pass re-anchors and counts as a
         * change.
         */
        const val KEY_TOKEN = "changes_token_points_v2"

        /** Les types de données qui déclenchent une ressynchronisation. */
        val WATCHED = setOf(
            HcType.SLEEP, HcType.EXERCISE, HcType.HEART_RATE,
            HcType.HRV, HcType.RESPIRATORY_RATE, HcType.RESTING_HEART_RATE,
        )
    }
}
