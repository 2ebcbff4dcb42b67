/*
 * Delegates refreshing one attention point, by id, to the space's points repository.
 */
package com.braretix.coachsante.ui

import com.braretix.coachsante.AppContainer

/** Rafraîchit un point d'attention. */
suspend fun refreshPoint(container: AppContainer, id: Long) {
    container.space.points.refresh(id)
}
