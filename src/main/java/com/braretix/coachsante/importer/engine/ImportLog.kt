/*
 * Writes timestamped lines and indented, unstamped detail lines to a UTF-8 file, buffered until
 * flush or close. Details are counted; past the cap one notice line is written and later details
 * are dropped, while plain lines have no cap. Every method synchronizes on the instance, so
 * concurrent callers never interleave.
 */
package com.braretix.coachsante.importer.engine

import java.io.BufferedWriter
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlin.text.Charsets

/**
 * Human-readable import journal, overwritten on each import.
 *
 * Detailed lines are capped at [maxDetailLines]; after that a single
 * truncation notice is written.
 */
class ImportLog(
    private val file: File,
    private val maxDetailLines: Int = 5000
) : Closeable {

    /**
     * Opening happens in the constructor and truncates any earlier journal at once.
     */
    private val writer = BufferedWriter(OutputStreamWriter(FileOutputStream(file, false), Charsets.UTF_8))
    private var detailLines = 0
    private var truncated = false

    @Synchronized
    fun line(message: String) {
        writer.write("[${LocalDateTime.now().format(TIME)}] $message")
        writer.newLine()
    }

    /** Detailed line. Counted against [maxDetailLines]. */
    @Synchronized
    fun detail(message: String) {
        // With the default cap of 5000, the 5001st call writes the notice and every later call
        // returns without writing.
        if (detailLines >= maxDetailLines) {
            if (!truncated) {
                truncated = true
                line("… journal détaillé tronqué après $maxDetailLines lignes (les compteurs restent exacts)")
            }
            return
        }
        detailLines++
        writer.write("    $message")
        writer.newLine()
    }

    @Synchronized
    fun flush() = writer.flush()

    @Synchronized
    override fun close() {
        // Failures during the final flush or close are swallowed, so closing never throws.
        runCatching { writer.close() }
    }

    companion object {
        const val FILE_NAME = "import_log.txt"
        private val TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    }
}
