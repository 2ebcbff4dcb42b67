/*
 * Declaration order is the screen order: OnboardingFlow steps by ordinal, so moving a constant
 * moves its screen.
 */
package com.braretix.coachsante.onboarding

enum class OnboardingStep(val title: String) {
    WELCOME("Bienvenue"),
    CONSENT("Tes données"),
    ACCOUNT("Ton compte"),
    PERMISSIONS("Autorisations"),
    WATCH("Ta montre"),
    PROFILE("Ton profil"),
    HEALTH("Ta santé"),
    READY("C'est prêt"),
}
