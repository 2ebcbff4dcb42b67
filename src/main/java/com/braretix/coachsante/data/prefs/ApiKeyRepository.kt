package com.braretix.coachsante.data.prefs

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Stocke la clé API de l'utilisateur, chiffrée puis persistée.
 */
class ApiKeyRepository(
    private val slot: BlobSlot,
    private val cipher: SecretCipher,
) {
    /**
     * True for any non-blank stored blob, even one get() can no longer decrypt.
     */
    val hasKey: Flow<Boolean> = slot.value.map { !it.isNullOrBlank() }

    suspend fun save(rawKey: String) {
        val key = rawKey.trim()
        require(key.isNotEmpty()) { "Clé vide" }
        slot.write(cipher.encrypt(key))
    }

    // Un déchiffrement en échec est traité comme une clé absente.
    suspend fun get(): String? =
        slot.read()?.let { runCatching { cipher.decrypt(it) }.getOrNull() }

    suspend fun preview(): String? = get()?.let(::mask)

    suspend fun delete() {
        slot.write(null)
        cipher.destroyKey()
    }

    companion object {
        /**
         * Keys of 10 characters or fewer are fully hidden; a 12-character key shows its first 7
         * and last 4, hiding only one.
         */
        fun mask(key: String): String =
            if (key.length <= 10) "••••" else key.take(7) + "…" + key.takeLast(4)
    }
}
