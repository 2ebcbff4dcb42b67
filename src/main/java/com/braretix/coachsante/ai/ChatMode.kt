/*
 * Lists the user-selectable reasoning levels, each pairing a label and hint for display with an
 * effort string and a thinking flag; serializable through kotlinx.serialization.
 */
package com.braretix.coachsante.ai

import kotlinx.serialization.Serializable

/** Niveau de réflexion visible par l'utilisateur. */
@Serializable
enum class ChatMode(
    val label: String,
    val hint: String,
    val effort: String,
    val thinking: Boolean
) {
    ADAPTIVE("Équilibré", "Réfléchit quand la question le demande. Suffit presque toujours", "medium", true),
    /**
     * FAST is the only mode with thinking off; ADAPTIVE and REFLEXION differ only in effort.
     */
    FAST("Rapide", "Répond tout de suite, sans raisonnement", "low", false),
    REFLEXION("Réflexion", "Pour les questions lourdes seulement : très peu d'utilisations", "high", true)
}
