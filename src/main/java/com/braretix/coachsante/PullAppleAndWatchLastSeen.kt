package com.braretix.coachsante

/** Tire les données Apple Santé puis renvoie le dernier signalement de la montre
 *  (watchLastSeen). */
suspend fun pullAppleAndWatchLastSeen(c: AppContainer): Long? {
    // Runs before watchLastSeen; if the pull throws, watchLastSeen is never read.
    c.cloud.pullApple()
    return c.cloud.watchLastSeen()
}
