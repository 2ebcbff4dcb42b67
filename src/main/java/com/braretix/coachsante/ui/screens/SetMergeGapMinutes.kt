/*
 * Passes merge-gap minutes unchanged to the container's health setter.
 */
package com.braretix.coachsante.ui.screens

import com.braretix.coachsante.AppContainer

suspend fun setMergeGapMinutes(container: AppContainer, m: Int) {
    container.health.setMergeGapMin(m)
}
