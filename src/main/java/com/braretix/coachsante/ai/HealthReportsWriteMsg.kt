package com.braretix.coachsante.ai

import com.braretix.coachsante.AppContainer

import kotlinx.serialization.json.JsonObject

/**
 * Appel de **création** d'un rapport : transmet [body] et les en‑têtes bêta
 * [betas] à [ClaudeClient.create] avec la clé [apiKey].
 */
internal suspend fun healthReportsWriteMsg(
    container: AppContainer,
    apiKey: String,
    body: JsonObject,
    betas: List<String>,
): ApiMessage {
    // No error handling here: any exception from ClaudeClient.create reaches the caller unchanged.
    return container.claude.create(apiKey, body, betas)
}
