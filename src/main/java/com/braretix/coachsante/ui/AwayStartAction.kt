package com.braretix.coachsante.ui

import android.content.Context
import androidx.navigation.NavHostController
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.alarm.AlarmScheduler
import com.braretix.coachsante.data.TimePolicy
import com.braretix.coachsante.scoring.StatusKind
import com.braretix.coachsante.travel.TravelWelcome
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Déclenchement du mode absence : enregistre la réponse, affiche l'accueil local si
 * demandé (sans bloquer en cas d'échec), puis met le statut en pause jusqu'au lendemain
 * de la date de fin.
 */
internal suspend fun awayStartAction(
    container: AppContainer, useLocal: Boolean, until: LocalDate?,
    nav: NavHostController, context: Context
) {
    container.health.travel.answerAway(useLocal = useLocal, vacationUntil = until)
    if (useLocal) {
        // A failed welcome is swallowed so that the pause below is still set.
        runCatching {
            TravelWelcome.post(container)?.let { s ->
                withContext(Dispatchers.Main) { nav.showWelcome(s) }
            }
        }
    }
    // With no end date, neither the time policy nor the pause is applied.
    if (until == null) {
        after(container, context)
        return
    }
    TimePolicy.apply(container.health.travel.get())
    // The pause ends at 00:00 on the day after `until`, in the device zone, so the whole last day
    // stays paused. For example, `until` = day D gives an end at D+1 00:00 local time.
    val endMs = until.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
    container.health.status.set(StatusKind.PAUSED, endMs, note = "Vacances")
    after(container, context)
}

/** Après une réponse de voyage : relit les données sur la nouvelle horloge et recale les réveils. */
internal suspend fun after(container: AppContainer, context: Context) {
    container.health.refresh(true)
    AlarmScheduler.reschedule(context)
}
