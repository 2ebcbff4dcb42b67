/*
 * Wraps the customize sheet's close handling as a no-argument function object, so it can be passed
 * where a plain callback is expected.
 */
package com.braretix.coachsante.ui.screens

import com.braretix.coachsante.data.db.JournalDefEntity

private class OrbeCustomizeSheetCloseAction(
    private val onSave: (List<JournalDefEntity>) -> Unit,
    private val onDismiss: () -> Unit,
    private val items: androidx.compose.runtime.MutableState<List<JournalDefEntity>>,
) : () -> Unit {
    override fun invoke() {
        // Forwards both callbacks and the items state to orbeCustomizeSheetClose.
        orbeCustomizeSheetClose(onSave, onDismiss, items)
    }
}
