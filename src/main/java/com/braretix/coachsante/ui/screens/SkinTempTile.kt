package com.braretix.coachsante.ui.screens

import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.ui.F
import java.time.LocalDate

/**
 * Affichage de la température du poignet : la mesure en °C si elle existe, sinon l'écart
 * signé, sinon rien. [NO_DATA] quand la montre ne transmet pas cette donnée.
 */
data class SkinTempTile(val value: String?, val empty: String?) {
    companion object {
        const val LABEL = "Temp. poignet"
        const val NO_DATA =
            "Aucune mesure : ta montre ne transmet pas encore la température du poignet."

        /** [date] = jour dont on lit les mesures. */
        fun of(state: HealthState, date: LocalDate): SkinTempTile {
            // With no skin-temperature source at all, NO_DATA is shown whatever the date.
            if (!state.hasSkinTemp) return SkinTempTile(null, NO_DATA)
            val d = state.day(date)
            // The °C reading wins and the signed delta is the fallback. With neither, or no day,
            // both fields are null and nothing is shown.
            val value = d?.skinTempC?.let(F::n1)
                ?: d?.skinTempDelta?.let(F::signed1)
            return SkinTempTile(value = value, empty = null)
        }
    }
}
