package com.braretix.coachsante.ui.screens

import android.content.Context
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.alarm.AlarmConfig
import com.braretix.coachsante.alarm.AlarmScheduler
import kotlin.math.abs

/**
 * Sauvegarde l'alarme de la nuit à venir : écrit [AlarmConfig.baseWake] +
 * [AlarmConfig.needAfterOnsetMin] puis reprogramme l'alarme. N'écrit rien si l'heure est à
 * moins de 5 minutes de [AlarmConfig.latestMinute] et que la durée demandée est inchangée.
 */
suspend fun saveTonightAlarm(
    td: TonightData,
    alarm: AlarmConfig,
    after: Int,
    container: AppContainer,
    context: Context,
) {
    // Écart circulaire en minutes sur une journée (0..720).
    val dd = abs((td.baseWake - alarm.latestMinute + 720 + 2880) % 1440 - 720)
    // Circular gap example: wake 1438 with latest 2 gives |716 - 720| = 4, so a time just across
    // midnight with the same duration skips the write.
    if (dd < 5 && alarm.needAfterOnsetMin == after) return
    container.space.alarms.save(
        alarm.copy(
            latestMinute = td.baseWake,
            needAfterOnsetMin = after,
        ),
    )
    // Runs only after the save has returned.
    AlarmScheduler.reschedule(context)
}
