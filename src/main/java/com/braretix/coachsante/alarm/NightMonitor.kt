package com.braretix.coachsante.alarm

import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.data.db.NightLogEntity
import com.braretix.coachsante.media.MediaControl
import com.braretix.coachsante.scoring.LogicalDay
import com.braretix.coachsante.travel.TravelRhythm
import com.braretix.coachsante.widget.SleepWidget
import java.time.LocalDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.serialization.builtins.ListSerializer

internal suspend fun kotlinx.coroutines.CoroutineScope.monitorNight(
    c: AppContainer, restarted: Boolean, svc: NightService,
) {
    val nowLdt = LocalDateTime.now()
    // Mode Travel : la configuration du réveil est ajustée selon l'état de voyage.
    val cfg = TravelRhythm.adjust(
        c.space.alarms.get(), c.health.travel.get(),
        if (nowLdt.hour >= 12) nowLdt.toLocalDate().plusDays(1) else nowLdt.toLocalDate(),
    )
    val wantPhoneHr = AlarmScheduler.effectiveSignal(cfg, c.latencyStore) ==
        SignalMode.PHONE_WATCH

    // Reprise (service redémarré par le système) : restaurer la nuit en cours
    // (heure de coucher + époques déjà mesurées) depuis la base, pour ne pas
    // perdre les heures précédentes. Non appliqué à une nouvelle nuit.
    val restore = if (restarted) {
        c.db.nights().get(AlarmTimes.nightDate(svc.bedtime, svc.zone).toString())
            ?.takeIf { svc.bedtime - it.bedtimeMs in 0..50_400_000L }
    } else null
    if (restore != null) {
        svc.bedtime = restore.bedtimeMs
        // A bad epochs payload is ignored and the night goes on with the epochs already in memory.
        runCatching { svc.epochs.addAll(svc.json.decodeFromString(
            ListSerializer(Epoch.serializer()), restore.epochsJson)) }
    }
    // Recomputed after the restore, because the bedtime may have moved to the stored one.
    val night = AlarmTimes.nightDate(svc.bedtime, svc.zone).toString()
    // Nouvelle nuit : on crée sa ligne dans le journal des nuits.
    if (restore == null) {
        c.db.nights().upsert(NightLogEntity(night, svc.bedtime, mode = cfg.type.name))
    }

    var apple = runCatching { c.cloud.appleActive() }.getOrDefault(false)
    svc.apple = apple
    NightService._state.value = NightState(true, svc.bedtime, Actigraphy.onset(svc.epochs),
        epochs = svc.epochs.size,
        usesWatch = wantPhoneHr, apple = apple)
    runCatching { SleepWidget.update(svc) }  // widget : nuit en cours
    AlarmScheduler.reschedule(svc)

    // Boucle d'époque + décision de réveil + filet anti-oubli.
    var ticks = 0
    var notedMusic = false
    while (isActive) {
        // Each pass is one 30-second epoch, so four ticks make two minutes.
        delay(30_000L)
        val now = System.currentTimeMillis()
        var motion = svc.meter.takeEpoch()
        // Pendant que le réveil sonne, l'époque est enregistrée comme immobile.
        if (AlarmRingService.ringing.value) motion = 0f
        svc.epochs.add(Epoch(now, motion, svc.lastHr))
        if (motion >= 5f) NightService.log(NightService.moveLog, now)
        if (wantPhoneHr && ticks % 4 == 0) svc.lastHr = svc.readRecentHr() // ~2 min
        // Musique active pendant la nuit : on coche « lib_music » dans le journal
        // daté de la veille (une seule fois par session).
        if (!notedMusic && MediaControl.isMusicActive(svc)) {
            notedMusic = true
            // Bedtime plus 12 hours lands on the morning after. Stepping back one day gives the
            // evening the night began.
            val morning = LogicalDay.today(
                svc.bedtime + 12 * 3600_000L,
            ).minusDays(1)
            runCatching {
                c.db.journal().defs()
                    .find { it.id == "lib_music" }
                    ?.takeIf { !it.hidden }
                    ?.let { c.space.journal.set(morning, it.id, 1) }
            }
        }
        ticks++
        svc.decide(c.space.alarms.get(), night)

        // Another path may have ended the night while decide ran.
        if (!NightService._state.value.running) break
        // Filet : nuit anormalement longue → fin à 14 h.
        if (System.currentTimeMillis() - svc.bedtime > 14 * 3_600_000L) {
            svc.finishNight(null)
            break
        }
    }
}
