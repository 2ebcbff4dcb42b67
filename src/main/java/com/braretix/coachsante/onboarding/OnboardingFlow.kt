package com.braretix.coachsante.onboarding

/** Séquence des écrans de l'onboarding. */
object OnboardingFlow {

    // L'ordre du flux est l'ordre de déclaration des constantes d'OnboardingStep
    private val steps = OnboardingStep.entries
    /**
     * Past the last step, next stays on READY instead of failing.
     */
    fun next(s: OnboardingStep): OnboardingStep = steps.getOrElse(s.ordinal + 1) { OnboardingStep.READY }
    /**
     * Null on WELCOME, which has no earlier screen.
     */
    fun back(s: OnboardingStep): OnboardingStep? = steps.getOrNull(s.ordinal - 1)

    /** les étapes du flux réel, numérotées — WELCOME et le « c'est prêt » final
     *  ne comptent pas */
    val numbered = listOf(
        OnboardingStep.CONSENT, OnboardingStep.ACCOUNT, OnboardingStep.PERMISSIONS,
        OnboardingStep.WATCH, OnboardingStep.PROFILE, OnboardingStep.HEALTH,
    )
    /**
     * Position starting at 1: CONSENT → 1, HEALTH → 6, null for WELCOME and READY.
     */
    fun number(s: OnboardingStep): Int? = numbered.indexOf(s).takeIf { it >= 0 }?.plus(1)

    /** repli sur le PREMIER écran (pas sur le dernier) si l'étape sauvegardée est
     *  absente ou ne se lit plus */
    fun resume(saved: String?): OnboardingStep =
        OnboardingStep.entries.firstOrNull { it.name == saved } ?: OnboardingStep.WELCOME
}
