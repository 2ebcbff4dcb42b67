package com.braretix.coachsante.ui.screens

import com.braretix.coachsante.AppContainer
import java.time.LocalDate

// Les deux appels lancés depuis l'orbe : confirmer l'écart de données
// relevé dans l'état de santé du jour, ou remettre la vérification à zéro.
internal suspend fun confirmWatchCheck(c: AppContainer, today: LocalDate) {
    val kv = c.db.kv()
    // The gap is taken from the health state as it stands at this call.
    val gap = MissingData.of(c.health.state.value, today)
    WatchCheck.confirm(kv, gap)
}

internal suspend fun resetWatchCheck(c: AppContainer) {
    WatchCheck.reset(c.db.kv())
}
