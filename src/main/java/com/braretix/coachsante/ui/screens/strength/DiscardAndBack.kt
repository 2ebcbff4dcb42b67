package com.braretix.coachsante.ui.screens.strength

import com.braretix.coachsante.strength.StrengthRepository

/** Jette la séance active puis revient à l'écran précédent. */
internal suspend fun discardAndBack(repository: StrengthRepository, onBack: () -> Unit) {
    // Discarding runs first; if it throws, onBack is never called.
    repository.discardActive()
    onBack()
}
