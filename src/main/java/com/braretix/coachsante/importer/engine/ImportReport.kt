/*
 * Immutable snapshot of one import, built by from, which copies the per-type counters and errors
 * out of ImportStats. Duration and totals are derived when read, and toText renders them as a
 * plain-text summary, formatting time through formatDuration.
 */
package com.braretix.coachsante.importer.engine

import com.braretix.coachsante.importer.mapping.DataType
import com.braretix.coachsante.importer.mapping.SkipReason
import java.time.Duration
import java.time.Instant

/**
 * Rapport passif d'un import, dérivé des compteurs + avertissements.
 */
data class ImportReport(
    val status: Status,
    val message: String?,
    val startedAt: Instant,
    val finishedAt: Instant,
    val entryName: String?,
    val lines: List<Line>,
    val errors: List<String>,
    val errorCount: Long
) {
    enum class Status { SUCCESS, CANCELLED, FAILED }

    data class Line(
        val dataType: DataType,
        val planned: Long,
        val written: Long,
        val failed: Long,
        val skipped: Map<SkipReason, Long>
    )

    val duration: Duration get() = Duration.between(startedAt, finishedAt)
    val totalWritten: Long get() = lines.sumOf { it.written }
    /**
     * Adds every skip reason of every line; with no lines the total is 0.
     */
    val totalSkipped: Long get() = lines.sumOf { line -> line.skipped.values.sum() }
    val totalFailed: Long get() = lines.sumOf { it.failed }

    /** Résumé en texte brut, partageable. */
    fun toText(): String = buildString {
        appendLine("=== Résumé ===")
        // The dash and message are appended only when a message is present.
        appendLine("Statut : $status${if (message != null) " — $message" else ""}")
        appendLine("Fichier : ${entryName ?: "?"}")
        appendLine("Durée : ${formatDuration(duration)}")
        for (line in lines) {
            val skippedTotal = line.skipped.values.sum()
            appendLine("${line.dataType.label} : ${line.written} écrits, ${line.failed} refusés, $skippedTotal ignorés")
            for ((reason, count) in line.skipped) appendLine("    - ${reason.label} : $count")
        }
        // This total line lists skipped before refused, the reverse of the per-type lines above.
        appendLine("Total : $totalWritten écrits, $totalSkipped ignorés, $totalFailed refusés")
    }

    companion object {
        fun from(stats: ImportStats, status: Status, message: String?): ImportReport {
            val start = stats.startedAt
            // Stats not yet finished take the current time as the end, so a cancelled or running
            // import still gets a duration.
            val end = stats.finishedAt ?: Instant.now()
            // toMap copies each skip map so later counter changes don't alter the report; line
            // order follows stats.types.
            val timeline = stats.types.map { (type, s) ->
                Line(type, s.planned, s.written, s.failed, s.skipped.toMap())
            }
            return ImportReport(
                status = status,
                message = message,
                startedAt = start,
                finishedAt = end,
                entryName = stats.entryName,
                lines = timeline,
                errors = stats.errors.toList(),
                errorCount = stats.errorCount
            )
        }

        /**
         * Above an hour seconds are dropped: 3725 s gives "1 h 02 min", while 95 s gives "1 min 35
         * s".
         */
        fun formatDuration(d: Duration): String {
            val s = d.seconds
            return if (s >= 3600) "%d h %02d min".format(s / 3600, (s % 3600) / 60)
            else "%d min %02d s".format(s / 60, s % 60)
        }
    }
}
