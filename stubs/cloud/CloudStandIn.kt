// Stand-in for the Orbe cloud backend (a PostgREST-style server with e-mail/password auth), which is not in the tree.
// A local HTTP server: /rest/v1/<table> (select, insert, upsert, patch, delete with the filters the app sends),
// /rest/v1/rpc/<fn> (get_ai_key, set_ai_key, delete_my_account) and /auth/v1 (signup, token, user, logout, and a
// plain Google stand-in at /authorize that signs in a fixed local user). Rows live in memory, one set per user.
// Used by the tests and the start command: point the app's "orbe_cloud" setting (url, key) at start().
package com.braretix.coachsante.stubs.cloud

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class CloudStandIn(val apiKey: String = "stand-in-key") {
    private data class User(val id: String, val email: String, val password: String)

    private val users = mutableMapOf<String, User>()               // by e-mail
    private val access = mutableMapOf<String, String>()            // token -> user id
    private val refresh = mutableMapOf<String, String>()
    private val tables = mutableMapOf<String, MutableList<JsonObject>>()
    private val aiKeys = mutableMapOf<String, String>()
    private val ids = AtomicLong(0)
    private var server: HttpServer? = null

    /** Rows of [table] for the user of [email] (for tests and checks). */
    @Synchronized fun rows(table: String, email: String): List<JsonObject> {
        val uid = users[email]?.id ?: return emptyList()
        return tables[table].orEmpty().filter { it.str("user_id") == uid }
    }

    /** Adds a row for the user of [email], as another device (the iPhone, the watch) would. */
    @Synchronized fun add(table: String, email: String, row: JsonObject) {
        val uid = users.getValue(email).id
        tables.getOrPut(table) { mutableListOf() } += stamp(JsonObject(row + ("user_id" to JsonPrimitive(uid))), true)
    }

    /** Starts on a free local port; returns the base address for the app's setting. */
    fun start(port: Int = 0): String {
        val s = HttpServer.create(InetSocketAddress("localhost", port), 0)
        s.createContext("/") { ex -> ex.use { handle(it) } }
        s.start()
        server = s
        return "http://localhost:${s.address.port}"
    }

    fun stop() { server?.stop(0); server = null }

    private fun handle(ex: HttpExchange) {
        val (code, body) = try {
            synchronized(this) { route(ex) }
        } catch (e: Exception) {
            400 to err(e.message ?: "bad request")
        }
        val bytes = body.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    }

    private fun route(ex: HttpExchange): Pair<Int, String> {
        val path = ex.requestURI.rawPath
        val q = query(ex.requestURI.rawQuery)
        val body = ex.requestBody.readBytes().decodeToString()
        if (ex.requestHeaders.getFirst("apikey") != apiKey && !path.endsWith("/authorize")) return 401 to err("Invalid API key")
        if (path.startsWith("/auth/v1/")) return auth(ex, path.removePrefix("/auth/v1/"), q, body)
        val uid = bearer(ex) ?: return 401 to err("JWT expired or missing")
        val rest = path.removePrefix("/rest/v1/")
        if (rest.startsWith("rpc/")) return rpc(rest.removePrefix("rpc/"), uid, body)
        val rows = tables.getOrPut(rest) { mutableListOf() }
        val filters = q.filterKeys { it !in setOf("select", "order", "limit", "offset", "on_conflict") }
        fun mine() = rows.filter { it.str("user_id") == uid && filters.all { (k, v) -> matches(it[k], v) } }
        return when (ex.requestMethod) {
            "GET" -> 200 to JsonArray(select(mine(), q)).toString()
            "POST" -> {
                val conflict = q["on_conflict"]?.split(',')
                for (el in parseRows(body)) {
                    val row = JsonObject(el + ("user_id" to JsonPrimitive(uid)))
                    val i = if (conflict == null) -1 else rows.indexOfFirst { r -> conflict.all { r[it] == row[it] } }
                    if (i >= 0) rows[i] = stamp(JsonObject(rows[i] + row), false) else rows += stamp(row, true)
                }
                // The Prefer header is never read, so a POST always answers 201 with an empty
                // body. PostgREST, given return=representation, would send the stored rows back.
                201 to ""
            }
            "PATCH" -> {
                val patch = Json.parseToJsonElement(body).jsonObject
                mine().forEach { r -> rows[rows.indexOf(r)] = stamp(JsonObject(r + patch), false) }
                204 to ""
            }
            "DELETE" -> { rows.removeAll(mine().toSet()); 204 to "" }
            else -> 405 to err("method")
        }
    }

    private fun auth(ex: HttpExchange, op: String, q: Map<String, String>, body: String): Pair<Int, String> {
        val o = if (body.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(body).jsonObject
        return when {
            op == "signup" -> {
                val email = o.str("email")?.lowercase() ?: return 400 to err("email required")
                val pw = o.str("password").orEmpty()
                if (pw.length < 6) return 422 to err("Password should be at least 6 characters")
                if (email in users) return 422 to err("User already registered")
                users[email] = User(UUID.randomUUID().toString(), email, pw)
                200 to session(users.getValue(email)).toString()
            }
            op == "token" && q["grant_type"] == "password" -> {
                val u = users[o.str("email")?.lowercase()]
                if (u == null || u.password != o.str("password")) return 400 to err("Invalid login credentials")
                200 to session(u).toString()
            }
            op == "token" && q["grant_type"] == "refresh_token" -> {
                val uid = refresh.remove(o.str("refresh_token")) ?: return 400 to err("Invalid Refresh Token")
                200 to session(users.values.first { it.id == uid }).toString()
            }
            op == "user" -> {
                val u = users.values.firstOrNull { it.id == bearer(ex) } ?: return 401 to err("JWT expired or missing")
                200 to userJson(u).toString()
            }
            op == "logout" -> { access.remove(ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")); 204 to "" }
            op == "authorize" && q["provider"] == "google" -> {
                // Plain stand-in for Google: signs in one fixed local account, no real Google exchange.
                val u = users.getOrPut(GOOGLE_EMAIL) { User(UUID.randomUUID().toString(), GOOGLE_EMAIL, UUID.randomUUID().toString()) }
                val s = session(u)
                val to = (q["redirect_to"] ?: "orbe://auth") + "#access_token=${s.str("access_token")}" +
                    "&refresh_token=${s.str("refresh_token")}&expires_in=3600&token_type=bearer"
                ex.responseHeaders.add("Location", to)
                302 to ""
            }
            else -> 404 to err("unknown auth endpoint $op")
        }
    }

    private fun rpc(fn: String, uid: String, body: String): Pair<Int, String> = when (fn) {
        "get_ai_key" -> 200 to (aiKeys[uid]?.let { JsonPrimitive(it) } ?: JsonNull).toString()
        "set_ai_key" -> { aiKeys[uid] = Json.parseToJsonElement(body).jsonObject.str("v").orEmpty(); 200 to "null" }
        "delete_my_account" -> {
            tables.values.forEach { rows -> rows.removeAll { it.str("user_id") == uid } }
            aiKeys.remove(uid)
            users.values.removeAll { it.id == uid }
            access.values.removeAll { it == uid }
            refresh.values.removeAll { it == uid }
            200 to "null"
        }
        else -> 404 to err("function $fn not found")
    }

    private fun session(u: User): JsonObject {
        // The access token is a random UUID that never expires here and stays valid until logout
        // or account deletion, although the session reports expires_in 3600. A real auth server's
        // JWT access tokens expire after that time.
        val a = UUID.randomUUID().toString(); val r = UUID.randomUUID().toString()
        access[a] = u.id; refresh[r] = u.id
        return buildJsonObject {
            put("access_token", a); put("refresh_token", r); put("expires_in", 3600); put("token_type", "bearer")
            put("user", userJson(u))
        }
    }

    private fun userJson(u: User) = buildJsonObject { put("id", u.id); put("email", u.email) }

    private fun bearer(ex: HttpExchange): String? =
        access[ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")]

    /** Server-side columns: a serial id and the insert/update times, as the tables' defaults would give. */
    private fun stamp(row: JsonObject, insert: Boolean): JsonObject {
        val m = row.toMutableMap()
        val now = JsonPrimitive(OffsetDateTime.now(ZoneOffset.UTC).format(TIME))
        if (insert) {
            if (m["id"] == null || m["id"] is JsonNull) m["id"] = JsonPrimitive(ids.incrementAndGet())
            m.putIfAbsent("created_at", now); m.putIfAbsent("inserted_at", now)
        }
        m["updated_at"] = now
        return JsonObject(m)
    }

    private fun select(rows: List<JsonObject>, q: Map<String, String>): List<JsonObject> {
        var out = rows
        q["order"]?.split(',')?.reversed()?.forEach { spec ->
            val parts = spec.split('.')
            val col = parts[0]
            val cmp = Comparator<JsonObject> { a, b -> compare(a[col], b[col]) }
            // Unless an order spec names nullsfirst, the next line puts null values last even for
            // desc. PostgreSQL puts nulls first by default on a descending sort.
            out = out.sortedWith(if ("desc" in parts) cmp.reversed() else cmp)
            // Nulls go last with nullslast, and by default when descending is not asked.
            out = out.sortedBy { (it[col] == null || it[col] is JsonNull) == ("nullsfirst" !in parts) }
        }
        out = out.drop(q["offset"]?.toInt() ?: 0)
        q["limit"]?.toInt()?.let { out = out.take(it) }
        val cols = q["select"]?.takeIf { it != "*" }?.split(',') ?: return out
        return out.map { r -> JsonObject(cols.associateWith { r[it] ?: JsonNull }) }
    }

    private fun matches(v: JsonElement?, f: String): Boolean {
        val op = f.substringBefore('.'); val arg = f.substringAfter('.')
        val isNull = v == null || v is JsonNull
        return when (op) {
            "is" -> if (arg == "null") isNull else !isNull && v.toString() == arg
            "eq" -> !isNull && text(v) == arg
            "neq" -> isNull || text(v) != arg
            "gt" -> !isNull && compare(v, JsonPrimitive(arg)) > 0
            "gte" -> !isNull && compare(v, JsonPrimitive(arg)) >= 0
            "lt" -> !isNull && compare(v, JsonPrimitive(arg)) < 0
            "lte" -> !isNull && compare(v, JsonPrimitive(arg)) <= 0
            "in" -> !isNull && text(v) in arg.removeSurrounding("(", ")").split(',')
            else -> error("unsupported filter $op")
        }
    }

    private fun compare(a: JsonElement?, b: JsonElement?): Int {
        val x = text(a); val y = text(b)
        val nx = x?.toDoubleOrNull(); val ny = y?.toDoubleOrNull()
        // Values are compared as numbers when both sides parse as numbers, and as strings
        // otherwise. PostgreSQL instead compares by the column's type.
        return if (nx != null && ny != null) nx.compareTo(ny) else compareValues(x, y)
    }

    private fun text(v: JsonElement?): String? = when (v) {
        null, is JsonNull -> null
        is JsonPrimitive -> v.content
        else -> v.toString()
    }

    private fun parseRows(body: String): List<JsonObject> = when (val e = Json.parseToJsonElement(body)) {
        is JsonArray -> e.map { it.jsonObject }
        else -> listOf(e.jsonObject)
    }

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.contains('=') }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun err(msg: String) = buildJsonObject { put("error_description", msg); put("message", msg) }.toString()

    private fun JsonObject.str(k: String): String? = (this[k] as? JsonPrimitive)?.contentOrNull

    companion object {
        const val GOOGLE_EMAIL = "google-user@stand-in.local"
        private val TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSxxx")

        /** Runs the stand-in on its own: `CloudStandIn [port] [key]`. */
        @JvmStatic fun main(args: Array<String>) {
            val s = CloudStandIn(args.getOrNull(1) ?: "stand-in-key")
            println("Orbe cloud stand-in on " + s.start(args.getOrNull(0)?.toInt() ?: 54321))
        }
    }
}
