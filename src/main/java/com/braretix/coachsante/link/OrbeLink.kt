package com.braretix.coachsante.link

import kotlinx.serialization.json.Json

/**
 * Constantes et codec JSON des échanges avec la montre.
 */
object OrbeLink {
    /** Chemin portant l'état. */
    const val STATE_PATH = "/orbe/state"

    /** Chemin portant une commande. */
    const val CMD_PATH = "/orbe/cmd"

    /** Clé du champ JSON. */
    const val KEY_JSON = "json"

    val json: Json = Json {
        // Unknown keys are skipped, so a peer that sends extra fields still decodes.
        ignoreUnknownKeys = true
        // Default values are written out, not left out.
        encodeDefaults = true
        explicitNulls = false
    }

    fun encode(s: WatchState): String = json.encodeToString(WatchState.serializer(), s)
    /**
     * Malformed or mismatched JSON gives null instead of throwing.
     */
    fun decodeState(s: String): WatchState? =
        runCatching { json.decodeFromString(WatchState.serializer(), s) }.getOrNull()

    fun encode(c: WatchCmd): String = json.encodeToString(WatchCmd.serializer(), c)
    fun decodeCmd(s: String): WatchCmd? =
        runCatching { json.decodeFromString(WatchCmd.serializer(), s) }.getOrNull()
}
