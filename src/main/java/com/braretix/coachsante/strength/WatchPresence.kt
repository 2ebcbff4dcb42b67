package com.braretix.coachsante.strength

import android.content.Context
import com.google.android.gms.wearable.Wearable
import kotlinx.coroutines.tasks.await

/** Heuristique locale : « la montre est-elle liée ? ». */
object WatchPresence {
    /** Dernier contact de l'Apple Watch ; considérée présente pendant 3 min. */
    @Volatile var appleWatchSeen: Long = 0L
    /** Horodatage de la dernière commande venue de la montre. */
    @Volatile var lastWatchCommand: Long = 0L

    fun markCommand() { lastWatchCommand = System.currentTimeMillis() }

    suspend fun linked(context: Context, session: WorkoutSession?): Boolean {
        val now = System.currentTimeMillis()
        // With no session, the window covers the last 3 hours.
        val since = session?.startedAt ?: (now - 3 * 3_600_000L)
        // A command up to one minute before the window start still counts.
        if (lastWatchCommand >= since - 60_000L) return true
        if (now - appleWatchSeen < 180_000L) return true
        // If the node query fails, the watch counts as not linked.
        return runCatching {
            Wearable.getNodeClient(context).connectedNodes.await().isNotEmpty()
        }.getOrDefault(false)
    }
}
