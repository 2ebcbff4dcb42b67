package com.braretix.coachsante.points

/**
 * Résultat détaillé de la tentative IA (pour détecter la clé invalide, le quota,
 * l'absence de clé, etc.).
 */
enum class AiStatus {
    /**
     * The AI attempt succeeded; every other value gives the reason it did not.
     */
    OK,

    /** Pas de clé API configurée. */
    NO_KEY,

    /** Clé refusée. */
    INVALID_KEY,

    /** Budget/quota dépassé. */
    BUDGET,

    /** Autre erreur. */
    ERROR,
}
