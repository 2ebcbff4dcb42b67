/*
 * Closes the row menu by setting the shared menu-id state to null.
 */
package com.braretix.coachsante.ui.screens

import androidx.compose.runtime.MutableState

class CloseRowMenu(
    private val rowMenu: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        rowMenu.value = null
    }
}
