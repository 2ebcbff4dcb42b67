/*
 * Projects the phone's computed state onto a Wear OS watch and applies the commands that come back
 * from it. `start` collects a merge of the active workout, the health state, `summary` and `bump`,
 * and calls `publish` on each emission. `publish` builds a `WatchState` through `build`, hands it
 * to `container.cloud`, and writes it as JSON with a timestamp into an urgent DataItem at
 * /orbe/state. `handle` applies one watch command, then increments `bump` and publishes at once.
 * The command path and the publish path share the `summary` and `music` flows, the cached artwork
 * and `mediaAskedAt`, which gates `refreshMusicIfWatched`.
 */
package com.braretix.coachsante.wear

import android.graphics.Bitmap
import android.media.AudioManager
import android.util.Base64
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.ai.IntelligenceStore
import com.braretix.coachsante.alarm.AlarmScheduler
import com.braretix.coachsante.alarm.AlarmTimes
import com.braretix.coachsante.alarm.AlarmType
import com.braretix.coachsante.alarm.NightService
import com.braretix.coachsante.alarm.WakeCoordinator
import com.braretix.coachsante.alarm.WakeLogic
import com.braretix.coachsante.link.Fact
import com.braretix.coachsante.link.OrbeLink
import com.braretix.coachsante.link.Vital
import com.braretix.coachsante.link.WatchAlarm
import com.braretix.coachsante.link.WatchCmd
import com.braretix.coachsante.link.WatchExercise
import com.braretix.coachsante.link.WatchHealth
import com.braretix.coachsante.link.WatchMusic
import com.braretix.coachsante.link.WatchRoutine
import com.braretix.coachsante.link.WatchScore
import com.braretix.coachsante.link.WatchSession
import com.braretix.coachsante.link.WatchState
import com.braretix.coachsante.link.WatchSummary
import com.braretix.coachsante.media.MediaControl
import com.braretix.coachsante.media.SleepMusicTimer
import com.braretix.coachsante.scoring.IllnessSignal
import com.braretix.coachsante.scoring.LogicalDay
import com.braretix.coachsante.sport.CardioProgram
import com.braretix.coachsante.strength.LiveCard
import com.braretix.coachsante.strength.RoutineKind
import com.braretix.coachsante.strength.SessionEngine
import com.braretix.coachsante.strength.SessionStatus
import com.braretix.coachsante.strength.SetState
import com.braretix.coachsante.strength.StrengthStats
import com.braretix.coachsante.strength.WorkoutSession
import com.braretix.coachsante.strength.plannedOn
import com.braretix.coachsante.ui.screens.strength.Feeling
import com.braretix.coachsante.ui.screens.strength.cardioLine
import com.braretix.coachsante.ui.screens.strength.startSession
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import com.braretix.coachsante.ui.screens.strength.afterFinish

/**
 * Pont téléphone → montre.
 *
 * Aucune logique d'entraînement ici : on *projette* l'état calculé par
 * l'appli ([SessionEngine], [WakeLogic], les scores).
 *
 * Sortant  : état publié via un élément de données Wearable
 *            (chemin /orbe/state, porte un horodatage) — voir [publish].
 * Entrant  : commandes de la montre, un message = une action — voir [handle].
 */
object WearBridge {

    /** Carte résumé à afficher après la fin d'une séance. */
    val summary = MutableStateFlow<WatchSummary?>(null)

    /** État média du téléphone, envoyé à la montre (pour l'écran « son »). */
    private val music = MutableStateFlow<WatchMusic?>(null)

    /** Incrémenté à chaque action venue de la montre. */
    val bump = MutableStateFlow(0)

    /**
     * Boucle de publication vers la montre. Sans effet en démo.
     */
    fun start(container: AppContainer) {
        // Demo containers return before any collector is launched, so no publication loop runs in
        // demo mode.
        if (container.demo) return
        val strength = container.space.strength
        container.scope.launch {
            // Publication pilotée par les changements d'entraînement, de santé,
            // de résumé ou par une action de la montre.
            merge(strength.active, container.health.state, summary, bump).collect {
                // Any exception from publish is swallowed here, so a failed send does not end the
                // collect and later emissions still publish. The StateFlows only emit on a changed
                // value, which is why `bump` is incremented rather than set to a fixed value.
                try { publish(container) } catch (e: Exception) {}
            }
        }
    }

    /**
     * Envoie l'état courant au cloud ORBE puis vers la montre via un DataItem
     * (chemin /orbe/state), porteur d'un horodatage pour filtrer les données
     * périmées.
     */
    suspend fun publish(container: AppContainer) {
        // While health is still loading with no days and is not a demo, the cache is loaded once.
        // A failure there is ignored, and the state is read again below.
        val before = container.health.state.value
        if (before.loading && before.days.isEmpty() && !before.demo) {
            runCatching { container.health.loadCache() }
        }
        val after = container.health.state.value
        // Rien à publier tant que la santé n'a aucune donnée.
        if (after.loading && after.days.isEmpty() && !after.demo) return
        val s = build(container)
        // A cloud failure is contained by runCatching, so the watch send below still happens.
        runCatching { container.cloud.onWatchState(s) }
        val req = PutDataMapRequest.create("/orbe/state").apply {
            dataMap.putString("json", OrbeLink.encode(s))
            // The "t" value changes on every publish, so each put carries new content even when
            // the JSON is identical.
            dataMap.putLong("t", System.currentTimeMillis())
        }.asPutDataRequest().setUrgent()
        // await suspends until the put task completes; a failure throws out of publish, where the
        // caller's catch or runCatching absorbs it.
        Wearable.getDataClient(container.app).putDataItem(req).await()
    }

    /** Construit l'état sérialisable pour la montre. */
    private suspend fun build(container: AppContainer): WatchState {
        val zone = ZoneId.systemDefault()
        val state = container.health.state.value
        // Scores and day data are both looked up for the day returned by LogicalDay.today(), not
        // for the calendar date of `zone`.
        val today = LogicalDay.today()
        val sc = state.score(today)
        val day = state.day(today)

        // Cartes de scores du jour.
        val scores = listOf(
            WatchScore("sleep", "Sommeil", sc?.sleep,
                status = word(sc?.sleep),
                color = 0xFF8A98FF,
                facts = listOfNotNull(
                    day?.sleep?.let { Fact("Dormi", hmm(it.asleepMin)) },
                    sc?.sleepNeed?.let { Fact("Besoin", hmm(it.totalMin)) },
                    sc?.sleepBankMin?.takeIf { it < 0 }?.let { Fact("Dette", hmm(-it)) },
                    day?.sleep?.let {
                        // Sleep onset and wake are shown as HH:MM in the system zone, with seconds
                        // dropped.
                        Fact("Nuit", "${t(it.onset, zone)} → ${t(it.wake, zone)}")
                    })),
            WatchScore("recovery", "Récup", sc?.recovery,
                status = word(sc?.recovery),
                color = 0xFF4FD8A0,
                facts = listOfNotNull(
                    day?.hrv?.let { Fact("VFC", "${it.toInt()} ms") },
                    day?.restingHr?.let { Fact("FC repos", "${it.toInt()} bpm") },
                    sc?.sleep?.let { Fact("Sommeil", it.toString()) })),
            WatchScore("effort", "Effort", sc?.effort,
                status = sc?.effortTarget?.let { target ->
                    val e = sc?.effort ?: 0
                    // Effort is compared with the inclusive target range; a missing effort counts
                    // as 0. With target 40..60: 35 gives "sous la cible", 65 "au-dessus de la
                    // cible", 50 "dans la cible". Without a target, the status becomes "jour de
                    // repos" on a rest day and empty otherwise.
                    when { e < target.first -> "sous la cible"; e > target.last -> "au-dessus de la cible"; else -> "dans la cible" }
                } ?: if (sc?.restDay == true) "jour de repos" else "",
                color = 0xFFFF8A3D,
                facts = listOfNotNull(
                    sc?.effortTarget?.let { Fact("Cible", "${it.first}–${it.last}") },
                    day?.workouts?.takeIf { it.isNotEmpty() }?.let { Fact("Séances", it.joinToString { w -> "${w.typeLabel} ${w.minutes} min" }) },
                    day?.steps?.let { Fact("Pas", "%,d".format(it).replace(',', ' ')) })),
            WatchScore("stress", "Stress", day?.stressAvg,
                status = day?.stressAvg?.let { a -> when { a < 26 -> "calme"; a < 51 -> "modéré"; a < 76 -> "élevé"; else -> "très élevé" } } ?: "",
                color = 0xFFFFB547,
                facts = listOfNotNull(
                    day?.stressValues?.takeIf { it.isNotEmpty() }?.let { Fact("Pic", "${it.max()}") })),
            WatchScore("energy", "Énergie", sc?.energy, status = word(sc?.energy), color = 0xFFFFC94A),
        )

        // Signal de maladie du jour ; carte vide si l'évaluation échoue.
        val ill = runCatching { IllnessSignal.assess(state, today) }.getOrNull()
        // A failed or absent assessment yields a placeholder card. Otherwise each vital shows
        // valueText, or deltaText when there is no value. The delta is repeated as secondary text
        // only when a value is present. It is flagged mild only when not strong. `level` is sent
        // as the enum ordinal, so reordering that enum changes the integers the watch receives.
        val health = if (ill == null) WatchHealth("Pas encore de données")
        else WatchHealth(
            headline = ill.headline,
            level = ill.level.ordinal,
            vitals = ill.checked.map { Vital(it.shortName, it.valueText ?: it.deltaText,
                it.strong, if (it.valueText != null) it.deltaText else "",
                it.usualText ?: "", it.mild && !it.strong) },
            advice = ill.advice,
        )

        // Entraînements (depuis la montre, on ne démarre que la musculation).
        val routines = container.space.strength.routines()
            .map { r ->
                LocalDate.now(zone).dayOfWeek.value
                // Cardio routines get `cardioLine` and one line per block. Strength routines get
                // the exercise count, the total sets over all exercises and one line per exercise.
                // The sort puts routines planned today first and keeps list order within each
                // group.
                val cardio = r.kind == RoutineKind.CARDIO
                WatchRoutine(r.id, r.name, cardio,
                    if (cardio) cardioLine(r)
                    else "${r.exercises.size} exercices · ${r.exercises.sumOf { it.sets.size }} séries",
                    if (cardio) r.blocks.map { CardioProgram.line(it) }
                    else r.exercises.map { "${it.name} · ${it.sets.size}×" },
                    r.plannedOn(LocalDate.now()))
            }.sortedByDescending { it.today }

        // Alarme
        val cfg = container.space.alarms.get()
        // One snapshot of the night service feeds both `night` and `bedtime` below.
        val night = NightService.state.value
        // Becomes `updatedAt`, the time this state was built.
        val now = System.currentTimeMillis()

        // Séance en cours
        val session = container.space.strength.active.value
            ?.takeIf { it.status == SessionStatus.ACTIVE }
            ?.let { session(it) }

        // The ring time and the consulted flag come from WakeCoordinator and are passed unchanged
        // into WatchAlarm.
        val (fRing, consulted) = WakeCoordinator.forWatch(container)
        val alarmType = cfg.type.name
        // For SLEEP_NEED the watch receives the deadline minute; every other type sends the fixed
        // alarm minute.
        val alarmMinute = if (cfg.type == AlarmType.SLEEP_NEED) cfg.deadlineMinute else cfg.minute
        val nextRing = container.space.alarms.nextRing()
        val calendarLabel = container.space.alarms.calendarWake()?.second
        val leadMin = WakeLogic.watchLeadMin(cfg.type, cfg.windowMin)
        // The latest-time switch only exists for SLEEP_NEED; every other type reports true.
        val latest = if (cfg.type == AlarmType.SLEEP_NEED) cfg.latestEnabled else true
        // The next ring plus one minute is turned into a local date-time, a deadline is derived
        // from the config for that wake, and it is converted back to epoch millis. It is null when
        // there is no next ring or no deadline.
        val nightDeadline = container.space.alarms.nextRing()?.let {
            val wake = Instant.ofEpochMilli(it + 60_000L).atZone(zone).toLocalDateTime()
            AlarmTimes.deadline(cfg, wake)?.let { d -> AlarmTimes.toMillis(d, zone) }
        }
        // The argument order must match WatchAlarm's positional parameters.
        val alarm = WatchAlarm(alarmType, alarmMinute, nextRing, calendarLabel, leadMin,
            fRing, consulted, latest, nightDeadline)

        // Tells the watch whether a night recording is running.
        val nightRunning = night.running
        // Heure de coucher de la nuit en cours.
        val sleepBedtimeStr = night.bedtime?.let { t(it, zone) }

        // refreshAt is 0 when the cloud has no pending watch request. persona falls back to
        // "FRIEND" when the intelligence store read fails.
        return WatchState(
            updatedAt = now,
            scores = scores, health = health, routines = routines,
            session = session, alarm = alarm,
            night = nightRunning, bedtime = sleepBedtimeStr,
            summary = summary.value,
            music = music.value, refreshAt = container.cloud.watchWait.value?.requestedAt ?: 0L,
            persona = runCatching { IntelligenceStore(container.db).get().persona.name }.getOrDefault("FRIEND"),
        )
    }

    /**
     * Formats minutes as hours and zero-padded minutes: 425 gives "7 h 05". Callers pass
     * non-negative values, and debt is negated before the call.
     */
    private fun hmm(min: Int) = "%d h %02d".format(min / 60, min % 60)
    /** Niveau d'un score 0-100 en mot. */
    private fun word(v: Int?) = when {
        // Thresholds: 0–33 gives "basse", 34–66 "moyenne", 67 and above "bonne", and null gives an
        // empty word.
        v == null -> ""; v < 34 -> "basse"; v < 67 -> "moyenne"; else -> "bonne"
    }
    /**
     * Truncates to hour and minute in the given zone, so 06:59:59 shows as 06:59.
     */
    private fun t(ms: Long, zone: ZoneId) =
        Instant.ofEpochMilli(ms).atZone(zone).toLocalTime().let { "%02d:%02d".format(it.hour, it.minute) }

    /** Séance musculation → projection montre. */
    fun session(s: WorkoutSession, now: Long = System.currentTimeMillis()): WatchSession {
        // LiveCard supplies phase, set position and segments at `now`; SessionEngine.next supplies
        // the next pending exercise and set.
        val m = LiveCard.of(s, now)
        val cur = SessionEngine.next(s)
        // A running set takes priority over the next pending one, so `ex` and `set` describe the
        // set in progress, or the upcoming one when nothing is running.
        val ex = s.running?.first ?: cur?.first
        val set = s.running?.second ?: cur?.second
        // For timed exercises, `reps` carries seconds, falling back to the target. Actual reps,
        // weight and RIR override the targets when present. The "Ensuite" line is built only
        // during rest. The warm-up start is sent only while warming up. Exactly the exercises
        // whose uid matches `ex` are marked current.
        return WatchSession(
            id = s.id, name = s.name, activity = s.sport,
            phase = m.phase.name,
            exercise = s.running?.first?.name ?: ex?.name ?: s.name,
            setIndex = m.setIndex, setCount = m.setCount,
            load = if (ex != null && set != null) LiveCard.load(ex, set) else "",
            segments = m.segments.map { it.name },
            restEndsAt = s.rest?.endsAt(),
            restTotalMs = s.rest?.totalMs() ?: 0L,
            restRemainingMs = s.rest?.remainingMs(now) ?: 0L,
            startedAt = s.startedAt,
            pausedTotalMs = s.pausedTotalMs, pausedAt = s.pausedAt,
            doneSets = s.doneSets, totalSets = s.allSets.size,
            next = if (s.rest != null && ex != null && set != null)
                "Ensuite : ${ex.name} · Série ${m.setIndex} · ${LiveCard.load(ex, set)}" else null,
            warmupStartedAt = s.warmupStartedAt.takeIf { s.warmingUp },
            setUid = set?.uid,
            reps = set?.let { if (ex?.timed == true) it.seconds ?: it.targetReps else it.reps ?: it.targetReps },
            weightKg = set?.let { it.weight ?: it.targetWeight },
            rir = set?.let { it.rir ?: it.targetRir },
            timed = ex?.timed == true,
            setStartedAt = s.running?.second?.startedAt,
            exercises = s.exercises.map { e ->
                WatchExercise(e.uid, e.name, e.sets.count { it.state == SetState.DONE }, e.sets.size, e.uid == ex?.uid)
            },
        )
    }

    /**
     * Remembers the last bitmap passed to artFor together with its encoded form.
     */
    private var artSource: Bitmap? = null
    private var artEncoded: String? = null

    /** Pochette réduite pour la montre, mise en cache. */
    private fun artFor(b: Bitmap): String? {
        // The identity check returns the cached string for the same Bitmap object; a different
        // object with identical pixels is re-encoded.
        if (b === artSource) return artEncoded
        artEncoded = runCatching {
            // The cover is scaled to 96×96, compressed as JPEG at quality 70 and Base64-encoded
            // without line breaks, which keeps the JSON payload small.
            val small = Bitmap.createScaledBitmap(b, 96, 96, true)
            val out = ByteArrayOutputStream()
            small.compress(Bitmap.CompressFormat.JPEG, 70, out)
            Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
        }.getOrNull()
        // The source is recorded even when encoding failed, so that bitmap keeps returning null
        // until another object arrives.
        artSource = b
        return artEncoded
    }

    /** Moment de la dernière demande média venue de la montre (ms). */
    @Volatile private var mediaAskedAt = 0L

    /**
     * On ne pousse l'état média vers la montre que si celle-ci a demandé
     * la musique dans les 2 dernières minutes.
     */
    suspend fun refreshMusicIfWatched(container: AppContainer) {
        // Two-minute window: after a watch request at time T, a call at T+119 s proceeds and one
        // at T+121 s returns.
        val fresh = System.currentTimeMillis() - mediaAskedAt <= 120_000L
        if (!fresh) return
        // On ne sollicite la MediaSession que si une séance ou une nuit tourne.
        val welcomeIsAlive = container.space.strength.active.value != null
            || NightService.state.value.running
        // Without an active workout or a running night, the media session is not queried at all.
        if (!welcomeIsAlive) return
        // media() stamps `mediaAskedAt` on every call, so a poll alone would keep the window open
        // forever. Restoring the saved value keeps the window anchored to the last real request.
        // If a real watch request stamps a newer time during the call, the two values differ and
        // that newer time is kept.
        val saved = mediaAskedAt
        val changed = media(container, "status")
        val polledAt = mediaAskedAt
        // For a "status" poll, media() returns true only when the music state differs from the
        // previous one, so an unchanged state publishes nothing.
        if (changed) publish(container)
        if (mediaAskedAt == polledAt) mediaAskedAt = saved // un poll ne « consomme » pas une demande
    }

    /**
     * Commandes média (écran « son » de la montre) : transport via
     * [MediaControl], minuterie de sommeil, volume du canal Musique.
     */
    private suspend fun media(container: AppContainer, arg: String?, num: Int? = null): Boolean {
        // Every call, including passive polls, refreshes the request time; refreshMusicIfWatched
        // undoes this for its own polls.
        mediaAskedAt = System.currentTimeMillis()
        val ctx = container.app
        // May be null; every volume operation below is skipped in that case.
        val am: AudioManager? = ctx.getSystemService(AudioManager::class.java)
        // Transport commands wait 700 ms after sending, so the now-playing state read below is
        // taken after that delay.
        when (arg) {
            "next" -> { MediaControl.send(ctx, MediaControl.Action.NEXT); delay(700) }
            "previous" -> { MediaControl.send(ctx, MediaControl.Action.PREVIOUS); delay(700) }
            "toggle" -> { MediaControl.send(ctx, MediaControl.Action.TOGGLE); delay(700) }
            "timer" -> {
                // A positive `num` starts the sleep timer with that value; zero, a negative value
                // or none cancels it.
                if (num != null && num > 0) SleepMusicTimer.start(ctx, num)
                else SleepMusicTimer.cancel()
            }
            "vol_up" -> am?.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                AudioManager.ADJUST_RAISE, 0)
            "vol_down" -> am?.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                AudioManager.ADJUST_LOWER, 0)
            "vol_set" -> if (num != null) am?.let {
                // Percent is mapped to volume steps with rounding and clamping. With max 15, 50 %
                // gives (750+50)/100 = 8, 100 % gives 15, and 150 % is clamped to 100 %. A missing
                // `num` leaves the volume as it is.
                val max = it.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                it.setStreamVolume(AudioManager.STREAM_MUSIC,
                    (num.coerceIn(0, 100) * max + 50) / 100, 0)
            }
        }
        // Volume du canal Musique (pas la sonnerie).
        val vol = am?.let {
            // Steps are turned back into a truncated percentage: 8 of 15 gives 53. A max of 0 or
            // no AudioManager reports 0.
            it.getStreamMaxVolume(AudioManager.STREAM_MUSIC).takeIf { m -> m > 0 }
                ?.let { m -> it.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / m }
        } ?: 0
        // When nothing is playing, the title, artist and app are null and the playing flag falls
        // back to whether music is active.
        val np = MediaControl.nowPlaying(ctx)
        val built = WatchMusic(
            np?.title, np?.artist, np?.app,
            np?.playing ?: MediaControl.isMusicActive(ctx),
            vol, MediaControl.hasAccess(ctx), artwork = np?.art?.let { artFor(it) },
        )
        // Ne signale un changement que si l'état a bougé : le poll passif
        // ne doit pas réveiller l'écran de la montre pour rien.
        val changed = built != music.value
        // The new state is stored even when unchanged, so the next comparison is always against
        // the latest reading.
        music.value = built
        // Any command other than "status" reports a change, so handle goes on to publish. A poll
        // reports one only when the state moved. In handle, a false result returns early and skips
        // both `bump` and the publish.
        return changed || arg != "status"
    }

    /** Applique une commande reçue de la montre. */
    suspend fun handle(container: AppContainer, cmd: WatchCmd, sentAt: Long? = null) {
        val repo = container.space.strength
        // Horodatage au bouton (cmd.at) ; ignoré s'il dépasse le présent
        // de plus d'une minute.
        val now = (cmd.at ?: System.currentTimeMillis()).takeIf { it <= System.currentTimeMillis() + 60_000 }
            ?: System.currentTimeMillis()
        // The button timestamp `cmd.at` is used unless it lies more than 60 s ahead of the phone
        // clock. `at` = now+30 s is kept, `at` = now+90 s is replaced by now, and past timestamps
        // are kept as they are.
        when (cmd.action) {
            "set_edit" -> {
                // Correction d'une série poussée par la montre
                val target = cmd.arg
                // A null set uid ignores the command.
                if (target != null) repo.update { s ->
                    // Durée : `reps` porte les secondes pour un exercice chronométré.
                    val owner = s.exercises.firstOrNull { o -> o.sets.any { it.uid == target } }
                    // An unknown set uid leaves the session unchanged. For a timed exercise,
                    // `cmd.reps` is written into `seconds`; any null field keeps its current
                    // value.
                    if (owner == null) s else SessionEngine.editSet(s, target) { st ->
                        if (owner.timed) st.copy(
                            seconds = cmd.reps ?: st.seconds,
                            weight = cmd.weight ?: st.weight, rir = cmd.rir ?: st.rir)
                        else st.copy(
                            reps = cmd.reps ?: st.reps,
                            weight = cmd.weight ?: st.weight, rir = cmd.rir ?: st.rir)
                    }
                }
            }
            "start_routine" -> {
                // Démarrage depuis la montre = musculation seulement.
                val id = cmd.arg
                // A session starts only when none is active, the id matches a routine and that
                // routine is STRENGTH; `sentAt` is passed on to startSession.
                val r = repo.routines().firstOrNull { it.id == id }
                if (repo.active.value == null && r != null && r.kind == RoutineKind.STRENGTH) {
                    startSession(container, r, sentAt)
                }
            }
            "sleep_stop" -> NightService.stop(container.app)
            "finish_session" -> {
                // RPE is clamped to 1–10, so 12 becomes 10. Without `num`, the session finishes
                // with no RPE and no feeling.
                val rpe = cmd.num?.coerceIn(1, 10)
                val feeling = rpe?.let { Feeling.forRpe(it).label }
                // When the update yields null, handle returns here, before the summary, `bump` and
                // the publish.
                val done = repo.update { s ->
                    SessionEngine.finish(
                        s.copy(
                            rpe = rpe,
                            feeling = feeling,
                        ), now
                    )
                } ?: return
                // Enregistrement final en arrière-plan, sans bloquer la montre.
                container.scope.launch { repo.afterFinish(container) }
                // The volume summary uses the reference body weight from the health state at
                // finish time.
                val sum = StrengthStats.summary(done, container.health.state.value.ref.weightKg)
                // Minutes run to `endedAt`, or `now` when unset, and are truncated: 59 min 59 s
                // gives 59.
                val base = WatchSummary(
                    sessionId = done.id,
                    name = done.name,
                    minutes = (done.elapsedMs(done.endedAt ?: now) / 60_000L).toInt(),
                    sets = sum.sets, volumeKg = sum.volumeKg.toInt(),
                    rpe = rpe, feeling = feeling,
                    bubble = null,
                )
                // Clearing the music state and setting the summary, whose bubble comes from
                // SessionBubble.local, switches the watch to the summary card. The summary change
                // also wakes the start loop.
                music.value = null
                summary.value = base.copy(bubble = SessionBubble.local(base))
            }
            "discard_summary" -> { summary.value = null }
            "end_warmup" -> { repo.update { SessionEngine.endWarmup(it, now) } }
            "set_action" -> {
                // An unknown action name is ignored, though the publish below still runs.
                val a = LiveCard.Action.entries.firstOrNull { it.name == cmd.arg }
                if (a != null) repo.update { s -> LiveCard.apply(s, a, now) }
            }
            "awake" -> WakeCoordinator.awakeNow(container.app)
            "alarm_rang" -> WakeCoordinator.onWatchRang(container.app, cmd.arg?.toLongOrNull() ?: sentAt ?: now)
            "alarm_live" -> WakeCoordinator.onWatchLive(container, cmd.arg?.toLongOrNull(), sentAt ?: now)
            "alarm_set" -> {
                // An unknown alarm type returns without saving, bumping or publishing.
                val type = AlarmType.entries.firstOrNull { it.name == cmd.arg } ?: return
                val cfg = container.space.alarms.get()
                // The minute comes from `num`, or else from the current config for that type, and
                // is clamped to a day's minutes 0–1439: 1500 becomes 1439.
                val minute = (cmd.num ?: if (type == AlarmType.SLEEP_NEED) cfg.deadlineMinute else cfg.minute).coerceIn(0, 1439)
                // Only SLEEP_NEED updates the deadline and the latest switch; other types update
                // the fixed minute alone.
                val updated = if (type == AlarmType.SLEEP_NEED) cfg.copy(type = type, deadlineMinute = minute, latestEnabled = cmd.latest ?: cfg.latestEnabled)
                              else cfg.copy(type = type, minute = minute)
                // The config is saved before rescheduling.
                container.space.alarms.save(updated)
                AlarmScheduler.reschedule(container.app)
            }
            "start_exercise" -> {
                val target = cmd.arg
                // Ignore un exercice inconnu ou déjà terminé.
                repo.update { s ->
                    if (!s.exercises.any { it.uid == target && it.sets.any { st -> st.state == SetState.TODO } }) return@update s
                    SessionEngine.endRest(SessionEngine.resumeSession(s, now), now).copy(focusExUid = target)
                }
            }
            "rest_adjust" -> { repo.update { SessionEngine.adjustRest(it, cmd.num ?: 0, now) } }
            "media" -> { if (!media(container, cmd.arg, cmd.num)) return }
            "sleep_start" -> NightService.start(container.app)
            "alarm_stopped" -> WakeCoordinator.onWatchStopped(container.app, sentAt ?: (cmd.arg?.toLongOrNull() ?: now))
            "alarm_armed" -> WakeCoordinator.onWatchArmed(container, cmd.arg?.toLongOrNull())
            "discard_session" -> {
                // Dropping the session also clears the summary and music state, so the watch shows
                // neither.
                repo.discardActive()
                summary.value = null
                music.value = null
            }
            "refresh" -> Unit // la publication suit juste après
        }
        // Pousse l'état réel maintenant (sans attendre le flux) : la réaction
        // est immédiate sur la montre.
        bump.value = bump.value + 1
        // Errors are swallowed. The `bump` increment above also wakes the start loop, so one
        // command can lead to two publications when that loop runs.
        runCatching { publish(container) }
    }
}
