/*
 * Holds one API response's token counts, decoded from snake_case wire fields; any missing field
 * defaults to 0.
 */
package com.braretix.coachsante.ai

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Usage renvoyé par l'API Anthropic (champs snake_case du wire). */
@Serializable
data class Usage(
    @SerialName("input_tokens") val inputTokens: Int = 0,
    @SerialName("output_tokens") val outputTokens: Int = 0,
    @SerialName("cache_creation_input_tokens") val cacheWriteTokens: Int = 0,
    @SerialName("cache_read_input_tokens") val cacheReadTokens: Int = 0,
) {
    /**
     * Adds field by field, so several responses fold into one total.
     */
    operator fun plus(o: Usage) = Usage(
        inputTokens + o.inputTokens,
        outputTokens + o.outputTokens,
        cacheWriteTokens + o.cacheWriteTokens,
        cacheReadTokens + o.cacheReadTokens,
    )
}
