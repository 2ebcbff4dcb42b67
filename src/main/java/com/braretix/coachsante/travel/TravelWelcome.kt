package com.braretix.coachsante.travel

import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.ai.IntelligenceThreads
import com.braretix.coachsante.alarm.AlarmType
import com.braretix.coachsante.data.TimeLabels
import com.braretix.coachsante.scoring.LogicalDay
import com.braretix.coachsante.ui.screens.plannedBedtime
import java.time.Instant
import java.time.ZoneId

/**
 * Post d'accueil du fil « Voyage ». Formulé depuis les réglages de l'app :
 * réveil, coucher, point du jour. La note est semée sous la clé `travel:<début>`.
 */
object TravelWelcome {

    /**
     * Pose l'accueil si un voyage actif bascule les horaires sur l'heure locale ;
     * sinon ne fait rien. Le texte vient de [TravelRhythm.welcome].
     */
    suspend fun post(c: AppContainer): String? {
        val ts = c.health.travel.get()
        val trip = ts.activeTrip ?: return null
        if (!trip.useLocal) return null // pas d'heure locale : rien à basculer
        val home = ts.home
        val state = c.health.state.value
        val items = mutableListOf<TravelRhythm.Item>()
        // Réveil : selon le type d'alarme réglé.
        val alarm = c.space.alarms.get()
        when (alarm.type) {
            AlarmType.NORMAL, AlarmType.SMART -> items.add(TravelRhythm.Item("Réveil", alarm.minute))
            AlarmType.SLEEP_NEED ->
                if (alarm.latestEnabled) items.add(TravelRhythm.Item("Réveil au plus tard", alarm.deadlineMinute))
            AlarmType.NONE -> Unit
        }
        // Bedtime is read as a minute of day in the home zone, not the trip zone.
        val today = plannedBedtime(state, LogicalDay.today())?.let { minuteAt(it, home) }
        // Le coucher n'est nommé que si une heure de coucher est prévue.
        today?.let {
            items.add(TravelRhythm.Item("Coucher conseillé", it))
            // The reminder sits 30 minutes before the advised bedtime.
            items.add(TravelRhythm.Item("Rappel « au lit dans 30 minutes »", TravelRhythm.shifted(it, -30)))
        }
        // Point de la journée : le premier créneau, s'il y en a.
        runCatching { c.space.points.config.get() }.getOrNull()?.slots?.firstOrNull()?.let {
            items.add(TravelRhythm.Item("Point de la journée", it.minute))
        }
        // A city name is given only for region ids containing '/', such as "Europe/Paris". Offset
        // ids like "UTC+02:00" and invalid ids give a null city.
        val city = runCatching { ZoneId.of(trip.zoneId) }.getOrNull()?.takeIf { '/' in it.id }
            ?.let { TimeLabels.city(it) }
        val note = TravelRhythm.welcome(city, trip, ts, items)
        return IntelligenceThreads.seedNote(c.db, "voyage", "Voyage", "travel:${trip.start}", note)
    }

    private fun minuteAt(ms: Long, zone: ZoneId): Int {
        // Example: 22:45 local gives 22 * 60 + 45 = 1365.
        val t = Instant.ofEpochMilli(ms).atZone(zone).toLocalTime()
        return t.hour * 60 + t.minute
    }
}
