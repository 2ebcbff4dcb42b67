package com.braretix.coachsante.importer.engine

import android.health.connect.HealthConnectException

/**
 * Indique si une erreur Health Connect justifie une nouvelle tentative : seuls certains codes
 * d'erreur sont considérés comme transitoires.
 */
internal object PlatformErrors {

    /**
     * Any other exception type or error code is never retried.
     */
    fun isRetriable(t: Throwable): Boolean = t is HealthConnectException &&
        t.errorCode in setOf(
            HealthConnectException.ERROR_RATE_LIMIT_EXCEEDED, HealthConnectException.ERROR_IO, HealthConnectException.ERROR_REMOTE)
}
