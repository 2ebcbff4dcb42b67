package com.braretix.coachsante.ui.theme

import java.time.Instant

/** Le soleil d'un jour : ses heures de lever et de coucher, ou l'un des deux cas polaires. */
sealed interface SunDay {
    /**
     * Both instants are in UTC. Nothing here orders them or keeps them within one calendar day.
     */
    data class Times(val sunrise: Instant, val sunset: Instant) : SunDay

    /** Le soleil ne se couche pas de la journée. */
    data object AlwaysUp : SunDay

    /** Le soleil ne se lève pas de la journée. */
    data object AlwaysDown : SunDay
}
