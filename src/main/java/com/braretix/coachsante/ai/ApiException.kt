package com.braretix.coachsante.ai

import java.io.IOException

/**
 * Exception levée pour les codes HTTP d'erreur de l'API.
 */
class ApiException(
    val code: Int,
    val errorType: String?,
    message: String?,
    val retryAfter: Long? = null,
) : IOException(message ?: "HTTP $code") {
    val invalidKey: Boolean get() = code == 401 || code == 403
    /**
     * Retryable means 429, 529 or any code of 500 or more; no other 4xx.
     */
    val retryable: Boolean get() = code == 429 || code == 529 || code >= 500
}
