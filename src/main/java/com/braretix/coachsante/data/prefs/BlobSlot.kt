package com.braretix.coachsante.data.prefs

import kotlinx.coroutines.flow.Flow

/** Un emplacement persistant pour une chaîne opaque (ex. la clé API chiffrée) ; null = vide. */
interface BlobSlot {
    val value: Flow<String?>

    suspend fun read(): String?

    suspend fun write(value: String?)
}
