package com.braretix.coachsante.ai

/** Usage d'un modèle, avec son libellé et son modèle par défaut. */
enum class ModelUsage(val label: String, val default: ClaudeModel) {
    /**
     * Only PAGE defaults to HAIKU. Every other usage defaults to SONNET.
     */
    POINTS("Points", ClaudeModel.SONNET),
    CHAT("Chat avec Halyn", ClaudeModel.SONNET),
    WEEKLY("Bilan hebdo", ClaudeModel.SONNET),
    PAGE("Bulles des pages", ClaudeModel.HAIKU),
}
