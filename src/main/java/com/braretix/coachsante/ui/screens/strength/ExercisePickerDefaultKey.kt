package com.braretix.coachsante.ui.screens.strength

/** Yields null for every item. */
private object ExercisePickerDefaultKey : (Any?) -> Any? {
    /**
     * Every item gets the same null key, whatever its value.
     */
    override fun invoke(it: Any?): Any? =
        null
}
