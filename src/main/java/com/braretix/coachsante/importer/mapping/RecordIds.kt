package com.braretix.coachsante.importer.mapping

import java.security.MessageDigest
import java.time.Instant

/**
 * Identifiants d'enregistrement Health Connect.
 */
object RecordIds {

    const val CLIENT_RECORD_VERSION = 1L

    /**
     * `clientRecordId` stable : SHA-256 hexadécimal (64 caractères) de
     * type, instants début/fin, valeur et source, joints par `|`.
     */
    fun of(type: String, start: Instant, end: Instant, value: String, sourceName: String): String =
        sha256(
            listOf(
                type,
                start.toString(),
                end.toString(),
                value,
                sourceName,
            ).joinToString("|"),
        )

    private val HEX = "0123456789abcdef".toCharArray()

    /**
     * SHA-256 de [text] en hexadécimal minuscule (64 caractères).
     */
    fun sha256(text: String): String {
        val bytes = MessageDigest.getInstance("SHA-256")
            .digest(text.toByteArray(Charsets.UTF_8))
        val sb = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            val v = b.toInt() and 0xFF
            sb.append(HEX[v ushr 4]).append(HEX[v and 0xF])
        }
        return sb.toString()
    }
}
