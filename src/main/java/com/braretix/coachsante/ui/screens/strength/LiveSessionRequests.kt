/*
 * Process-wide flag for asking the live session to finish; starts false.
 */
package com.braretix.coachsante.ui.screens.strength

import kotlinx.coroutines.flow.MutableStateFlow

object LiveSessionRequests {
    val finish = MutableStateFlow(false)
}
