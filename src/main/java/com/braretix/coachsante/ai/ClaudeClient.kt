/*
 * Wraps HTTP calls to the Anthropic Messages endpoint in three forms: a blocking call with bounded
 * retries, a streamed call exposed as a Flow, and a cheap key check that turns failures into
 * result values. Every call goes through request() to build the same POST with headers, and
 * through parseError() to turn a failing status into an ApiException. The shared json instance
 * parses both whole responses and stream events. The companion builds request bodies and returns
 * the beta list that must travel with each body into create() or stream().
 */
package com.braretix.coachsante.ai

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Mince HTTP vers l'API Messages d'Anthropic : test de clé, non-streaming avec reprise bornée, streaming SSE. */
class ClaudeClient(
    private val http: OkHttpClient,
    private val baseUrl: HttpUrl = "https://api.anthropic.com/".toHttpUrl(),
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    // Unknown response fields are ignored, and absent nullable fields decode as null, so newer
    // response shapes still parse.
    val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        encodeDefaults = true
    }

    private fun request(apiKey: String, body: JsonObject, betas: List<String>): Request {
        val b = Request.Builder()
            .url(baseUrl.newBuilder().addPathSegments("v1/messages").build())
            .header("x-api-key", apiKey)
            .header("anthropic-version", API_VERSION)
            .header("content-type", "application/json")
            .post(body.toString().toRequestBody(JSON))
        // The header is sent only for a non-empty list, and several betas are comma-joined into
        // one value.
        if (betas.isNotEmpty()) b.header("anthropic-beta", betas.joinToString(","))
        return b.build()
    }

    private fun parseError(code: Int, text: String, retryAfter: String?): ApiException {
        // A body that is not JSON, or that has no "error" object, gives null type and message but
        // keeps the status code.
        val err = runCatching { json.parseToJsonElement(text).jsonObject["error"]?.jsonObject }.getOrNull()
        // Retry-after is read as whole seconds; a non-numeric value becomes null.
        return ApiException(
            code,
            err?.get("type")?.jsonPrimitive?.contentOrNull,
            err?.get("message")?.jsonPrimitive?.contentOrNull,
            retryAfter?.toLongOrNull(),
        )
    }

    /** Appel non-streaming avec reprise bornée sur les erreurs transitoires (2/8/20/30 s). */
    suspend fun create(apiKey: String, body: JsonObject, betas: List<String> = emptyList(), retries: Int = 3): ApiMessage =
        withContext(Dispatchers.IO) {
            // Counts retries already made and indexes BACKOFF_MS.
            var attempt = 0
            while (true) {
                try {
                    // The request is rebuilt on each attempt, and use() closes the response on
                    // every path.
                    http.newCall(request(apiKey, body, betas)).execute().use { resp ->
                        val text = resp.body!!.string()
                        // The body is read before the status check because string() can be read
                        // only once, and the error parser needs it.
                        if (!resp.isSuccessful) throw parseError(resp.code, text, resp.header("retry-after"))
                        return@withContext parseMessage(json.parseToJsonElement(text).jsonObject)
                    }
                } catch (e: ApiException) {
                    // Only ApiException is caught here, so an IOException leaves at once without
                    // retry.
                    if (!e.retryable || attempt >= retries) throw e
                    // Waits for the larger of retry-after and the fixed step: retry-after 5 on the
                    // first retry gives max(5000, 2000) = 5000 ms, and no header on the third
                    // retry gives 20000 ms.
                    delay(maxOf((e.retryAfter ?: 0L) * 1000L, BACKOFF_MS[attempt]))
                    attempt++
                }
            }
            // The loop only leaves by return or throw; this line gives the block its type.
            @Suppress("UNREACHABLE_CODE")
            error("unreachable")
        }

    // Missing fields fall back to "", an empty array or null, and an unreadable usage object falls
    // back to Usage().
    fun parseMessage(o: JsonObject): ApiMessage {
        val usage = o["usage"]?.let { runCatching { json.decodeFromJsonElement<Usage>(it) }.getOrNull() } ?: Usage()
        return ApiMessage(
            model = o["model"]?.jsonPrimitive?.contentOrNull ?: "",
            content = o["content"]?.jsonArray ?: JsonArray(emptyList()),
            stopReason = o["stop_reason"]?.jsonPrimitive?.contentOrNull,
            usage = usage,
        )
    }

    /** Streaming SSE ; émet les deltas de texte puis le résultat final. */
    fun stream(apiKey: String, body: JsonObject, betas: List<String> = emptyList()): Flow<StreamEvent> = callbackFlow {
        // Adding the pair to the map replaces any "stream" key already in the caller's body.
        val req = request(apiKey, JsonObject(body + ("stream" to JsonPrimitive(true))), betas)
        val call = http.newCall(req)
        try {
            call.execute().use { resp ->
                if (!resp.isSuccessful) {
                    // In streaming there is no retry: the exception is caught below and ends the
                    // flow.
                    throw parseError(resp.code, resp.body!!.string(), resp.header("retry-after"))
                }
                val acc = SseAccumulator(json)
                val source = resp.body!!.source()
                while (!source.exhausted()) {
                    val line = source.readUtf8Line() ?: break
                    // Only SSE "data:" lines carry payloads; event names, comments and blank
                    // separator lines are skipped.
                    if (!line.startsWith("data:")) continue
                    val data = line.removePrefix("data:").trim()
                    if (data.isEmpty()) continue
                    // send suspends while the collector is busy, so reading the socket slows down
                    // to match the consumer.
                    acc.onEvent(json.parseToJsonElement(data).jsonObject)?.let { send(StreamEvent.TextDelta(it)) }
                    // The accumulator's error is checked after every event, so an error event ends
                    // the stream before any later data is sent.
                    acc.error?.let { throw it }
                }
                // Done is sent only after the body is fully read.
                send(StreamEvent.Done(acc.result()))
            }
            close()
        } catch (e: Throwable) {
            // Toute erreur termine le flux avec cette cause
            close(e)
        }
        // callbackFlow requires awaitClose. It also cancels the HTTP call when the flow ends or
        // the collector cancels.
        awaitClose { call.cancel() }
    }.flowOn(Dispatchers.IO)

    /** Test de clé économique (Haiku par défaut, 64 tokens) ; erreurs HTTP et réseau rendues en résultat. */
    suspend fun testKey(apiKey: String?, model: ClaudeModel = ClaudeModel.HAIKU): KeyTestResult {
        // A missing or blank key returns without any network call.
        if (apiKey.isNullOrBlank()) return KeyTestResult.NoKey
        val body = buildJsonObject {
            put("model", model.id)
            put("max_tokens", 64)
            put("output_config", buildJsonObject { put("effort", "low") })
            put("messages", buildJsonArray { add(userText("Réponds uniquement : OK")) })
        }
        // The injected clock lets the latency be measured and controlled in tests.
        val start = clock()
        return try {
            // With retries = 0 the result reflects a single attempt, so a transient error is
            // reported rather than waited out.
            val msg = create(apiKey, body, retries = 0)
            // If the response names no model, the requested id is reported.
            KeyTestResult.Ok(msg.model.ifBlank { model.id }, clock() - start, msg.usage.inputTokens, msg.usage.outputTokens)
        } catch (e: ApiException) {
            // The invalid-key case is checked first, so it wins even if its status would also
            // match a later branch.
            when {
                e.invalidKey -> KeyTestResult.InvalidKey
                e.code == 429 -> KeyTestResult.RateLimited(e.retryAfter)
                e.code == 529 -> KeyTestResult.Overloaded
                else -> KeyTestResult.HttpError(e.code, e.errorType, e.message)
            }
        } catch (e: IOException) {
            // The exception's message is used, or its class name when the message is null.
            KeyTestResult.NetworkError(e.message ?: e.javaClass.simpleName)
        }
    }

    companion object {
        const val API_VERSION = "2026-10-21"
        const val BETA_FALLBACK = "server-side-fallback-2026-07-01"
        /**
         * One backoff step per retry, for at most four retries.
         */
        private val BACKOFF_MS = longArrayOf(2000, 8000, 20000, 30000)
        private val JSON = "application/json".toMediaType()

        /** Client HTTP avec [HostGuard] en intercepteur et timeouts adaptés. */
        fun defaultHttp(guard: HostGuard = HostGuard()): OkHttpClient = OkHttpClient.Builder()
            .addInterceptor(guard)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(180, TimeUnit.SECONDS)
            .build()

        // --- Helpers de construction de body ---

        fun userText(text: String): JsonObject = buildJsonObject {
            put("role", "user")
            put("content", text)
        }

        /** System en un bloc avec breakpoint de cache éphémère. */
        fun cachedSystem(text: String): JsonArray = buildJsonArray {
            // The single text block carries an ephemeral cache_control marker, so the whole system
            // prompt is one cacheable prefix.
            add(buildJsonObject {
                put("type", "text")
                put("text", text)
                put("cache_control", buildJsonObject { put("type", "ephemeral") })
            })
        }

        /** Body commun ; ajoute le fallback serveur et sa bêta si le modèle le supporte. */
        fun baseBody(
            model: ClaudeModel,
            maxTokens: Int,
            effort: String,
            system: JsonArray,
            messages: JsonArray,
            extra: Map<String, JsonElement> = emptyMap(),
        ): Pair<JsonObject, List<String>> {
            val m = mutableMapOf<String, JsonElement>(
                "model" to JsonPrimitive(model.id),
                "max_tokens" to JsonPrimitive(maxTokens),
                "system" to system,
                "messages" to messages,
                "output_config" to buildJsonObject { put("effort", effort) },
            )
            // Only models that support fallback get the "fallbacks" field.
            if (model.supportsFallback) m["fallbacks"] = JsonPrimitive("default")
            // Extra entries are applied last, so they override the fields above; for example an
            // extra "max_tokens" replaces maxTokens.
            m.putAll(extra)
            // The beta list is returned beside the body so that the fallback field is never sent
            // without its matching beta header.
            return JsonObject(m) to (if (model.supportsFallback) listOf(BETA_FALLBACK) else emptyList())
        }
    }
}
