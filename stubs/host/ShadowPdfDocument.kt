// Host stand-in (Robolectric): android.graphics.pdf.PdfDocument is backed by native Skia PDF code that Robolectric does
// not provide in any graphics mode (its native runtime has no PdfDocument functions), so a real PdfDocument is "closed"
// from birth and startPage throws. This shadow keeps PdfDocument's contract (one open page at a time, pages finished
// before writing, nothing after close) and gives each page a Canvas drawn onto a Bitmap of the page's size; writeTo
// writes a valid PDF with one page per finished page, each page carrying its Bitmap as an image.
// Named in src/test/resources/robolectric.properties, so every test and the start have it.
package com.braretix.coachsante.stubs.host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.zip.DeflaterOutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private var closed = false
    private var current: PdfDocument.Page? = null
    private var currentBitmap: Bitmap? = null
    private val pages = mutableListOf<Pair<PdfDocument.PageInfo, Bitmap>>()

    @Implementation
    protected fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        check(!closed) { "document is closed!" }
        check(current == null) { "Previous page not finished!" }
        val bmp = Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp).also { it.drawColor(Color.WHITE) }
        val page = ReflectionHelpers.callConstructor(PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, canvas), ClassParameter.from(PdfDocument.PageInfo::class.java, info))
        current = page; currentBitmap = bmp
        return page
    }

    @Implementation
    protected fun finishPage(page: PdfDocument.Page?) {
        check(!closed) { "document is closed!" }
        requireNotNull(page) { "page cannot be null" }
        require(page === current) { "invalid page" }
        pages += page.info to currentBitmap!!
        ReflectionHelpers.callInstanceMethod<Any>(page, "finish")
        current = null; currentBitmap = null
    }

    @Implementation
    protected fun getPages(): List<PdfDocument.PageInfo> = pages.map { it.first }

    @Implementation
    protected fun writeTo(out: OutputStream?) {
        check(!closed) { "document is closed!" }
        check(current == null) { "Current page not finished!" }
        requireNotNull(out) { "out cannot be null!" }
        out.write(pdf())
    }

    @Implementation
    protected fun close() {
        check(current == null) { "Current page not finished!" }
        closed = true
    }

    /** A PDF 1.4 file: catalog, page tree, then per page a page object, its content stream and its image. */
    private fun pdf(): ByteArray {
        val buf = ByteArrayOutputStream()
        val offsets = mutableListOf<Int>()
        fun obj(body: ByteArray) {
            offsets += buf.size()
            buf.write("${offsets.size} 0 obj\n".toByteArray()); buf.write(body); buf.write("\nendobj\n".toByteArray())
        }
        fun stream(dict: String, data: ByteArray) =
            "<< $dict /Length ${data.size} >>\nstream\n".toByteArray() + data + "\nendstream".toByteArray()
        buf.write("%PDF-1.4\n".toByteArray())
        val kids = pages.indices.joinToString(" ") { "${3 + it * 3} 0 R" }
        obj("<< /Type /Catalog /Pages 2 0 R >>".toByteArray())
        obj("<< /Type /Pages /Kids [$kids] /Count ${pages.size} >>".toByteArray())
        pages.forEachIndexed { i, (info, bmp) ->
            val page = 3 + i * 3
            val w = info.pageWidth; val h = info.pageHeight
            obj(("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $w $h] /Resources << /XObject << /Im0 ${page + 2} 0 R >> >>" +
                " /Contents ${page + 1} 0 R >>").toByteArray())
            obj(stream("", "q $w 0 0 $h 0 0 cm /Im0 Do Q".toByteArray()))
            val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
            val raw = ByteArray(px.size * 3)
            px.forEachIndexed { k, p -> raw[3 * k] = (p shr 16).toByte(); raw[3 * k + 1] = (p shr 8).toByte(); raw[3 * k + 2] = p.toByte() }
            val rgb = ByteArrayOutputStream().also { z -> DeflaterOutputStream(z).use { it.write(raw) } }.toByteArray()
            obj(stream("/Type /XObject /Subtype /Image /Width ${bmp.width} /Height ${bmp.height} /ColorSpace /DeviceRGB" +
                " /BitsPerComponent 8 /Filter /FlateDecode", rgb))
        }
        val xref = buf.size()
        buf.write("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n".toByteArray())
        offsets.forEach { buf.write("%010d 00000 n \n".format(it).toByteArray()) }
        buf.write("trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n".toByteArray())
        return buf.toByteArray()
    }
}
