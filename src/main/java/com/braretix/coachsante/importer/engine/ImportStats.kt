package com.braretix.coachsante.importer.engine

import com.braretix.coachsante.importer.mapping.DataType
import com.braretix.coachsante.importer.mapping.DeviceKind
import java.time.Instant
import java.time.OffsetDateTime

/**
 * Indicateurs d'un import en cours ou terminé.
 */
class ImportStats {
    /**
     * The sorted map makes types iterate in DataType declaration order.
     */
    val types: MutableMap<DataType, TypeStats> = sortedMapOf()

    /** Sources vues dans l'export, par nom. */
    val sources: MutableMap<String, SourceStats> = HashMap()

    var bytesRead: Long = 0
    var totalBytes: Long = -1       // -1 = taille inconnue
    var itemsRead: Long = 0
    var unsupportedRecords: Long = 0
    var errorCount: Long = 0
        private set
    val errors: MutableList<String> = ArrayList()

    /** Nom de l'entrée en cours de traitement. */
    var entryName: String? = null
    var startedAt: Instant = Instant.now()
    var finishedAt: Instant? = null

    fun type(dt: DataType): TypeStats = types.getOrPut(dt) { TypeStats() }

    fun observeSource(name: String, kind: DeviceKind, end: OffsetDateTime?) {
        val s = sources.getOrPut(name) { SourceStats(name = name, kind = kind) }
        s.count++
        if (kind == DeviceKind.WATCH) s.kind = DeviceKind.WATCH
        // Ends are compared as instants, so different offsets order correctly; latest keeps its
        // own offset.
        if (end != null && (s.latest == null || end.toInstant() > s.latest!!.toInstant())) s.latest = end
    }

    fun error(message: String) {
        // Only the first MAX_ERRORS messages are kept, but every call is counted: 250 errors keep
        // 200 messages with errorCount at 250.
        if (errors.size < MAX_ERRORS) errors.add(message)
        errorCount++
    }

    val totalWritten: Long get() = types.values.sumOf { it.written }
    val totalPlanned: Long get() = types.values.sumOf { it.planned }
    val totalSkipped: Long get() = types.values.sumOf { it.skippedTotal }
    val totalFailed: Long get() = types.values.sumOf { it.failed }

    companion object {
        /** On plafonne le détail conservé en mémoire — le compteur, lui, ne ment pas. */
        const val MAX_ERRORS = 200
    }
}
