package com.braretix.coachsante.cloud

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonArray
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Client HTTP minimal vers PostgREST, authentifié par le jeton utilisateur ;
 * une réponse en échec lève une erreur avec le code HTTP et le début du corps.
 */
class CloudApi(private val auth: CloudAuth) {

    class NotSignedIn : Exception("Non connecté")

    private val json = Json { ignoreUnknownKeys = true }
    private val type = "application/json".toMediaType()

    private suspend fun call(
        method: String,
        path: String,
        body: String? = null,
        prefer: String? = null
    ): String = withContext(Dispatchers.IO) {
        // A missing token throws NotSignedIn before any request is built.
        val token = auth.token() ?: throw NotSignedIn()
        val b = Request.Builder()
            .url("${auth.url}/rest/v1/$path")
            .header("apikey", auth.key)
            .header("Authorization", "Bearer $token")
            .header("Content-Type", "application/json")
        if (prefer != null) b.header("Prefer", prefer)
        val req = when (method) {
            "GET" -> b.get()
            "DELETE" -> b.delete()
            else -> b.method(method, (body ?: "[]").toRequestBody(type))
        }.build()
        // The body is read before the status check so that a failure message can quote its first
        // 200 characters.
        auth.http.newCall(req).execute().use { resp ->
            val s = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) error("Serveur Halyn : ${resp.code} ${s.take(200)}")
            s
        }
    }

    /** SELECT d'un jeu de lignes. `query` = part PostgREST, ex. "id=eq.1". */
    suspend fun select(table: String, query: String): JsonArray =
        json.parseToJsonElement(call("GET", "$table?$query")).jsonArray

    /** Upsert (fusion) des lignes déjà construites, par paquets. */
    suspend fun upsert(table: String, rows: List<JsonElement>, onConflict: String) {
        // Each batch of at most 200 rows is a separate POST, so 450 rows make three requests. An
        // empty list sends nothing. If a later batch fails, the earlier ones stay written.
        for (chunk in rows.chunked(200)) {
            call(
                "POST", "$table?on_conflict=$onConflict", JsonArray(chunk).toString(),
                prefer = "resolution=merge-duplicates,return=minimal"
            )
        }
    }

    suspend fun insert(table: String, rows: List<JsonElement>): String =
        call("POST", table, JsonArray(rows).toString(), prefer = "return=minimal")

    /** Appel RPC ; renvoie le corps brut de la réponse. */
    suspend fun rpc(name: String, body: JsonElement): String =
        call("POST", "rpc/$name", body.toString())

    suspend fun patch(table: String, query: String, body: JsonElement): String =
        call("PATCH", "$table?$query", body.toString(), prefer = "return=minimal")
}
