package com.braretix.coachsante.ai

import kotlinx.serialization.Serializable

/**
 * Réglages de l'Intelligence artificielle de coaching :
 * activation, persona, niveau de mélange, Réflexion, mode et modèle.
 */
@Serializable
data class IntelligenceSettings(
    val enabled: Boolean = true,
    val persona: Persona = Persona.FRIEND,
    val secondary: Persona? = null,
    val dose: MixDose = MixDose.SOME,
    val reflexion: Boolean = false,
    val mode: ChatMode = ChatMode.ADAPTIVE,
    /**
     * Modèle Claude choisi pour le chat ; `null` = aucun modèle imposé.
     */
    val model: ClaudeModel? = null,
    /**
     * Suggestions de questions suivantes sous chaque réponse ?
     */
    val followUps: Boolean = true,
    /** Prénom de l'utilisateur, `null` tant qu'il est inconnu. */
    val firstName: String? = null,
) {
    /**
     * Rebuilt from persona, secondary and dose on every read; having no backing field, it is never
     * serialized, so only those three fields are stored.
     */
    val mix: PersonaMix get() = PersonaMix(persona, secondary, dose)
}
