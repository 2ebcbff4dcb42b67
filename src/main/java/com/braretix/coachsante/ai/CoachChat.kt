package com.braretix.coachsante.ai

/**
 * Vrai si la réponse est à refaire : vide, ou portant le marqueur d'échec « ⚠️ ».
 */
fun needsRetry(text: String): Boolean =
    text.isBlank() || text.trim() == "⚠️ Réponse interrompue (connexion coupée)." ||
        text.trimStart().startsWith("⚠️")
