/*
 * Maps an index to contentType of items[index], and an out-of-range index throws.
 */
package com.braretix.coachsante.ui.screens.strength

private class ExercisePickerContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
