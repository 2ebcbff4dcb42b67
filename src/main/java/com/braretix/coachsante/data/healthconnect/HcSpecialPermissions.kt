package com.braretix.coachsante.data.healthconnect

/**
 * Permissions « spéciales » Health Connect :
 *  - [HISTORY] : lecture de l'historique.
 *  - [BACKGROUND] : lecture en arrière-plan.
 */
internal object HcSpecialPermissions {
    /**
     * These are raw permission strings, not derived from a record class like
     * HcType.readPermission.
     */
    const val HISTORY = "android.permission.health.READ_HEALTH_DATA_HISTORY"
    const val BACKGROUND = "android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND"
}
