/*
 * Maps a list index to the key computed for that item.
 */
package com.braretix.coachsante.ui.screens.strength

private class ExercisePickerKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        key(items[index])
}
