package com.braretix.coachsante.ui.screens.strength

import androidx.compose.runtime.MutableState
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.ai.GuideTranslator
import com.braretix.coachsante.strength.LibraryExercise

/**
 * Translates an English-only exercise guide to French on demand for the detail
 * panel. No-op when steps_fr is already set, there's nothing to translate, or a
 * French guide is already loaded.
 */
private suspend fun translateExerciseGuide(
    exercise: LibraryExercise,
    container: AppContainer,
    frGuide: MutableState<List<String>?>,
    translating: MutableState<Boolean>,
) {
    if (exercise.steps_fr.isNotEmpty() || exercise.instructions_en.isEmpty() || frGuide.value != null) return
    val t = GuideTranslator(container)
    // A cached translation is shown directly and never sets the translating flag.
    t.cached(exercise.id)?.let { frGuide.value = it; return }
    // Set before the suspending translate call so the panel shows progress meanwhile.
    translating.value = true
    // instructions_en and tips_en are translated together.
    val out = t.translate(exercise.id, exercise.instructions_en + exercise.tips_en)
    translating.value = false
    frGuide.value = out
}
