/*
 * Turns the section list into enum-name and visibility-flag pairs, in the same order, and saves
 * them to the home layout store.
 */
package com.braretix.coachsante.ui

import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.ui.screens.HomeSection

/** Persists the home layout (order + toggles). */
suspend fun saveHomeLayout(container: AppContainer, sections: List<Pair<HomeSection, Boolean>>) {
    // Sections are saved by enum constant name, so renaming a HomeSection constant changes the
    // stored string.
    container.space.homeLayout.save(sections.map { it.first.name to it.second })
}
