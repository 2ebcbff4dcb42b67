package com.braretix.coachsante.alarm

import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.strength.WatchPresence
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

object WakeCoordinator {

    /**
     * Rafraîchit la montre (POLL) et lit en parallèle son dernier signe de vie.
     * À défaut, retombe sur la présence AppleWatch de session si elle est connue.
     */
    internal suspend fun refreshWatch(c: AppContainer): Long? = coroutineScope {
        val poll = async { c.pollWatch() }
        val seen = async { c.seenWatch() }
        // Both calls run concurrently; presence is returned only after the poll finishes, and a
        // session value of zero or less counts as none.
        poll.await()
        seen.await() ?: WatchPresence.appleWatchSeen.takeIf { it > 0L }
    }
}
