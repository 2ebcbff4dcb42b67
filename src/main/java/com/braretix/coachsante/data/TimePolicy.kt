package com.braretix.coachsante.data

import java.time.ZoneId
import java.util.TimeZone

/**
 * Décide du fuseau par défaut du processus selon le voyage en cours.
 *
 * Voyage actif à l'heure maison (useLocal=false) : on force le fuseau « maison ».
 * Sinon aucun forçage : la plateforme suit son propre fuseau.
 */
object TimePolicy {

    /**
     * Volatile so forcedHome can read it without taking the lock.
     */
    @Volatile private var forced: String? = null
    private val lock = Any()

    /**
     * Fuseau réel de la plateforme : le forçage est levé le temps de la lecture puis
     * rétabli, sous verrou.
     */
    fun systemZone(): ZoneId = synchronized(lock) {
        // A null default makes getDefault re-derive the platform zone instead of returning the
        // forced one.
        TimeZone.setDefault(null)
        val z = TimeZone.getDefault().toZoneId()
        // Restored only while forcing is active, so an unforced process keeps the platform
        // default.
        forced?.let { TimeZone.setDefault(TimeZone.getTimeZone(it)) }
        z
    }

    /** Applique la politique pour le voyage actif de [state]. */
    fun apply(state: TravelState) = synchronized(lock) {
        val active = state.activeTrip
        forced = if (active != null && !active.useLocal) state.home.id else null
        TimeZone.setDefault(forced?.let { TimeZone.getTimeZone(it) })
    }

    /** Ancrage « maison » demandé par le voyage courant ? */
    val forcedHome: Boolean get() = forced != null
}
