package com.braretix.coachsante.importer.parser

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.io.SequenceInputStream

// ---------------------------------------------------------------------------
// DoctypeStripper — removes the <!DOCTYPE ...> declaration from an XML stream
//
// The stripper detects the end of the declaration (the closing > directly, or
// the closing > after an internal subset [...]) and removes the whole
// declaration, including any internal subset.
// ---------------------------------------------------------------------------

object DoctypeStripper {

    // Number of leading bytes searched for the DOCTYPE marker (8 KB).
    private const val DOCTYPE_SEARCH_WINDOW = 8_192

    // Maximum total header size that we will buffer before giving up (4 MB).
    private const val MAX_HEADER = 4 * 1024 * 1024

    private const val CHUNK = 64 * 1024

    /**
     * Wraps [input] so that an XML DOCTYPE declaration, including any
     * internal subset (`<!DOCTYPE name [ ... ]>`), is replaced with nothing,
     * keeping the rest of the stream intact. Passes the bytes through unchanged
     * if no DOCTYPE marker is found within [DOCTYPE_SEARCH_WINDOW] bytes.
     *
     * The returned stream owns [input]; closing it closes the underlying source.
     */
    fun strip(input: InputStream): InputStream {
        var head = ByteArray(CHUNK)
        var len = fill(input, head, 0, head.size)

        val doctypeMarker = "<!DOCTYPE".toByteArray()
        val startIdx = indexOf(head, len, doctypeMarker, 0, minOf(len, DOCTYPE_SEARCH_WINDOW))
        if (startIdx < 0) {
            return SequenceInputStream(ByteArrayInputStream(head, 0, len), input)
        }

        while (true) {
            val endIdx = findDoctypeEnd(head, len, startIdx)
            if (endIdx >= 0) {
                val cleaned = ByteArray(len - (endIdx - startIdx)).also { dst ->
                    head.copyInto(dst, 0, 0, startIdx)
                    head.copyInto(dst, startIdx, endIdx, len)
                }
                return SequenceInputStream(ByteArrayInputStream(cleaned), input)
            }
            // DOCTYPE close not found in buffered data — grow the buffer.
            if (len >= head.size && head.size < MAX_HEADER) {
                head = head.copyOf(minOf(head.size * 2, MAX_HEADER))
                len += fill(input, head, len, head.size - len)
            } else {
                // Stream ended or buffer limit reached: give up and pass through unchanged.
                return SequenceInputStream(ByteArrayInputStream(head, 0, len), input)
            }
        }
    }

    // Returns the index AFTER the closing > of the DOCTYPE starting at startIdx, or -1.
    private fun findDoctypeEnd(buf: ByteArray, len: Int, startIdx: Int): Int {
        var i = startIdx + "<!DOCTYPE".length
        // Scan for the start of the internal subset ([) or a bare > (no subset).
        while (i < len) {
            val ch = buf[i].toInt().toChar()
            when {
                ch == '>' -> return i + 1          // DOCTYPE without internal subset
                ch == '[' -> break                  // internal subset found
                else -> i++
            }
        }
        if (i >= len) return -1

        // Skip past [
        i++
        while (i < len) {
            if (buf[i].toInt() != ']'.code) { i++; continue }
            // Found ] — skip whitespace then expect >
            var j = i + 1
            while (j < len && buf[j].toInt().toChar().isWhitespace()) j++
            return when {
                j < len && buf[j].toInt() == '>'.code -> j + 1
                j >= len -> -1                       // not enough data yet
                else -> { i++; continue }            // stray ] in subset, keep scanning
            }
        }
        return -1
    }

    private fun fill(input: InputStream, buf: ByteArray, off: Int, len: Int): Int {
        var total = 0
        while (total < len) {
            val n = input.read(buf, off + total, len - total)
            if (n < 0) break
            total += n
        }
        return total
    }

    private fun indexOf(buf: ByteArray, len: Int, needle: ByteArray, from: Int, to: Int): Int {
        val clampedTo = minOf(to, len)
        outer@ for (i in from..(clampedTo - needle.size)) {
            for (k in needle.indices) {
                if (buf[i + k] != needle[k]) continue@outer
            }
            return i
        }
        return -1
    }
}
