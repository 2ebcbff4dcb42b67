package com.braretix.coachsante.cloud

import android.content.Context
import android.net.Uri
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Compte du backend Orbe : sessions e-mail/mot de passe sur ses points d'entrée /auth/v1.
 * L'adresse et la clé du backend viennent du réglage [PREFS] (`url`, `key`) ; vides, le cloud
 * reste éteint. La session est gardée dans ces mêmes préférences et son jeton renouvelé au besoin.
 */
class CloudAuth(context: Context) {
    @Serializable
    data class Session(
        val userId: String,
        val email: String?,
        val accessToken: String,
        val refreshToken: String,
        val expiresAt: Long,
    )

    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true }
    private val lock = Mutex()

    val url: String = (prefs.getString("url", null) ?: System.getProperty("orbe.cloud.url").orEmpty()).trimEnd('/')
    val key: String = prefs.getString("key", null) ?: System.getProperty("orbe.cloud.key").orEmpty()
    val configured: Boolean get() = url.isNotBlank() && key.isNotBlank()

    val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    private val _session = MutableStateFlow(
        prefs.getString("session", null)?.let { runCatching { json.decodeFromString<Session>(it) }.getOrNull() })
    val session: StateFlow<Session?> = _session
    val isSignedIn: Boolean get() = _session.value != null

    /** Access token, renewed when it expires within a minute; null when signed out. */
    suspend fun token(): String? = lock.withLock {
        val s = _session.value ?: return@withLock null
        if (s.expiresAt - System.currentTimeMillis() > 60_000L) return@withLock s.accessToken
        runCatching {
            save(parseSession(post("token?grant_type=refresh_token",
                buildJsonObject { put("refresh_token", s.refreshToken) }), s.email))
        }.getOrNull()?.accessToken
    }

    /** Creates the account; true when the backend opened a session right away (no e-mail confirmation). */
    suspend fun signUp(email: String, password: String): Result<Boolean> = runCatching {
        val o = post("signup", credentials(email, password))
        if (o["access_token"] != null) { save(parseSession(o, email)); true } else false
    }

    /** Signs in with e-mail and password; throws with the backend's message on failure. */
    suspend fun signIn(email: String, password: String): Session =
        save(parseSession(post("token?grant_type=password", credentials(email, password)), email))

    suspend fun signInWithEmail(email: String, password: String): Result<Session> =
        runCatching { signIn(email, password) }

    /** Google sign-in: native when available, else the browser flow (session completed by [completeOAuth]). */
    suspend fun signInWithGoogle(context: Context): Result<Session?> = runCatching {
        if (!googleNative(context)) {
            context.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, googleUri())
                .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        _session.value
    }

    /** No native Google account flow in this build: always false, so callers use [googleUri]. */
    @Suppress("UNUSED_PARAMETER")
    suspend fun googleNative(context: Context): Boolean = false

    /** Backend page that signs in with Google and returns to `orbe://auth`. */
    fun googleUri(): Uri = Uri.parse("$url/auth/v1/authorize?provider=google&redirect_to=" + Uri.encode(REDIRECT))
        .also { prefs.edit().putBoolean("oauth_pending", true).apply() }

    /** Reads the tokens of `orbe://auth#access_token=…&refresh_token=…&expires_in=…` and opens the session. */
    suspend fun completeOAuth(uri: Uri): Session {
        if (!prefs.getBoolean("oauth_pending", false)) error("Connexion Google non demandée.")
        prefs.edit().remove("oauth_pending").apply()
        val params = (uri.fragment ?: uri.query ?: "").split('&').mapNotNull {
            val i = it.indexOf('='); if (i <= 0) null else it.substring(0, i) to Uri.decode(it.substring(i + 1))
        }.toMap()
        params["error_description"]?.let { error(it) }
        val access = params["access_token"] ?: error("Connexion Google annulée.")
        val user = withContext(Dispatchers.IO) {
            http.newCall(Request.Builder().url("$url/auth/v1/user").header("apikey", key)
                .header("Authorization", "Bearer $access").build()).execute().use { resp ->
                val s = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) error(message(s) ?: "Connexion impossible (${resp.code})")
                json.parseToJsonElement(s).jsonObject
            }
        }
        val expires = params["expires_in"]?.toLongOrNull() ?: 3600L
        return save(Session(user["id"]?.jsonPrimitive?.content ?: error("Réponse invalide"),
            user["email"]?.jsonPrimitive?.contentOrNull, access, params["refresh_token"].orEmpty(),
            System.currentTimeMillis() + expires * 1000))
    }

    suspend fun signOut() {
        val s = _session.value ?: return
        // The local session goes even when the backend can't be reached.
        runCatching {
            withContext(Dispatchers.IO) {
                http.newCall(Request.Builder().url("$url/auth/v1/logout").header("apikey", key)
                    .header("Authorization", "Bearer ${s.accessToken}")
                    .post("{}".toRequestBody(JSON)).build()).execute().close()
            }
        }
        prefs.edit().remove("session").apply()
        _session.value = null
    }

    private fun credentials(email: String, password: String) =
        buildJsonObject { put("email", email.trim()); put("password", password) }

    private suspend fun post(path: String, body: JsonObject): JsonObject = withContext(Dispatchers.IO) {
        if (!configured) error("Serveur Halyn non configuré.")
        val req = Request.Builder().url("$url/auth/v1/$path").header("apikey", key)
            .post(body.toString().toRequestBody(JSON)).build()
        http.newCall(req).execute().use { resp ->
            val s = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) error(message(s) ?: "Serveur Halyn : ${resp.code}")
            json.parseToJsonElement(s).jsonObject
        }
    }

    private fun message(body: String): String? = runCatching {
        val o = json.parseToJsonElement(body).jsonObject
        (o["error_description"] ?: o["msg"] ?: o["message"] ?: o["error"])?.jsonPrimitive?.contentOrNull
    }.getOrNull()

    private fun parseSession(o: JsonObject, email: String?): Session {
        val user = o["user"]?.jsonObject
        return Session(
            userId = user?.get("id")?.jsonPrimitive?.content ?: error("Réponse invalide"),
            email = user?.get("email")?.jsonPrimitive?.contentOrNull ?: email,
            accessToken = o["access_token"]?.jsonPrimitive?.content ?: error("Réponse invalide"),
            refreshToken = o["refresh_token"]?.jsonPrimitive?.content.orEmpty(),
            expiresAt = System.currentTimeMillis() + (o["expires_in"]?.jsonPrimitive?.longOrNull ?: 3600L) * 1000,
        )
    }

    private fun save(s: Session): Session {
        prefs.edit().putString("session", json.encodeToString(s)).apply()
        _session.value = s
        return s
    }

    companion object {
        /** Shared preferences holding the backend address (`url`), its key (`key`) and the session. */
        const val PREFS = "orbe_cloud"
        const val REDIRECT = "orbe://auth"
        private val JSON = "application/json".toMediaType()
    }
}
