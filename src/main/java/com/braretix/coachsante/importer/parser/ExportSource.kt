/*
 * Opens a user-picked export and returns an OpenedExport whose stream yields the main XML bytes,
 * together with a byte counter and an expected total for progress. open reads the display name and
 * size, opens a read-only descriptor and checks the first four bytes for the zip local-header
 * signature. A zip is read through its central directory, or scanned sequentially with a
 * ZipInputStream if the directory can't be read. Any other file is streamed straight from the
 * descriptor. If the descriptor can't be repositioned, the file's extension decides, and a fresh
 * ContentResolver stream is used.
 */
package com.braretix.coachsante.importer.parser

import com.google.common.io.CountingInputStream
import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.BufferedInputStream
import java.io.IOException
import java.util.zip.ZipInputStream

/**
 * Opens a picked Health export, whether it is a `.zip` or a loose XML file. Callers should
 * never special-case this distinction.
 *
 * Memory model:
 *  - zip: [ZipCentralDirectory] reads the zip's central directory over the file channel and
 *    streams the main XML entry; if that fails, the zip is scanned sequentially with a
 *    [ZipInputStream].
 *  - raw xml: wrapped with [BufferedInputStream] over the file or ContentResolver stream.
 */
object ExportSource {

    fun describe(context: Context, uri: Uri): PickedFileInfo {
        // These defaults stay when the provider returns no row, lacks the column or holds null
        // there: the last path segment (or "export"), and -1 for an unknown size.
        var name = uri.lastPathSegment ?: "export"
        var size = -1L
        context.contentResolver.query(
            uri,
            arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
            null,
            null,
            null,
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                val nameIdx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                val sizeIdx = cursor.getColumnIndex(OpenableColumns.SIZE)
                if (nameIdx >= 0 && !cursor.isNull(nameIdx)) name = cursor.getString(nameIdx)
                if (sizeIdx >= 0 && !cursor.isNull(sizeIdx)) size = cursor.getLong(sizeIdx)
            }
        }
        return PickedFileInfo(displayName = name, size = size)
    }

    @Throws(IOException::class)
    fun open(context: Context, uri: Uri): OpenedExport {
        val info = describe(context, uri)
        val pfd = context.contentResolver.openFileDescriptor(uri, "r")
            ?: throw IOException("Impossible d'ouvrir le fichier")
        // A failure while sniffing closes the descriptor before rethrowing, since nothing else
        // holds it yet.
        val magic = try {
            sniffMagic(pfd)
        } catch (e: Exception) {
            pfd.close()
            throw e
        }
        if (magic == null) {
            // Stream not seekable — fall back to extension-based dispatch
            // and a raw stream we can auto-buffer.
            pfd.close()
            return if (info.displayName.lowercase().endsWith(".zip")) {
                openZipSequential(context, uri, info)
            } else {
                openXmlStream(context, uri, info)
            }
        }
        // From here the opener takes the descriptor; if it throws (for example when the zip has no
        // XML entry), the descriptor is closed here, quietly, so the original error is the one
        // rethrown.
        return try {
            if (magic) openZip(context, uri, pfd, info) else openXml(pfd, info)
        } catch (e: Exception) {
            runCatching { pfd.close() }
            throw e
        }
    }

    /** null when the stream isn't seekable. */
    private fun sniffMagic(pfd: ParcelFileDescriptor): Boolean? {
        val fis = java.io.FileInputStream(pfd.fileDescriptor)
        val header = ByteArray(4)
        return try {
            // Positioning the channel throws IOException on unseekable descriptors such as pipes,
            // which yields null; the second reset leaves offset 0 for the reader that follows.
            fis.channel.position(0)
            val read = fis.read(header)
            fis.channel.position(0)
            read == 4 &&
                header[0] == 'P'.code.toByte() &&
                header[1] == 'K'.code.toByte() &&
                header[2] == 0x03.toByte() &&
                header[3] == 0x04.toByte()
        } catch (e: IOException) {
            null
        }
    }

    @Throws(IOException::class)
    private fun openXmlStream(context: Context, uri: Uri, info: PickedFileInfo): OpenedExport {
        val raw = context.contentResolver.openInputStream(uri)
            ?: throw IOException("Impossible d'ouvrir le fichier")
        // The counter sits under the buffer, so bytesRead counts bytes pulled from the provider,
        // which can run ahead of what the parser has consumed by up to the buffer size.
        val counter = CountingInputStream(raw)
        val buffered = counter.buffered(256 * 1024)
        return OpenedExport(
            xml = buffered,
            entryName = info.displayName,
            totalBytes = info.size,
            counter = counter,
            closeables = listOf(buffered),
        )
    }

    private fun openXml(pfd: ParcelFileDescriptor, info: PickedFileInfo): OpenedExport {
        val fis = java.io.FileInputStream(pfd.fileDescriptor)
        kotlin.runCatching { fis.channel.position(0) }
        val counter = CountingInputStream(fis)
        val buffered = counter.buffered(bufferSize = 256 * 1024)
        // A provider size of 0 or -1 is not used; for example, 0 falls through to the descriptor's
        // statSize, and -1 results if that call fails too.
        val total = if (info.size > 0) info.size else kotlin.runCatching { pfd.statSize }.getOrDefault(-1L)
        return OpenedExport(
            xml = buffered,
            entryName = info.displayName,
            totalBytes = total,
            counter = counter,
            closeables = listOf(buffered, pfd),
        )
    }

    @Throws(IOException::class)
    private fun openZip(
        context: Context,
        uri: Uri,
        pfd: ParcelFileDescriptor,
        info: PickedFileInfo,
    ): OpenedExport {
        val fis = java.io.FileInputStream(pfd.fileDescriptor)
        val directory = try {
            ZipCentralDirectory.read(fis.channel)
        } catch (e: IOException) {
            // An unreadable central directory abandons the seekable path and rescans the zip from
            // a fresh stream.
            pfd.close()
            return openZipSequential(context, uri, info)
        }
        val entry = ZipCentralDirectory.pickMainXml(directory.entries)
            ?: throw IOException("Aucun fichier XML d'export trouvé dans le zip (export.xml / exportation.xml)")
        val (innerRaw, counter) = directory.open(entry)
        val buffered = innerRaw.buffered(256 * 1024)
        return OpenedExport(
            xml = buffered,
            entryName = entry.name,
            totalBytes = entry.compressedSize, // Zip→ we track compressed bytes being consumed
            counter = counter,
            closeables = listOf(buffered, fis, pfd),
        )
    }

    @Throws(IOException::class)
    private fun openZipSequential(
        context: Context,
        uri: Uri,
        info: PickedFileInfo,
    ): OpenedExport {
        val raw = context.contentResolver.openInputStream(uri)
            ?: throw IOException("Impossible d'ouvrir le fichier")
        // Counting raw zip bytes means bytesRead includes any entries skipped before the XML,
        // matching totalBytes, which here is the whole file size.
        val counter = CountingInputStream(raw)
        val zis = ZipInputStream(counter.buffered(256 * 1024))
        // Entries are walked in stored order and the first non-directory candidate wins; the
        // ZipInputStream itself is returned, so reads yield only that entry's inflated bytes.
        var entry = zis.nextEntry
        while (entry != null) {
            if (!entry.isDirectory && ZipCentralDirectory.isMainXmlCandidate(entry.name)) {
                return OpenedExport(
                    xml = zis,
                    entryName = entry.name,
                    totalBytes = info.size,
                    counter = counter,
                    closeables = listOf(zis),
                )
            }
            entry = zis.nextEntry
        }
        zis.close()
        throw IOException("Aucun fichier XML d'export trouvé dans le zip")
    }
}
