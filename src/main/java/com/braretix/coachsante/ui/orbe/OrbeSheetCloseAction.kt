/*
 * Wraps the sheet-closing call as a reusable () -> Unit, capturing its scope, state flags and
 * dismiss callback once, when the object is built.
 */
package com.braretix.coachsante.ui.orbe

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class OrbeSheetCloseAction(
    private val scope: CoroutineScope,
    private val closing: MutableState<Boolean>,
    private val onDismiss: () -> Unit,
    private val visible: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Each invocation passes the same captured objects, so repeated calls all read and write the
     * same closing and visible states.
     */
    override fun invoke() { closeOrbeSheet(scope, closing, onDismiss, visible) }
}
