package com.braretix.coachsante.importer.parser

import com.google.common.io.CountingInputStream
import java.io.Closeable
import java.io.InputStream

/**
 * What [ExportSource.open] returns: a stream over the XML bytes plus the size info
 * needed for progress reporting and the originating entry name for diagnostics.
 *
 * [totalBytes] is the expected byte count for progress (the compressed size for a zip
 * entry opened through its central directory), or -1 when it can't be told up-front.
 *
 * [bytesRead] reads from a shared [CountingInputStream] placed below the
 * BufferedInputStream / ZipInputStream layers.
 */
class OpenedExport(
    val xml: InputStream,
    val entryName: String,
    val totalBytes: Long,
    private val counter: CountingInputStream,
    private val closeables: List<Closeable>,
) : Closeable {

    /**
     * Counts bytes pulled below the buffering layers, so it can lead the parser's position by up
     * to one buffer.
     */
    val bytesRead: Long get() = counter.count

    override fun close() {
        // Closes in reverse order and ignores each failure, so one failing close never skips the
        // rest.
        for (c in closeables.asReversed()) runCatching { c.close() }
    }
}
