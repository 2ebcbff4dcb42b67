package com.braretix.coachsante.alarm

import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.data.db.KvEntity
import com.braretix.coachsante.widget.SleepWidget

/**
 * Enregistre la nuit complète, note l'heure de réveil `wakeAt` (et l'applique à la nuit si elle
 * précède l'alarme enregistrée), puis reprogramme l'alarme et met à jour le widget.
 */
internal suspend fun NightService.finishNight(
    wakeAt: Long?, app: AppContainer, dateNight: String,
    onset: Long?, list: List<Epoch>
) {
    // Each step is guarded on its own, so a failing save or update never stops the rescheduling or
    // the widget refresh.
    runCatching { saveList(app, dateNight, onset, list) }
    if (wakeAt != null) runCatching {
        val n = app.db.nights().get(dateNight)
        // alarmAtMs is only ever lowered, or filled in when null.
        if (n != null && (n.alarmAtMs == null || wakeAt < n.alarmAtMs!!))
            app.db.nights().upsert(n.copy(alarmAtMs = wakeAt))
        app.db.kv().put(KvEntity("night.wake.$dateNight", wakeAt.toString()))
    }
    runCatching { AlarmScheduler.reschedule(applicationContext) }
    runCatching { SleepWidget.update(applicationContext) }
}
