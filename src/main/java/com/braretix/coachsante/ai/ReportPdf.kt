/*
 * Renders a report document straight onto a canvas, one page at a time, for both PDF export and
 * on-screen bitmap preview. The public entry points each supply a page sink, which either opens
 * PDF pages or creates bitmaps, and then hand it to a renderer. The renderer holds the current
 * canvas, the vertical cursor and the page number. It draws the cover and each section block in
 * order, checking the space left before each block and opening a new page when the block would
 * cross the bottom limit. Every page, including the last, gets a footer before the sink finishes
 * it.
 */
package com.braretix.coachsante.ai

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils

import androidx.core.content.res.ResourcesCompat

import com.braretix.coachsante.R
import com.braretix.coachsante.ui.components.BuddyMood
import com.braretix.coachsante.widget.WidgetArt

import java.io.File
import java.io.FileOutputStream

/**
 * Moteur PDF des rapports. On dessine directement un [ReportDoc] sur un canvas
 * avec les polices Sora/Inter de l'app (une seule police variable sora_variable,
 * dont les poids passent par 'wght'), halos + logo Buddy, cartes KPI,
 * courbes à remplissage dégradé, graphiques en barres avec référence en
 * pointillés, tableaux à colonnes pondérées.
 *
 * Même moteur pour l'aperçu ([render], bitmaps) et le fichier final ([write],
 * PdfDocument) → l'aperçu affiche rigoureusement ce qui sera exporté.
 */
object ReportPdf {

    // Palette du rapport : fond blanc, encres et halos lilas/peach.
    private const val INK = 0xFF14111F.toInt()      // texte principal
    private const val INK2 = 0xFF4A4658.toInt()     // texte secondaire
    private const val MUTED = 0xFF8D8A9B.toInt()    // légendes
    private const val CARD = 0xFFF7F6FB.toInt()     // fond de carte
    private const val LINE = 0xFFECEAF3.toInt()     // filets
    private const val LILAC = 0xFFC9B6FF.toInt()    // halo couverture
    private const val PEACH = 0xFFFFD2B0.toInt()    // 2e halo couverture

    // Géométrie A4 à 72 dpi
    private const val PW = 595f
    private const val PH = 842f
    private const val M = 40f                // marge
    private const val CW = PW - 2 * M        // largeur de contenu = 515
    /**
     * Content must stay above 784. The footer rule sits at 804 and its text baseline at 816, so
     * the gap keeps body blocks clear of the footer.
     */
    private const val BOTTOM = PH - 58f      // limite basse (zone pied ~40)

    /** Sortie PDF du rapport sur [file]. */
    fun write(ctx: Context, doc: ReportDoc, file: File) {
        // The whole report is drawn into the document before anything is written, so the file only
        // receives complete pages.
        val pdf = PdfDocument()
        // Keeps the page that is currently open, because a PdfDocument page must be finished
        // before the next one starts.
        val sink = object : Sink {
            var page: PdfDocument.Page? = null
            override fun start(n: Int): Canvas {
                // The page number passed to the builder is the renderer's 1-based page counter.
                val info = PdfDocument.PageInfo.Builder(PW.toInt(), PH.toInt(), n).create()
                page = pdf.startPage(info)
                return page!!.canvas
            }
            // Clears the page after finishing it, so a second call does nothing instead of
            // finishing the same page twice.
            override fun finish() { page?.let { pdf.finishPage(it) }; page = null }
        }
        val r = Renderer(ctx, doc, sink)
        // If drawing throws partway through, the finally block still finishes the open page and
        // closes the document, releasing its resources.
        try {
            r.run()
            FileOutputStream(file).use { pdf.writeTo(it) }
        } finally {
            // After a normal run the renderer has already finished the last page, so this call is
            // a no-op in that case.
            sink.finish()
            pdf.close()
        }
    }

    /** Mêmes pages en bitmaps (aperçu écran). */
    fun render(ctx: Context, doc: ReportDoc, scale: Float = 2f): List<Bitmap> {
        // Each page started by the renderer adds one bitmap, so the list comes back in page order.
        val out = mutableListOf<Bitmap>()
        val r = Renderer(ctx, doc, object : Sink {
            override fun start(n: Int): Canvas {
                // The bitmap is the A4 page size times the scale factor; at the default 2 it is
                // 1190 by 1684 pixels.
                val bmp = Bitmap.createBitmap((PW * scale).toInt(), (PH * scale).toInt(), Bitmap.Config.ARGB_8888)
                out.add(bmp)
                // Scaling the canvas lets the renderer keep drawing in page units, so preview and
                // PDF share one set of coordinates.
                return Canvas(bmp).also { it.drawColor(Color.WHITE); it.scale(scale, scale) }
            }
            override fun finish() {}
        })
        r.run()
        return out
    }

    /**
     * Page target abstraction. The renderer calls start(n) for page n to get a fresh canvas, then
     * finish() once that page's drawing is done.
     */
    private interface Sink {
        fun start(n: Int): Canvas
        fun finish()
    }

    /**
     * Draws one document through one sink. Its canvas, cursor and page counter are mutable, so
     * run() is meant to be called once per instance.
     */
    private class Renderer(val ctx: Context, val doc: ReportDoc, val sink: Sink) {
        /**
         * Each font falls back to a platform typeface if loading fails, so a missing font resource
         * changes how the report looks but does not stop it rendering.
         */
        private val sora: Typeface = runCatching { ResourcesCompat.getFont(ctx, R.font.sora_variable) }.getOrNull()
            ?: Typeface.DEFAULT_BOLD
        private val interR: Typeface = runCatching { ResourcesCompat.getFont(ctx, R.font.inter_regular) }.getOrNull() ?: Typeface.DEFAULT
        private val interM: Typeface = runCatching { ResourcesCompat.getFont(ctx, R.font.inter_medium) }.getOrNull() ?: Typeface.DEFAULT
        private val interS: Typeface = runCatching { ResourcesCompat.getFont(ctx, R.font.inter_semibold) }.getOrNull() ?: Typeface.DEFAULT_BOLD
        // En-tête : la mascotte Buddy rendue via WidgetArt.
        // Nullable : si le rendu échoue, seul le wordmark est dessiné.
        private val logo: Bitmap? = runCatching { WidgetArt.buddy(BuddyMood.HAPPY, 160, Persona.FRIEND, true) }.getOrNull()

        /**
         * c is the current page's canvas, y is the vertical cursor where the next block starts,
         * and pageNo counts pages from 1. Every block method reads and advances y.
         */
        private lateinit var c: Canvas
        private var y = 0f
        private var pageNo = 0
        /**
         * Spacing between cards and rows, used both horizontally and vertically.
         */
        private val gap = 8f

        // ── polices ──
        // Sora est variable : les poids passent par fontVariationSettings 'wght'.
        private fun soraP(size: Float, weight: Int, color: Int = INK): TextPaint {
            // Builds a paint for the variable display font. The weight is applied as a 'wght' axis
            // value rather than by choosing a separate typeface.
            return TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                typeface = sora; textSize = size; this.color = color
                fontVariationSettings = "'wght' $weight"
                letterSpacing = -0.01f
            }
        }

        private fun interP(size: Float, tf: Typeface = interR, color: Int = INK2): TextPaint {
            return TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                typeface = tf; textSize = size; this.color = color
            }
        }

        /**
         * Wraps text to width w, with the width floored at 10 so a very narrow column cannot
         * produce an invalid layout. Text beyond maxLines is cut with an ellipsis. Lines get 1.5
         * extra units of spacing.
         */
        private fun layout(
            text: CharSequence, p: TextPaint, w: Float, maxLines: Int = Int.MAX_VALUE,
            align: Layout.Alignment = Layout.Alignment.ALIGN_NORMAL
        ): StaticLayout =
            StaticLayout.Builder.obtain(text, 0, text.length, p, w.toInt().coerceAtLeast(10))
                .setAlignment(align).setLineSpacing(1.5f, 1f)
                .setMaxLines(maxLines).setEllipsize(TextUtils.TruncateAt.END)
                .setIncludePad(false).build()

        /** Trace un StaticLayout à (x = bord gauche, y = haut). */
        private fun draw(l: StaticLayout, x: Float, top: Float) {
            // Save and restore undo the translate, so later drawing on the canvas is not shifted.
            c.save(); c.translate(x, top); l.draw(c); c.restore()
        }

        // ── halos/logo ──

        private fun halo(cx: Float, cy: Float, r: Float, color: Int, alpha: Float) {
            // An alpha of 0.55 gives 140. The gradient fades from the colour at that alpha in the
            // centre to transparent at radius r.
            val a = (255 * alpha).toInt()
            val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                shader = RadialGradient(cx, cy, r,
                    intArrayOf(Color.argb(a, Color.red(color), Color.green(color), Color.blue(color)), Color.TRANSPARENT),
                    null, Shader.TileMode.CLAMP)
            }
            c.drawCircle(cx, cy, r, p)
        }

        /** Mascotte + wordmark. */
        private fun brand(x: Float, top: Float, size: Float) {
            // When the mascot bitmap failed to load, only the text mark is drawn. The text is
            // sized at 42% of the logo size and its baseline is placed two thirds of the way down
            // the logo.
            logo?.let { c.drawBitmap(it, null, RectF(x, top, x + size, top + size), Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)) }
            val p = soraP(size * 0.42f, 650)
            c.drawText("Halyn", x + size + 6f, top + size * 0.66f, p)
        }

        // ── pagination ──

        private fun newPage() {
            // The footer is drawn before pageNo is incremented, so it shows the number of the page
            // being closed. The previous page is then finished before the next one starts.
            if (pageNo > 0) { footer(); sink.finish() }
            pageNo++
            c = sink.start(pageNo)
            c.drawColor(Color.WHITE)
            // Only the first page gets the full cover; every later page gets the compact header.
            if (pageNo == 1) drawCover() else drawContinuation()
        }

        /** Page 1 : couverture — halos lilas/peach, logo, titre Sora,
         *  période, intro. Le reste du rapport s'enchaîne en dessous. */
        private fun drawCover() {
            // The halo centres and radii reach past the page edges, so only partial glows appear
            // at the top corners.
            halo(511.7f, 30f, 300f, LILAC, 0.55f)
            halo(70f, 150f, 230f, PEACH, 0.45f)
            val logoSize = 34f
            brand(M, 32f, logoSize)
            // "Généré le" en haut à droite, aligné sur la marque
            val gen = interP(8.5f, interM, MUTED)
            val genW = gen.measureText(doc.generated)
            c.drawText(doc.generated, M + CW - genW, 54f, gen)
            // The title block starts below the brand row. From here on, each element advances y by
            // its measured height plus spacing.
            y = 102f

            val t = layout(doc.title, soraP(30f, 700), CW)
            draw(t, M, y); y += t.height + 6f
            // The subject and a separator come before the period only when who is non-null.
            val sub = layout((doc.who?.let { "$it · " } ?: "") + doc.period, interP(11.5f, interM, INK2), CW)
            draw(sub, M, y); y += sub.height + 14f
            // The intro box is 16 taller than its text, with 8 of padding at top and bottom. A
            // blank intro skips the box and advances only 10.
            if (doc.intro.isNotBlank()) {
                val box = layout(doc.intro, interP(9f, interR, MUTED), CW - 20f)
                val r = RectF(M, y, M + CW, y + box.height + 16f)
                c.drawRoundRect(r, 10f, 10f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xB3FFFFFF.toInt() })
                c.drawRoundRect(r, 10f, 10f, Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 0.8f; color = LINE })
                draw(box, M + 10f, y + 8f); y += box.height + 30f
            } else y += 10f
        }

        /** Pages suivantes : en-tête compacte (pas de couverture répétée). */
        private fun drawContinuation() {
            // The compact header ends at y = 64, leaving more room for content than the cover
            // does.
            halo(535.5f, 0f, 200f, LILAC, 0.35f)
            brand(M, 26f, 22f)
            val g = interP(8.5f, interM, MUTED)
            val right = doc.title + (doc.who?.let { " · $it" } ?: "")
            c.drawText(right, M + CW - g.measureText(right), 40f, g)
            y = 64f
        }

        /**
         * The footer text is shortened with an ellipsis so it cannot run into the page number,
         * which is right-aligned in the last 60 of the width.
         */
        private fun footer() {
            val p = interP(7.5f, interR, MUTED)
            c.drawLine(M, PH - 38f, M + CW, PH - 38f, Paint().apply { color = LINE; strokeWidth = 0.6f })
            val left = TextUtils.ellipsize(doc.footer, p, CW - 60f, TextUtils.TruncateAt.END)
            c.drawText(left.toString(), M, PH - 26f, p)
            val right = pageNo.toString()
            c.drawText(right, M + CW - p.measureText(right), PH - 26f, p)
        }

        private fun ensure(h: Float) {
            // Opens a new page when a block of height h would end below BOTTOM. There is no check
            // for a block taller than a full page.
            if (y + h > BOTTOM) newPage()
        }

        // ── blocs ──

        private fun sectionHeaderH() = 15f + 15f

        private fun sectionHeader(s: ReportDoc.Section) {
            // The section accent drives the colour of the side bar, the KPI dots, the default
            // chart colour and the bullets.
            val acc = s.accent.argb.toInt()
            // petite pastille-icône de l'accent de section
            val bar = RectF(M, y + 3f, M + 4f, y + 19f)
            c.drawRoundRect(bar, 2f, 2f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = acc })
            c.drawText(s.title, M + 12f, y + 16f, soraP(15f, 650))
            // Advances by sectionHeaderH, the same 30 that run() reserves for the header.
            y += sectionHeaderH()
        }

        // KPI : grille de cartes. 3 colonnes pour 3, 5 ou 6 KPI, sinon 4.
        private fun kpiCols(k: List<ReportDoc.Kpi>): Int =
            if (k.size == 3 || k.size == 5 || k.size == 6) 3 else 4

        /** Lignes de KPI, par paquets de [kpiCols] cartes au plus. */
        private fun kpiRows(k: List<ReportDoc.Kpi>): List<List<ReportDoc.Kpi>> {
            // Splits the KPI list by kpiCols. For example, 5 KPIs use 3 columns and give rows of 3
            // and 2, while 7 KPIs use 4 columns and give rows of 4 and 3.
            val cols = kpiCols(k)
            return k.chunked(cols)
        }

        /**
         * A row is taller if any card in it has a sub-label, so all cards in one row share the
         * same height.
         */
        private fun kpiH(row: List<ReportDoc.Kpi>) = if (row.any { it.sub != null }) 70f else 56f

        private fun kpis(row: List<ReportDoc.Kpi>, acc: Int, cols: Int) {
            // Rows of one or two cards keep the full column grid, leaving empty slots, while
            // longer rows share the full width among their cards. With 4 columns, a single card is
            // 122.75 wide, whereas a row of 3 gets cards of about 166.3.
            val n = maxOf(row.size, if (row.size <= 2) cols else row.size).coerceAtLeast(1)
            val w = (CW - gap * (n - 1)) / n
            val h = kpiH(row)
            row.forEachIndexed { i, k ->
                val x = M + i * (w + gap)
                val card = RectF(x, y, x + w, y + h)
                c.drawRoundRect(card, 12f, 12f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = CARD })
                c.drawRoundRect(card, 12f, 12f, Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 0.7f; color = LINE })
                // point d'accent
                c.drawCircle(x + 12f, y + 13.5f, 2.6f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = acc })
                // libellé
                val lp = interP(7.6f, interS, MUTED).apply { letterSpacing = 0.06f }
                c.drawText(TextUtils.ellipsize(k.label.uppercase(), lp, w - 26f, TextUtils.TruncateAt.END).toString(), x + 19f, y + 16f, lp)
                // valeur Sora
                val big = if (k.value.length > 9) 14f else 19f
                val vp = soraP(big, 700)
                c.drawText(k.value, x + 11f, y + 40f, vp)
                if (k.unit.isNotEmpty()) {
                    val up = interP(8.5f, interM, MUTED)
                    // The unit is placed 3 after the measured width of the value, on the same
                    // baseline.
                    c.drawText(k.unit, x + 11f + vp.measureText(k.value) + 3f, y + 40f, up)
                }
                // sous-libellé
                if (k.sub != null) {
                    val sp = interP(7.4f, interR, MUTED)
                    // The sub-label wraps to at most two lines, with an ellipsis after that.
                    draw(layout(k.sub, sp, w - 22f, 2), x + 11f, y + 45f)
                }
            }
            // The cursor moves past the row and one gap. The caller has already checked that the
            // row fits on the page.
            y += gap + h
        }

        private fun chartH() = 96f

        /**
         * Charts are laid out two per row. A row with a single chart takes the full content width,
         * while a pair splits it into two widths of 253.5.
         */
        private fun charts(list: List<ReportDoc.Chart>, acc: Int) {
            list.chunked(2).forEach { row ->
                ensure(chartH() + gap)
                val w = (CW - gap * (row.size - 1)) / row.size
                row.forEachIndexed { i, ch ->
                    val cx = M + i * (w + gap)
                    chart(ch, cx, y, w, chartH(), acc)
                }
                y += chartH() + gap
            }
        }

        private fun chart(ch: ReportDoc.Chart, x: Float, top: Float, w: Float, h: Float, sectionAcc: Int) {
            // A chart's own accent overrides the section colour.
            val acc = ch.accent?.argb?.toInt() ?: sectionAcc
            val card = RectF(x, top, x + w, top + h)
            c.drawRoundRect(card, 12f, 12f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = CARD })
            c.drawRoundRect(card, 12f, 12f, Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 0.7f; color = LINE })
            c.drawText(ch.label, x + 11f, top + 16f, interP(8.4f, interS, INK))

            val vals = ch.values.filterNotNull()
            // Null values are skipped. If every value is null, the card shows a placeholder and
            // nothing else is drawn.
            if (vals.isEmpty()) {
                c.drawText("Pas de données", x + 11f, top + h / 2 + 4f, interP(8f, interR, MUTED))
                return
            }
            // The reference value, when present, is included in the range so its dashed line
            // always falls inside the plot.
            val lo0 = (vals + listOfNotNull(ch.ref)).min()
            val hi0 = (vals + listOfNotNull(ch.ref)).max()
            // For values 10 to 20, pad is 1.5, so a line chart spans 8.5 to 21.2 and a bar chart
            // spans 0 to 21.2. If all values are equal, the range is floored at 1, so hi minus lo
            // never becomes zero.
            val pad = (hi0 - lo0).coerceAtLeast(1.0) * 0.15
            val lo = if (ch.bars) 0.0 else lo0 - pad          // barres démarrent à 0
            val hi = hi0 + (hi0 - lo0).coerceAtLeast(1.0) * 0.12

            // repères min/max
            val mm = "min ${ch.fmt(vals.min())} · max ${ch.fmt(vals.max())}"
            val mp = interP(7.2f, interM, MUTED)
            c.drawText(mm, x + w - 11f - mp.measureText(mm), top + 16f, mp)

            val pl = x + 11f; val pr = x + w - 11f
            val pt = top + 26f; val pb = top + h - 20f
            // Maps a value linearly between the plot bottom (lo) and the plot top (hi).
            fun yAt(v: Double): Float = (pb - ((v - lo) / (hi - lo)) * (pb - pt)).toFloat()
            val n = ch.values.size
            // Positions are based on every slot, nulls included, so gaps keep their horizontal
            // place. A chart with a single slot is centred.
            fun xAt(i: Int): Float = if (n <= 1) (pl + pr) / 2f else pl + (pr - pl) * i / (n - 1)

            if (!ch.bars) {
                // courbe + remplissage dégradé
                val line = Path(); val fill = Path(); var started = false
                var lastX = 0f
                ch.values.forEachIndexed { i, v ->
                    if (v == null) return@forEachIndexed
                    val px = xAt(i); val py = yAt(v)
                    if (!started) {
                        line.moveTo(px, py); fill.moveTo(px, pb); fill.lineTo(px, py); started = true
                        lastX = px
                    } else { line.lineTo(px, py); fill.lineTo(px, py); lastX = px }
                }
                fill.lineTo(lastX, pb); fill.lineTo(xAt(ch.values.indexOfFirst { it != null }), pb); fill.close()
                c.drawPath(fill, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    // The fill fades from alpha 70 at the top of the plot to transparent at the
                    // baseline.
                    shader = LinearGradient(0f, pt, 0f, pb, Color.argb(70, Color.red(acc), Color.green(acc), Color.blue(acc)),
                        Color.argb(0, Color.red(acc), Color.green(acc), Color.blue(acc)), Shader.TileMode.CLAMP)
                })
                c.drawPath(line, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    style = Paint.Style.STROKE; strokeWidth = 1.6f; this.color = acc
                    strokeJoin = Paint.Join.ROUND; strokeCap = Paint.Cap.ROUND
                })
                // dernier point
                ch.values.lastOrNull { it != null }?.let { lv ->
                    val li = ch.values.indexOfLast { it != null }
                    // Marks the last non-null value with a dot in the accent colour.
                    c.drawCircle(xAt(li), yAt(lv), 2.6f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = acc })
                }
            } else {
                // Each bar takes 62% of its slot, clamped between 1.5 and 14. For example, 7
                // values in a 231.5-wide plot give about 20.5, which is clamped to 14.
                val bw = ((pr - pl) / n * 0.62f).coerceIn(1.5f, 14f)
                val bp = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = acc }
                ch.values.forEachIndexed { i, v ->
                    if (v == null || v <= 0.0) return@forEachIndexed
                    val cxp = pl + (pr - pl) * (i + 0.5f) / n
                    c.drawRoundRect(RectF(cxp - bw / 2f, yAt(v), cxp + bw / 2f, pb), bw / 2.5f, bw / 2.5f, bp)
                }
            }

            // référence en pointillés
            ch.ref?.let { r ->
                val ry = yAt(r)
                // The dashed reference line spans the full plot width, with its optional label
                // drawn just above it.
                c.drawLine(pl, ry, pr, ry, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    this.color = MUTED; strokeWidth = 0.7f
                    pathEffect = DashPathEffect(floatArrayOf(3f, 3f), 0f)
                })
                ch.refLabel?.let { c.drawText(it, pl, ry - 3f, interP(6.8f, interM, MUTED)) }
            }
            // axe X minimal : premier / dernier libellé
            val xp = interP(6.8f, interR, MUTED)
            // Only the first and last labels are drawn, at the left and right edges of the plot.
            c.drawText(ch.firstLabel, pl, top + h - 7f, xp)
            c.drawText(ch.lastLabel, pr - xp.measureText(ch.lastLabel), top + h - 7f, xp)
        }

        /**
         * Every bullet item checks the page space for itself, so a long list can continue onto the
         * next page between items.
         */
        private fun lines(l: List<String>, acc: Int) {
            val p = interP(9.4f, interR, INK2)
            l.forEach { s ->
                val lay = layout(s, p, CW - 14f)
                ensure(lay.height + 5f)
                c.drawCircle(M + 3f, y + 6f, 2.1f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = acc })
                draw(lay, M + 12f, y)
                y += lay.height + 5f
            }
            y += 4f
        }

        private fun table(t: ReportDoc.Table, acc: Int) {
            val total = t.weights.sum()
            // Column widths are proportional to the weights. For example, weights 2, 1 and 1 give
            // 257.5, 128.75 and 128.75.
            val w = t.weights.map { CW * it / total }
            val hdr = interP(7.2f, interS, MUTED).apply { letterSpacing = 0.05f }
            val cell = interP(8.4f, interR, INK2)
            val first = interP(8.4f, interS, INK)
            // Le titre du tableau n'est dessiné qu'avec le premier en-tête.
            fun drawHeader(isFirst: Boolean) {
                // Reserves room for the optional title, the 20-high header band and about one
                // 22-high row, so a header is not left alone at the bottom of a page.
                val hh = (if (isFirst && t.title != null) 16f else 0f) + 20f + 22f
                ensure(hh)
                if (isFirst) t.title?.let { c.drawText(it, M, y + 10f, interP(9.4f, interS, INK)); y += 16f }
                // The header band is 18 high, plus a gap of 2.
                c.drawRoundRect(RectF(M, y, M + CW, y + 18f), 7f, 7f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFF1EFF8.toInt() })
                var cx = M
                t.headers.forEachIndexed { i, hd ->
                    c.drawText(TextUtils.ellipsize(hd.uppercase(), hdr, w[i] - 10f, TextUtils.TruncateAt.END).toString(), cx + 6f, y + 12f, hdr)
                    cx += w[i]
                }
                y += 20f
            }
            drawHeader(true)
            t.rows.forEach { row ->
                // mesure la hauteur de ligne (wrap par colonne)
                val lays = row.mapIndexed { i, s -> layout(s, if (i == 0) first else cell, w.getOrElse(i) { 40f } - 10f) }
                // The row height is the tallest wrapped cell plus 8. Cells beyond the number of
                // weights use a width of 40.
                val rh = (lays.maxOfOrNull { it.height } ?: 10) + 8f
                // A row that would cross the bottom moves to a new page, where the column headers
                // are repeated without the title.
                if (y + rh > BOTTOM) { newPage(); drawHeader(false) }
                var cx = M
                lays.forEachIndexed { i, lay ->
                    draw(lay, cx + 6f, y + 4f); cx += w.getOrElse(i) { 40f }
                }
                y += rh
                // A thin rule is drawn under each row.
                c.drawLine(M, y, M + CW, y, Paint().apply { color = LINE; strokeWidth = 0.5f })
            }
            y += 10f
        }

        private fun note(t: String) {
            val lay = layout(t, interP(8.2f, interR, MUTED), CW)
            // The space check uses 6 of spacing, but the cursor then advances by 8.
            ensure(lay.height + 6f)
            draw(lay, M, y); y += lay.height + 8f
        }

        fun run() {
            // The first call draws the cover, so sections start below the intro.
            newPage()
            for (s in doc.sections) {
                val acc = s.accent.argb.toInt()
                // Reserves the header together with the section's first block, so a section title
                // never sits alone at the bottom of a page. A section without KPIs or charts
                // reserves 40.
                val first = when {
                    s.kpis.isNotEmpty() -> kpiH(kpiRows(s.kpis).first()) + gap
                    s.charts.isNotEmpty() -> chartH() + gap
                    else -> 40f
                }
                ensure(sectionHeaderH() + first)
                sectionHeader(s)
                val cols = kpiCols(s.kpis)
                // Every KPI row uses the column count of the whole list, so short trailing rows
                // line up with the grid above them.
                kpiRows(s.kpis).forEach { row -> ensure(kpiH(row) + gap); kpis(row, acc, cols) }
                if (s.charts.isNotEmpty()) charts(s.charts, acc)
                if (s.lines.isNotEmpty()) lines(s.lines, acc)
                s.tables.forEach { table(it, acc) }
                s.note?.let { note(it) }
                y += 14f
            }
            // The last page is not closed by newPage, so its footer and finish happen here.
            footer()
            sink.finish()
        }
    }
}
