/*
 * Turns text content into files under an exports folder, choosing an extension, a non-clashing
 * file name and a writer per format. PDF output and page bitmaps share layoutPages, which turns
 * markdown-like lines into one styled StaticLayout and slices it greedily into A4 pages. It hands
 * each page to a callback together with a draw function. writePdf feeds those pages to a
 * PdfDocument, while renderPages paints them onto scaled white bitmaps, so both produce the same
 * pagination.
 */
package com.braretix.coachsante.ai

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.text.Layout
import android.text.SpannableStringBuilder
import android.text.StaticLayout
import android.text.TextPaint
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import java.io.File
import java.io.FileOutputStream

/** Writes documents into files under filesDir/exports/. Unknown formats fall back to .txt. */
object Exports {
    val FORMATS = listOf("pdf", "csv", "html", "", "txt")

    /**
     * Matching ignores case, and any extension not listed, including txt, yields text/plain; it
     * also covers extensions that write never produces.
     */
    fun mime(ext: String) = when (ext.lowercase()) {
        "pdf" -> "application/pdf"
        "csv" -> "text/csv"
        "html", "htm" -> "text/html"
        "md" -> "text/markdown"
        "png" -> "image/png"
        "jpg", "jpeg" -> "image/jpeg"
        "json" -> "application/json"
        else -> "text/plain"
    }

    /**
     * Truncation to 60 characters happens after the replacements, and a blank result becomes
     * "document".
     */
    fun safeName(name: String): String =
        name.trim().replace("".toRegex(), "").replace("".toRegex(), "_").take(60)
            .ifBlank { "document" }

    /**
     * Numbering starts at 2, so if report.pdf exists the next file is report_2.pdf, then
     * report_3.pdf.
     */
    fun target(filesDir: File, name: String, ext: String): File {
        val dir = File(filesDir, "exports").apply { mkdirs() }
        var out = File(dir, "${safeName(name)}.$ext")
        var i = 2
        while (out.exists()) { out = File(dir, "${safeName(name)}_$i.$ext"); i++ }
        return out
    }

    /** Writes [content] in [format] and returns the path relative to filesDir. */
    fun write(filesDir: File, format: String, name: String, content: String, title: String = name): String {
        // Matching is case-insensitive, so "PDF" gives pdf while an unlisted format such as "docx"
        // gives txt.
        val ext = format.lowercase().takeIf { it in FORMATS } ?: "txt"
        val out = target(filesDir, name, ext)
        // HTML content is wrapped in a minimal French-language page unless it already contains
        // "<html" in any case; the page title uses name, not title.
        when (ext) {
            "pdf" -> writePdf(out, title, content)
            "html" -> out.writeText(
                if (content.contains("<html", true)) content
                else "<!doctype html><html lang=\"fr\"><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>$name</title></head><body>$content</body></html>",
            )
            "csv" -> out.writeBytes(byteArrayOf() + content.toByteArray(Charsets.UTF_8))
            else -> out.writeText(content)
        }
        // The returned name includes any numeric suffix added by target, so callers should keep
        // this path rather than rebuild it.
        return "exports/${out.name}"
    }

    /** Paginated A4 PDF; the title heads the first page. */
    private fun writePdf(out: File, title: String, content: String) {
        // Each page is started with its 1-based number, drawn and finished before the next starts,
        // and all pages are finished before writeTo.
        val doc = PdfDocument()
        layoutPages(title, content) { pageNo, draw ->
            val page = doc.startPage(PdfDocument.PageInfo.Builder(pageW, pageH, pageNo).create())
            draw(page.canvas)
            doc.finishPage(page)
        }
        FileOutputStream(out).use { doc.writeTo(it) }
        doc.close()
    }

    /** Renders the document to A4 page bitmaps (same pagination as the PDF). */
    fun renderPages(title: String, content: String, scale: Float = 2f): List<Bitmap> {
        // With the default scale 2 each bitmap is 1190 by 1684 pixels; the canvas is scaled back
        // so drawing uses PDF point coordinates, and it is filled white first.
        val pages = ArrayList<Bitmap>()
        layoutPages(title, content) { _, draw ->
            val bmp = Bitmap.createBitmap((pageW * scale).toInt(), (pageH * scale).toInt(), Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            canvas.drawColor(Color.WHITE)
            canvas.scale(scale, scale)
            draw(canvas)
            pages += bmp
        }
        return pages
    }

    /**
     * A4 size in PostScript points.
     */
    private const val pageW = 595
    private const val pageH = 842

    /** Lays the content out (paginated StaticLayout) and feeds each page's canvas to [page]. */
    private fun layoutPages(title: String, content: String, page: (pageNo: Int, (Canvas) -> Unit) -> Unit) {
        // The 48-point margin leaves a text width of 595 - 96 = 499 points for both the body and
        // the header.
        val margin = 48
        val body = TextPaint().apply { isAntiAlias = true; color = 0xFF222222.toInt(); textSize = 10.5f }
        val head = TextPaint(body).apply { color = 0xFF14111F.toInt(); textSize = 20f; typeface = Typeface.DEFAULT_BOLD }
        val sb = SpannableStringBuilder()
        for (line in content.lines()) {
            val l = line.trimEnd()
            // Offset where this line's text begins, used as the start of its spans.
            val o = sb.length
            // Headings start a new section, styled bold and colored.
            when {
                // Top-level heading lines are dropped from the body; the page-one header comes
                // from title instead.
                l.startsWith("# ") -> {} // skipped
                l.startsWith("## ") -> {
                    // Adds a blank line before each section heading except at the very start.
                    if (sb.isNotEmpty()) sb.append("\n")
                    sb.append(l.removePrefix("## ").uppercase())
                    sb.setSpan(StyleSpan(Typeface.BOLD), o, sb.length, 0)
                    sb.setSpan(ForegroundColorSpan(0xFF6B5BD6.toInt()), o, sb.length, 0)
                    sb.setSpan(RelativeSizeSpan(1.1f), o, sb.length, 0)
                    sb.append("\n")
                }
                l.startsWith("### ") -> {
                    sb.append(l.removePrefix("### ")); sb.setSpan(StyleSpan(Typeface.BOLD), o, sb.length, 0); sb.append("\n")
                }
                else -> sb.append(l.replace("**", "").replace(Regex("")) { it.groupValues[1] + "" }.replace("""^\|""".toRegex(), "").replace("|", "  ")).append("\n")
            }
        }
        // The whole body is laid out once; pagination then shows slices of this single layout.
        val laid = StaticLayout.Builder.obtain(sb, 0, sb.length, body, pageW - margin * 2)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL).setLineSpacing(3f, 1f).build()

        val header = StaticLayout.Builder.obtain(title, 0, title.length, head, pageW - margin * 2).build()
        val footerP = TextPaint(body).apply { color = 0xFF8A8797.toInt(); textSize = 8f }

        // Greedy pagination: pack whole lines into the usable height of each page.
        var line = 0
        var pageNo = 1
        // The pageNo == 1 condition makes the loop run at least once, so at least one page with
        // the header is always emitted.
        while (line < laid.lineCount || pageNo == 1) {
            // Page one's body starts below the header plus an 18-point gap; later pages start at
            // the top margin.
            val topY = margin + if (pageNo == 1) header.height + 18 else 0
            val start = laid.getLineTop(line)
            var end = line
            // Usable height is pageH - margin - 20 - topY, e.g. 842 - 48 - 20 - 48 = 726 points on
            // page two; lines are added while their bottom still fits.
            while (end < laid.lineCount &&
                laid.getLineBottom(end) - start <= pageH - margin - 20 - topY) end++
            val p = pageNo
            page(pageNo) { canvas ->
                if (p == 1) {
                    canvas.save(); canvas.translate(margin.toFloat(), margin.toFloat()); header.draw(canvas); canvas.restore()
                    canvas.drawLine(margin.toFloat(), margin + header.height + 8f, (pageW - margin).toFloat(), margin + header.height + 8f,
                        Paint().apply { color = 0xFF6B5BD6.toInt(); strokeWidth = 1.5f })
                }
                // Shifting by -start puts line start at topY, and the clip hides every line before
                // start or from end on.
                canvas.save(); canvas.translate(margin.toFloat(), topY.toFloat() - start)
                canvas.clipRect(0f, start.toFloat(), (pageW - margin * 2).toFloat(), laid.getLineTop(end).toFloat())
                laid.draw(canvas); canvas.restore()
                // Footer baseline sits at pageH - 24 = 818 points.
                canvas.drawText("Halyn · page $p", margin.toFloat(), (pageH - margin / 2).toFloat(), footerP)
            }
            if (end == line) break // a single line taller than a page: avoid an infinite loop
            line = end
            pageNo++
        }
    }
}
