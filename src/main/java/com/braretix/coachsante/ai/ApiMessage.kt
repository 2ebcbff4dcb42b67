/*
 * Holds one API reply as raw JSON content blocks, stop reason and usage, and derives its text and
 * tool calls from those blocks.
 */
package com.braretix.coachsante.ai

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Message renvoyé par l'API : blocs de contenu, raison d'arrêt et consommation.
 */
data class ApiMessage(
    val model: String,
    val content: JsonArray,
    val stopReason: String?,
    val usage: Usage,
) {
    /**
     * Joins, with no separator, the "text" field of each "text"-typed block; a block missing that
     * field adds nothing.
     */
    val text: String
        get() = content.filter { it.jsonObject["type"]?.jsonPrimitive?.contentOrNull == "text" }
            .joinToString("") { it.jsonObject["text"]?.jsonPrimitive?.contentOrNull ?: "" }

    /**
     * Keeps only "tool_use" blocks, in their original order.
     */
    val toolUses: List<JsonObject>
        get() = content.map { it.jsonObject }.filter { it["type"]?.jsonPrimitive?.contentOrNull == "tool_use" }
}
