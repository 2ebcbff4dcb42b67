package com.braretix.coachsante.ai

/**
 * Résultat du test d'une clé API.
 */
sealed interface KeyTestResult {
    /**
     * Success case. Carries the model that answered, latency in milliseconds and input and output
     * token counts.
     */
    data class Ok(val model: String, val latencyMs: Long, val inputTokens: Int, val outputTokens: Int) : KeyTestResult
    data object NoKey : KeyTestResult
    /** La clé est refusée. */
    data object InvalidKey : KeyTestResult
    /** Limite de débit atteinte ; délai d'attente éventuel en secondes. */
    data class RateLimited(val retryAfterSeconds: Long?) : KeyTestResult
    /** L'API est surchargée. */
    data object Overloaded : KeyTestResult
    /**
     * Covers any other HTTP failure. errorType and message are null when unknown.
     */
    data class HttpError(val code: Int, val errorType: String?, val message: String?) : KeyTestResult
    /** L'appel n'a pas abouti côté réseau. */
    data class NetworkError(val message: String) : KeyTestResult
}
