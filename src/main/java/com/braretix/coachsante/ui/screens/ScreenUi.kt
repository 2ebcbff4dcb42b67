package com.braretix.coachsante.ui.screens

import com.braretix.coachsante.screen.AppUse
import com.braretix.coachsante.screen.ScreenDay
import com.braretix.coachsante.screen.ScreenLogic
import com.braretix.coachsante.screen.ScreenNight
import java.time.LocalDate

/** État UI du temps d'écran : jour courant, 30 derniers jours, nuits et textes de synthèse. */
data class ScreenUi(
    val today: LocalDate,
    val access: Boolean,
    val demo: Boolean,
    val todayDay: ScreenDay?,
    val last30: List<Pair<LocalDate, ScreenDay?>>,
    val p7: ScreenLogic.Period,
    val p30: ScreenLogic.Period,
    val lastNight: ScreenNight?,
    val nights: List<Pair<LocalDate, ScreenNight?>>,
    val facts: String,
    val fallback: String,
    val fallbackDetail: String?,
) {
    /**
     * Returns all of last30 when n exceeds its size; a negative n throws.
     */
    fun lastDays(n: Int): List<Pair<LocalDate, ScreenDay?>> = last30.takeLast(n)
    /**
     * False for an empty list or when every day is null.
     */
    val hasData: Boolean get() = last30.any { it.second != null }

    /** Top apps bornées à la période (0 = aujourd'hui, sinon les n derniers jours). */
    fun topApps(period: Int): List<AppUse> =
        if (period == 0) todayDay?.topApps.orEmpty().take(6)
        else ScreenLogic.topApps(lastDays(period).mapNotNull { it.second })
}
