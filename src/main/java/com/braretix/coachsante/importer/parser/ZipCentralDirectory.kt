package com.braretix.coachsante.importer.parser

import com.google.common.io.CountingInputStream
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.SeekableByteChannel
import java.util.zip.Inflater
import java.util.zip.InflaterInputStream

/**
 * Minimal random-access ZIP reader that streams a single entry out of a ZIP read over a
 * SeekableByteChannel, without extracting it to disk. The central directory is located from the
 * tail of the file, and the entry data is inflated as a stream.
 *
 * Supports stored + deflated entries and ZIP64 central directories.
 */
internal class ZipCentralDirectory private constructor(
    private val channel: SeekableByteChannel,
    val entries: List<Entry>,
) {

    data class Entry(
        val name: String,
        val method: Int,
        val compressedSize: Long,
        val uncompressedSize: Long,
        val localHeaderOffset: Long,
    ) {
        val isDirectory: Boolean get() = name.endsWith("/")
    }

    /**
     * Opens a streaming reader for [entry]. The returned [CountingInputStream] reports how many
     * compressed bytes have been pulled so far; the inflater may hold up to 64 KB buffered beyond
     * that, so the value is an approximation that converges to the true total at the end.
     * Caller must close the outer stream.
     */
    fun open(entry: Entry): Pair<InputStream, CountingInputStream> {
        val local = readAt(entry.localHeaderOffset, 30)
        if (local.int != LOCAL_SIG) throw IOException("En-tête local ZIP invalide pour ${entry.name}")
        val nameLen = local.getShort(26).toInt() and 0xFFFF
        val extraLen = local.getShort(28).toInt() and 0xFFFF
        // The local header's extra field can differ in length from the central directory's, so the
        // data offset uses the local lengths. For example, offset 100 with a 10-byte name and
        // 4-byte extra gives 100 + 30 + 10 + 4 = 144.
        val dataOffset = entry.localHeaderOffset + 30 + nameLen + extraLen

        val compressedIn = CountingInputStream(ChannelInputStream(channel, dataOffset, entry.compressedSize))
        val input: InputStream = when (entry.method) {
            METHOD_STORED -> compressedIn
            // Inflater(true) expects raw deflate data with no zlib header or trailer, which is how
            // ZIP stores deflated entries. The 64 KB buffer is the read-ahead that the open() note
            // warns about.
            METHOD_DEFLATED -> object : InflaterInputStream(DummyByteAtEnd(compressedIn), Inflater(true), 65536) {
                override fun close() { try { super.close() } finally { inf.end() } }
            }
            else -> throw IOException("Méthode de compression ZIP non prise en charge (${entry.method})")
        }
        return input to compressedIn
    }

    private fun readAt(position: Long, size: Int): ByteBuffer = readAt(channel, position, size)

    companion object {
        const val METHOD_STORED = 0
        const val METHOD_DEFLATED = 8

        private const val LOCAL_SIG = 0x04034b50
        private const val CENTRAL_SIG = 0x02014b50
        private const val EOCD_SIG = 0x06054b50
        private const val ZIP64_LOCATOR_SIG = 0x07064b50
        private const val ZIP64_EOCD_SIG = 0x06064b50

        // Cap on how much central-directory data we'll materialise in one buffer (256 MiB)
        private const val MAX_CENTRAL_DIRECTORY = 256L * 1024 * 1024

        fun read(channel: SeekableByteChannel): ZipCentralDirectory {
            val size = channel.size()
            if (size < 22) throw IOException("Fichier trop petit pour être un ZIP")

            // End of central directory record (22 bytes + up to 64 KiB comment) plus the 20-byte ZIP64 locator.
            val tailLen = minOf(size, 22L + 0xFFFF + 20).toInt()
            val tail = readAt(channel, size - tailLen, tailLen)
            var eocdOffset = -1
            // The scan runs backwards from the last spot where a 22-byte record fits, so the
            // record nearest the end of the file wins.
            for (i in tailLen - 22 downTo 0) {
                if (tail.getInt(i) == EOCD_SIG) { eocdOffset = i; break }
            }
            if (eocdOffset < 0) throw IOException("Fin de répertoire central ZIP introuvable")

            var totalEntries = (tail.getShort(eocdOffset + 10).toInt() and 0xFFFF).toLong()
            var cdSize = tail.getInt(eocdOffset + 12).toLong() and 0xFFFFFFFFL
            var cdOffset = tail.getInt(eocdOffset + 16).toLong() and 0xFFFFFFFFL

            // ZIP64: locator sits immediately before the EOCD record.
            val locatorPos = eocdOffset - 20
            // This guard prevents reading before the start of tail when the EOCD sits near the
            // front of the buffer.
            if (locatorPos >= 0 && tail.getInt(locatorPos) == ZIP64_LOCATOR_SIG) {
                val zip64EocdOffset = tail.getLong(locatorPos + 8)
                val z = readAt(channel, zip64EocdOffset, 56)
                if (z.getInt(0) != ZIP64_EOCD_SIG) throw IOException("ZIP64 invalide")
                totalEntries = z.getLong(32)
                cdSize = z.getLong(40)
                cdOffset = z.getLong(48)
            }
            // This cap also keeps the toInt() below from overflowing.
            if (cdSize > MAX_CENTRAL_DIRECTORY) throw IOException("Répertoire central ZIP trop gros")

            val cd = readAt(channel, cdOffset, cdSize.toInt())
            // The capacity is capped so a huge entry count cannot force a huge up-front
            // allocation. The loop below does not depend on totalEntries.
            val entries = ArrayList<Entry>(minOf(totalEntries, 100_000L).toInt())
            var p = 0
            // Parsing stops at the first record without the central signature, or when a 46-byte
            // fixed header no longer fits.
            while (p + 46 <= cd.limit() && cd.getInt(p) == CENTRAL_SIG) {
                val method = cd.getShort(p + 10).toInt() and 0xFFFF
                var compressed = cd.getInt(p + 20).toLong() and 0xFFFFFFFFL
                var uncompressed = cd.getInt(p + 24).toLong() and 0xFFFFFFFFL
                val nameLen = cd.getShort(p + 28).toInt() and 0xFFFF
                val extraLen = cd.getShort(p + 30).toInt() and 0xFFFF
                val commentLen = cd.getShort(p + 32).toInt() and 0xFFFF
                var localOffset = cd.getInt(p + 42).toLong() and 0xFFFFFFFFL

                val nameBytes = ByteArray(nameLen)
                cd.position(p + 46); cd.get(nameBytes)
                val name = String(nameBytes, Charsets.UTF_8)

                // Pull ZIP64 extended sizes out of the extra field when the 32-bit fields are sentinel-valued.
                var e = p + 46 + nameLen
                val extraEnd = e + extraLen
                while (e + 4 <= extraEnd) {
                    val id = cd.getShort(e).toInt() and 0xFFFF
                    val len = cd.getShort(e + 2).toInt() and 0xFFFF
                    if (id == 0x0001) {
                        var q = e + 4
                        // The ZIP64 extra field holds only the values whose 32-bit field is
                        // 0xFFFFFFFF, in this fixed order. That is why q advances only after a
                        // value is taken, and each read stays within len.
                        if (uncompressed == 0xFFFFFFFFL && q + 8 <= e + 4 + len) { uncompressed = cd.getLong(q); q += 8 }
                        if (compressed == 0xFFFFFFFFL && q + 8 <= e + 4 + len) { compressed = cd.getLong(q); q += 8 }
                        if (localOffset == 0xFFFFFFFFL && q + 8 <= e + 4 + len) { localOffset = cd.getLong(q) }
                    }
                    e += 4 + len
                }

                entries.add(Entry(name, method, compressed, uncompressed, localOffset))
                p += 46 + nameLen + extraLen + commentLen
            }
            return ZipCentralDirectory(channel, entries)
        }

        /**
         * Picks the largest non-directory entry accepted by [isMainXmlCandidate], or null if none is.
         */
        fun pickMainXml(entries: List<Entry>): Entry? {
            val xmlEntries = entries.filter { entry -> isMainXmlCandidate(entry.name) && !entry.isDirectory }
            // On equal sizes, the first such entry in list order is returned.
            return xmlEntries.maxByOrNull { it.uncompressedSize }
        }

        /**
         * Accepts .xml paths at most one level deep, skipping macOS metadata ("__MACOSX/", "._" files),
         * anything under workout-routes/ and per-day "*_cda.xml" documents.
         */
        fun isMainXmlCandidate(path: String): Boolean {
            val lower = path.lowercase()
            if (!lower.endsWith(".xml")) return false
            if (lower.startsWith("__macosx/") || lower.contains("/._")) return false
            if (lower.contains("workout-routes/")) return false
            if (lower.substringAfterLast('/').endsWith("_cda.xml")) return false
            // Trailing slashes are ignored, so "a/b.xml" has depth 1 and is accepted, while
            // "a/b/c.xml" has depth 2 and is rejected.
            val depth = path.trimEnd('/').count { it == '/' }
            return depth <= 1
        }

        private fun readAt(channel: SeekableByteChannel, position: Long, size: Int): ByteBuffer {
            val buf = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)
            channel.position(position)
            while (buf.hasRemaining()) {
                if (channel.read(buf) < 0) throw IOException("Fin de fichier ZIP inattendue")
            }
            // The flip rewinds to 0, so relative reads such as local.int start at the first byte
            // read.
            buf.flip()
            return buf
        }
    }
}
