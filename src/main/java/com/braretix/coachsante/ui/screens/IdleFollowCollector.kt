package com.braretix.coachsante.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Une fois le défilement arrêté sans rien de plus à faire défiler, le suivi reprend.
 */
class IdleFollowCollector(private val follow: MutableState<Boolean>) : FlowCollector<Pair<Boolean, Boolean>> {
    override suspend fun emit(value: Pair<Boolean, Boolean>) {
        val (moving, more) = value
        // Both must be false to resume; this never sets following back to false.
        if (!moving && !more) follow.value = true
    }
}
