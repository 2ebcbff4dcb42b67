/*
 * Presents the byte window [start, start+length) of a seekable channel as an InputStream. Each
 * read moves the channel back to this stream's own position first, so the result does not depend
 * on where other code left the channel.
 */
package com.braretix.coachsante.importer.parser

import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.channels.SeekableByteChannel

// ---------------------------------------------------------------------------
// ChannelInputStream — bridges a SeekableByteChannel to InputStream
//
// Reads the byte range [start, start+length) from the channel and exposes it
// as a plain InputStream.
// ---------------------------------------------------------------------------

internal class ChannelInputStream(
    private val channel: SeekableByteChannel,
    start: Long,
    length: Long,
) : InputStream() {

    private var position = start
    private var remaining = length
    private val single = ByteArray(1)

    /**
     * Masks the byte to 0..255 so that a data byte 0xFF returns 255 rather than looking like
     * end-of-stream.
     */
    override fun read(): Int = if (read(single, 0, 1) < 0) -1 else single[0].toInt() and 0xFF

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (remaining <= 0) return -1
        // Caps the request at what is left in the window: with len 8192 and remaining 100, at most
        // 100 bytes are read.
        val toRead = minOf(len.toLong(), remaining).toInt()
        val buf = ByteBuffer.wrap(b, off, toRead)
        channel.position(position)
        val n = channel.read(buf)
        if (n < 0) return -1
        position += n
        remaining -= n
        return n
    }

    /**
     * Clamps to Int.MAX_VALUE so that windows over 2 GB do not overflow.
     */
    override fun available(): Int = minOf(remaining, Int.MAX_VALUE.toLong()).toInt()
}
