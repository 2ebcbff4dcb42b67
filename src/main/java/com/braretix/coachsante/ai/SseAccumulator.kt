/*
 * Folds a stream of parsed server-sent event objects into one message. Each onEvent call updates
 * shared mutable state: model, usage, stop reason and per-index content buffers. It returns a text
 * fragment only for text deltas, so the caller can show tokens as they arrive. result then
 * rebuilds the content array in index order from those buffers. Error events are stored in error
 * instead of being thrown, so the caller must check it.
 */
package com.braretix.coachsante.ai

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** Accumule des events SSE Anthropic en un [ApiMessage] (contenu structuré) + émet les tokens texte. */
class SseAccumulator(private val json: Json) {
    /**
     * Set by an "error" event: type overloaded_error gives status 529, any other or missing type
     * gives 500.
     */
    var error: ApiException? = null
        private set
    private var stopReason: String? = null
    /**
     * Sorted by block index, so result emits blocks in ascending index order. A repeated
     * content_block_start for the same index replaces its buffers.
     */
    private val blocks = sortedMapOf<Int, MutableMap<String, Any>>()
    private var model: String = ""
    private var usage: Usage = Usage()

    /** Retourne un token texte si un delta de texte a été reçu (sinon null). */
    fun onEvent(e: JsonObject): String? {
        return when (e["type"]?.jsonPrimitive?.contentOrNull) {
            "message_start" -> {
                val msg = e["message"]?.jsonObject
                model = msg?.get("model")?.jsonPrimitive?.contentOrNull ?: ""
                // If decoding fails, runCatching swallows the failure and the previous usage value
                // stays.
                msg?.get("usage")?.let { u -> runCatching { usage = json.decodeFromJsonElement(Usage.serializer(), u) } }
                null
            }
            "error" -> {
                val err = e["error"]?.jsonObject
                val t = err?.get("type")?.jsonPrimitive?.contentOrNull
                error = ApiException(if (t == "overloaded_error") 529 else 500, t,
                    err?.get("message")?.jsonPrimitive?.contentOrNull)
                null
            }
            "content_block_start" -> {
                // The !! means a missing index or content_block throws instead of being skipped.
                val idx = e["index"]!!.jsonPrimitive.int
                val cb = e["content_block"]!!.jsonObject
                blocks[idx] = mutableMapOf(
                    "raw" to cb,                 // bloc brut
                    "text" to StringBuilder(),
                    "thinking" to StringBuilder(),
                    "signature" to StringBuilder(),
                    "json" to StringBuilder(),
                )
                null
            }
            "content_block_delta" -> {
                // A delta for an index with no earlier content_block_start is dropped and yields
                // null.
                val b = blocks[e["index"]!!.jsonPrimitive.int] ?: return null
                val d = e["delta"]!!.jsonObject
                // Only text_delta hands its fragment back. Thinking, signature and partial JSON
                // are buffered silently, and unknown delta types are ignored.
                when (d["type"]?.jsonPrimitive?.contentOrNull) {
                    "text_delta" -> { val t = d["text"]!!.jsonPrimitive.content; (b["text"] as StringBuilder).append(t); t }
                    "thinking_delta" -> { (b["thinking"] as StringBuilder).append(d["thinking"]!!.jsonPrimitive.content); null }
                    "signature_delta" -> { (b["signature"] as StringBuilder).append(d["signature"]!!.jsonPrimitive.content); null }
                    "input_json_delta" -> { (b["json"] as StringBuilder).append(d["partial_json"]!!.jsonPrimitive.content); null }
                    else -> null
                }
            }
            "message_delta" -> {
                // stopReason is only overwritten when the event carries one.
                e["delta"]?.jsonObject?.get("stop_reason")?.jsonPrimitive?.contentOrNull?.let { stopReason = it }
                // Only outputTokens changes through copy, so the other usage figures from
                // message_start are kept. A non-integer value is ignored.
                e["usage"]?.jsonObject?.get("output_tokens")?.jsonPrimitive?.let { u ->
                    u.intOrNull?.let { usage = usage.copy(outputTokens = it) }
                }
                null
            }
            else -> null
        }
    }

    /** Reconstruit le message final à partir de tous les blocs accumulés. */
    fun result(): ApiMessage {
        val contentArr = blocks.values.map { b ->
            val raw = b["raw"] as JsonObject
            // Text and thinking blocks are rebuilt from their buffers alone, so other fields of
            // their raw start block are dropped.
            when (raw["type"]?.jsonPrimitive?.contentOrNull) {
                // Client tool_use : l'entrée vient des input_json_delta, à parser.
                "tool_use" -> {
                    val inputStr = (b["json"] as StringBuilder).toString()
                    // Empty or unparseable input collapses to an empty object. For example, both
                    // "" and a truncated "{\"a\":" give {}.
                    val input = if (inputStr.isBlank()) JsonObject(emptyMap())
                        else runCatching { json.parseToJsonElement(inputStr) }.getOrElse { JsonObject(emptyMap()) }
                    // Map plus replaces any input field already present in the raw start block
                    // with the assembled one.
                    JsonObject(raw + ("input" to input))
                }
                "text" -> buildJsonObject { put("type", "text"); put("text", (b["text"] as StringBuilder).toString()) }
                "thinking" -> buildJsonObject {
                    put("type", "thinking")
                    put("thinking", (b["thinking"] as StringBuilder).toString())
                    put("signature", (b["signature"] as StringBuilder).toString())
                }
                // Tout autre bloc : gardé tel quel.
                else -> raw
            }
        }
        // May be called at any point: it reflects only what has been accumulated so far, and
        // stopReason stays null until a message_delta supplies it.
        return ApiMessage(model, JsonArray(contentArr), stopReason, usage)
    }
}
