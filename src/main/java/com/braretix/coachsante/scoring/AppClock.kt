package com.braretix.coachsante.scoring

import java.time.ZoneId

/**
 * Horloge applicative partagée : elle suit par défaut le fuseau du système et peut être remplacée,
 * par exemple en test, pour rendre les calculs de date déterministes.
 */
object AppClock {
    /**
     * Volatile, so a replaced clock is seen by every thread.
     */
    @Volatile var clock: DayClock = DayClock(ZoneId.systemDefault())
}
