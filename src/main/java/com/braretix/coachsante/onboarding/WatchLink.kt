package com.braretix.coachsante.onboarding

/** Où vit la montre ou le suivi d'activité. */
enum class WatchLink(val label: String) {
    /**
     * Labels are shown to the user as they stand.
     */
    IPHONE("App iPhone Halyn et ton compte"),
    SAMSUNG("Samsung Health et Health Connect"),
    HEALTH_CONNECT("Health Connect"),
    PHONE_ONLY("Le téléphone seul"),
}
