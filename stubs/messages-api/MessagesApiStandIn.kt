// Stand-in for the Messages API server (POST /v1/messages), which can't be had here: a plain local HTTPS server,
// not a model. It answers from the request itself: the reply echoes and counts what was sent, a tool_use block comes
// back when the last user message names an offered tool, JSON output follows the requested schema, and a key that is
// not of the form sk-ant-… gets the 401 error body. The app reaches it unchanged through -Djdk.net.hosts.file=hosts
// (api.anthropic.com -> 127.0.0.1) and -Djavax.net.ssl.trustStore=truststore.jks; server.p12 holds its certificate.
// Used by the tests and by the start command; main() runs it as its own process.
package com.braretix.coachsante.stubs.messagesapi

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

object MessagesApiStandIn {
    private var server: HttpsServer? = null
    private val ids = AtomicInteger()

    /** Bodies of the requests received, newest last. */
    val requests: MutableList<JsonObject> = java.util.Collections.synchronizedList(mutableListOf())

    private fun dir(): File = listOf(File("stubs/messages-api"), File("../stubs/messages-api")).first { it.isDirectory }

    /**
     * Starts on 127.0.0.1:[port]. Call it before Robolectric puts Conscrypt first (a JUnit @BeforeClass): the
     * SSLContext is made and warmed up here, while the JDK's own providers still answer.
     */
    @Synchronized
    fun start(port: Int = 443) {
        if (server != null) return
        val ks = KeyStore.getInstance("PKCS12")
        File(dir(), "server.p12").inputStream().use { ks.load(it, PASS) }
        val kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(ks, PASS) }
        val ctx = SSLContext.getInstance("TLS", "SunJSSE").apply { init(kmf.keyManagers, null, null) }
        ctx.createSSLEngine()
        server = HttpsServer.create(InetSocketAddress(InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)), port), 0).apply {
            httpsConfigurator = HttpsConfigurator(ctx)
            createContext("/v1/messages") { ex -> runCatching { handle(ex) }.onFailure { ex.close() } }
            start()
        }
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(ex: HttpExchange) {
        if (ex.requestMethod != "POST") return send(ex, 405, error("invalid_request_error", "Method not allowed"))
        val key = ex.requestHeaders.getFirst("x-api-key")
        if (key == null || !KEY.matches(key)) return send(ex, 401, error("authentication_error", "invalid x-api-key"))
        if (ex.requestHeaders.getFirst("anthropic-version") == null)
            return send(ex, 400, error("invalid_request_error", "anthropic-version header is required"))
        val body = runCatching { Json.parseToJsonElement(ex.requestBody.readBytes().toString(Charsets.UTF_8)).jsonObject }
            .getOrElse { return send(ex, 400, error("invalid_request_error", "Body is not JSON")) }
        val messages = (body["messages"] as? JsonArray)?.map { it.jsonObject }
        val model = body["model"]?.jsonPrimitive?.contentOrNull
        if (messages.isNullOrEmpty() || model == null)
            return send(ex, 400, error("invalid_request_error", "model and messages are required"))
        requests += body
        val content = reply(body, messages)
        val inTokens = body.toString().length / 4
        val outTokens = content.toString().length / 4
        val stop = if (content.any { it.jsonObject["type"]?.jsonPrimitive?.content == "tool_use" }) "tool_use" else "end_turn"
        val id = "msg_standin_${ids.incrementAndGet()}"
        if (body["stream"]?.jsonPrimitive?.contentOrNull == "true") {
            ex.responseHeaders.add("content-type", "text/event-stream")
            ex.sendResponseHeaders(200, 0)
            ex.responseBody.bufferedWriter().use { w ->
                fun event(type: String, data: JsonObject) { w.write("event: $type\ndata: $data\n\n"); w.flush() }
                event("message_start", buildJsonObject {
                    put("type", "message_start")
                    putJsonObject("message") {
                        put("id", id); put("type", "message"); put("role", "assistant"); put("model", model)
                        put("content", JsonArray(emptyList()))
                        putJsonObject("usage") { put("input_tokens", inTokens); put("output_tokens", 1) }
                    }
                })
                content.forEachIndexed { i, b ->
                    val block = b.jsonObject
                    val isTool = block["type"]?.jsonPrimitive?.content == "tool_use"
                    event("content_block_start", buildJsonObject {
                        put("type", "content_block_start"); put("index", i)
                        put("content_block", if (isTool) JsonObject(block + ("input" to JsonObject(emptyMap())))
                            else buildJsonObject { put("type", "text"); put("text", "") })
                    })
                    val pieces = if (isTool) block["input"].toString().chunked(16)
                        else Regex("\\S+\\s*|\\s+").findAll(block["text"]!!.jsonPrimitive.content).map { it.value }.toList()
                    for (p in pieces) event("content_block_delta", buildJsonObject {
                        put("type", "content_block_delta"); put("index", i)
                        put("delta", buildJsonObject {
                            if (isTool) { put("type", "input_json_delta"); put("partial_json", p) }
                            else { put("type", "text_delta"); put("text", p) }
                        })
                    })
                    event("content_block_stop", buildJsonObject { put("type", "content_block_stop"); put("index", i) })
                }
                event("message_delta", buildJsonObject {
                    put("type", "message_delta")
                    putJsonObject("delta") { put("stop_reason", stop) }
                    putJsonObject("usage") { put("output_tokens", outTokens) }
                })
                event("message_stop", buildJsonObject { put("type", "message_stop") })
            }
        } else {
            send(ex, 200, buildJsonObject {
                put("id", id); put("type", "message"); put("role", "assistant"); put("model", model)
                put("content", content); put("stop_reason", stop)
                putJsonObject("usage") { put("input_tokens", inTokens); put("output_tokens", outTokens) }
            })
        }
    }

    /** The content blocks of the answer, built from the request. */
    private fun reply(body: JsonObject, messages: List<JsonObject>): JsonArray {
        val last = messages.last()
        val blocks = last["content"].let { c -> if (c is JsonArray) c.map { it.jsonObject } else listOf(buildJsonObject { put("type", "text"); put("text", c!!.jsonPrimitive.content) }) }
        val text = blocks.filter { it["type"]?.jsonPrimitive?.content == "text" }.joinToString("\n") { it["text"]!!.jsonPrimitive.content }
        val results = blocks.filter { it["type"]?.jsonPrimitive?.content == "tool_result" }
        val attached = blocks.mapNotNull { b -> b["type"]?.jsonPrimitive?.content?.takeIf { it == "image" || it == "document" } }
        val schema = (body["output_config"] as? JsonObject)?.get("format")?.jsonObject?.get("schema") as? JsonObject
        if (schema != null) return textBlock(sample(schema, text).toString())
        if (results.isNotEmpty()) return textBlock(results.joinToString("\n\n") { r ->
            val c = r["content"]
            val out = if (c is JsonArray) c.joinToString(" ") { it.jsonObject["text"]?.jsonPrimitive?.contentOrNull ?: "" } else c?.jsonPrimitive?.contentOrNull ?: ""
            "Résultat de l'outil : $out"
        })
        val tools = (body["tools"] as? JsonArray)?.map { it.jsonObject }.orEmpty()
        val named = tools.firstOrNull { t -> Regex("\\b${Regex.escape(t["name"]!!.jsonPrimitive.content)}\\b").containsMatchIn(text) }
        if (named != null) {
            val name = named["name"]!!.jsonPrimitive.content
            val after = text.substringAfter(name).trim()
            val input = Regex("\\{.*}", RegexOption.DOT_MATCHES_ALL).find(after)?.let { runCatching { Json.parseToJsonElement(it.value).jsonObject }.getOrNull() }
                ?: buildJsonObject {
                    val first = (named["input_schema"] as? JsonObject)?.get("properties")?.jsonObject?.keys?.firstOrNull()
                    if (first != null && after.isNotBlank()) put(first, after)
                }
            return buildJsonArray {
                add(buildJsonObject { put("type", "text"); put("text", "J'appelle $name.") })
                add(buildJsonObject { put("type", "tool_use"); put("id", "toolu_standin_${ids.incrementAndGet()}"); put("name", name); put("input", input) })
            }
        }
        val words = text.split(Regex("\\s+")).count { it.isNotBlank() }
        return textBlock(buildString {
            append("Tu as écrit : « ").append(text.lines().lastOrNull { it.isNotBlank() }?.trim()?.take(200) ?: "").append(" » ")
            append("(").append(words).append(" mots, ").append(messages.size).append(" messages dans l'échange")
            if (attached.isNotEmpty()) append(", pièces jointes : ").append(attached.joinToString())
            append(").")
        })
    }

    /** A value that fits [schema], filled from the request's text where the schema asks for text. */
    private fun sample(schema: JsonObject, text: String): JsonElement {
        schema["enum"]?.jsonArray?.firstOrNull()?.let { return it }
        val type = schema["type"].let { t -> if (t is JsonArray) t.map { it.jsonPrimitive.content } else listOfNotNull(t?.jsonPrimitive?.contentOrNull) }
        return when {
            "object" in type -> buildJsonObject {
                schema["properties"]?.jsonObject?.forEach { (k, v) -> put(k, sample(v.jsonObject, text)) }
            }
            // A list of strings gets one entry per line of the request (a translation keeps its line count).
            "array" in type -> buildJsonArray {
                val items = schema["items"]?.jsonObject ?: return@buildJsonArray
                if (items["type"]?.jsonPrimitive?.contentOrNull == "string")
                    text.lines().filter { it.isNotBlank() }.forEach { add(JsonPrimitive(it.trim().removePrefix("- "))) }
                else add(sample(items, text))
            }
            "null" in type -> JsonNull
            // Text fields take the request's first line, less a leading « label : ».
            "string" in type -> JsonPrimitive(text.lines().firstOrNull { it.isNotBlank() }?.substringAfter(" : ")?.trim()?.take(200).orEmpty())
            "integer" in type || "number" in type -> JsonPrimitive(text.length % 100)
            "boolean" in type -> JsonPrimitive(false)
            else -> JsonNull
        }
    }

    private fun textBlock(t: String) = buildJsonArray { add(buildJsonObject { put("type", "text"); put("text", t) }) }

    private fun error(type: String, message: String) = buildJsonObject {
        put("type", "error")
        putJsonObject("error") { put("type", type); put("message", message) }
    }

    private fun send(ex: HttpExchange, code: Int, body: JsonObject) {
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("content-type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private val PASS = "changeit".toCharArray()
    private val KEY = Regex("sk-ant-[A-Za-z0-9_-]{8,}")

    /** Runs the stand-in as its own process (the start command), until killed. */
    @JvmStatic
    fun main(args: Array<String>) {
        start(args.firstOrNull()?.toInt() ?: 443)
        println("Messages API stand-in on https://127.0.0.1:${args.firstOrNull() ?: 443}/v1/messages")
        Thread.currentThread().join()
    }
}
