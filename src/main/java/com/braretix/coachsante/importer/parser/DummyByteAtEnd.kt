/*
 * Wraps a stream so that, after the source ends, exactly one extra 0x00 byte is returned before
 * end-of-stream. Both read methods share the dummySent flag, so the byte appears only once.
 */
package com.braretix.coachsante.importer.parser

import java.io.InputStream

// ---------------------------------------------------------------------------
// DummyByteAtEnd — once the wrapped stream reaches its end, returns a single
//                  0x00 byte before reporting EOF.
// ---------------------------------------------------------------------------

internal class DummyByteAtEnd(private val input: InputStream) : InputStream() {

    private var dummySent = false

    override fun read(): Int {
        val b = input.read()
        if (b >= 0) return b
        return if (!dummySent) { dummySent = true; 0 } else -1
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        val n = input.read(b, off, len)
        if (n >= 0) return n
        // A zero-length request cannot hold the byte, so the byte is kept for a later call with
        // len > 0.
        if (!dummySent && len > 0) {
            dummySent = true
            b[off] = 0
            return 1
        }
        return -1
    }

    override fun close() = input.close()
}
