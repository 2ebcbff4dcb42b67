package com.braretix.coachsante.points

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Maps a stored status name to its AiStatus, OK when the name is unknown. */
class ObserveStatusFlow(private val source: Flow<String?>) {
    /**
     * Null or unknown names become OK; matching is case-sensitive on the enum name.
     */
    fun asFlow(): Flow<AiStatus> =
        source.map { s -> AiStatus.entries.firstOrNull { it.name == s } ?: AiStatus.OK }
}
