/*
 * Carries the file to read and the import filters through WorkManager: toData flattens the
 * settings into the keys below and fromData rebuilds them, so the two must stay in step.
 * fingerprint hashes the uri, the size and the settings' own fingerprint into one SHA-256 string.
 */
package com.braretix.coachsante.importer.engine

import androidx.work.Data
import androidx.work.workDataOf
import com.braretix.coachsante.importer.mapping.DataType
import com.braretix.coachsante.importer.mapping.ImportSettings
import com.braretix.coachsante.importer.mapping.RecordIds
import java.time.LocalDate
import java.time.ZoneId

/**
 * Requête d'import — décrit QUOI lire et COMMENT filtrer. Elle voyage intégralement dans
 * WorkManager ([toData]/[fromData]).
 *
 * L'[uri] désigne le fichier à lire.
 */
data class ImportRequest(
    val uri: String,
    val fileSize: Long,
    val settings: ImportSettings,
) {
    /**
     * Empreinte du travail : SHA-256 de l'[uri], de la taille et de [ImportSettings.fingerprint].
     */
    fun fingerprint(): String = RecordIds.sha256("$uri|$fileSize|${settings.fingerprint()}")

    /**
     * A null start date is stored as an empty string. When sources is null, allSources carries
     * that fact, so "all sources" stays distinct from an empty set.
     */
    fun toData(): Data = workDataOf(
        KEY_URI to uri,
        KEY_SIZE to fileSize,
        KEY_TYPES to settings.types.joinToString(",") { it.name },
        KEY_START to (settings.startDate?.toString() ?: ""),
        KEY_END to settings.endDate.toString(),
        KEY_SOURCES to settings.sources?.joinToString(SEP),
        KEY_ALL_SOURCES to (settings.sources == null),
        KEY_ZONE to settings.zone.id,
    )

    companion object {
        fun fromData(data: Data): ImportRequest {
            // A missing key or an unmatched name yields no type, so an empty or unknown list
            // becomes an empty set.
            val types = data.getString(KEY_TYPES).orEmpty()
                .split(",")
                .mapNotNull { name -> DataType.entries.firstOrNull { it.name == name } }
                .toSet()
            // An absent flag defaults to true, meaning all sources.
            val sources = if (data.getBoolean(KEY_ALL_SOURCES, true)) {
                null
            } else {
                // Empty pieces are dropped, so an empty set is read back as an empty set.
                data.getString(KEY_SOURCES).orEmpty().split(SEP).filter { it.isNotEmpty() }.toSet()
            }
            // A missing uri or end date throws IllegalArgumentException. A missing size becomes
            // -1. A missing zone falls back to the device's default.
            return ImportRequest(
                uri = requireNotNull(data.getString(KEY_URI)) { "URI manquante" },
                fileSize = data.getLong(KEY_SIZE, -1L),
                settings = ImportSettings(
                    types = types,
                    startDate = data.getString(KEY_START)?.takeIf { it.isNotEmpty() }?.let(LocalDate::parse),
                    endDate = LocalDate.parse(requireNotNull(data.getString(KEY_END))),
                    sources = sources,
                    zone = ZoneId.of(data.getString(KEY_ZONE) ?: ZoneId.systemDefault().id),
                ),
            )
        }

        // A control character rather than a comma, so source names that contain commas split back
        // intact.
        private const val SEP = "\u001F"
        private const val KEY_URI = "uri"
        private const val KEY_SIZE = "size"
        private const val KEY_TYPES = "types"
        private const val KEY_START = "start"
        private const val KEY_END = "end"
        private const val KEY_SOURCES = "sources"
        private const val KEY_ALL_SOURCES = "allSources"
        private const val KEY_ZONE = "zone"
    }
}
