package com.braretix.coachsante.data.prefs

/** Les types de notification coupés. Tout est allumé par défaut. */
data class NotifPrefs(val off: Set<NotifKind> = emptySet()) {
    /**
     * An empty set means every kind is on; only listed kinds are muted.
     */
    fun isOn(kind: NotifKind) = kind !in off
}
