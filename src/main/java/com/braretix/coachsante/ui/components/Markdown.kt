/*
 * Turns a markdown string into Compose UI in two stages: parseBlocks splits the text line by line
 * into a flat list of Block values, and OrbeMarkdown walks that list, turns runs of consecutive
 * bullets into one list and draws each other block as styled text, a framed quote, a rule or a
 * table. The text inside every block goes through inline, which recursively builds an
 * AnnotatedString with bold, italic and code spans. MarkdownText ties the two stages together and
 * caches the parsed blocks per input string. Tables switch between weighted full-width columns and
 * a horizontally scrolling grid depending on column count.
 */
package com.braretix.coachsante.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.theme.CoachColors
import com.braretix.coachsante.ui.theme.CoachType
import com.braretix.coachsante.ui.theme.inter
import com.braretix.coachsante.ui.theme.sora

// ── Parseur markdown léger : titres, gras/italique, code inline, listes
// à puces/numérotées (imbriquées), paragraphes, citations, séparateurs et
// tableaux.

private val highlightHeader =
    Regex("aujourd|conseill|propos|cible|visé|vise|objectif|nouveau|nouvelle", RegexOption.IGNORE_CASE)

/**
 * Parsing is remembered with text as the key, so recomposing with the same string reuses the block
 * list and only a new string runs parseBlocks again.
 */
@Composable
fun MarkdownText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = CoachColors.textPrimary,
    style: TextStyle = chatBody,
) {
    val blocks = remember(text) { parseBlocks(text) }
    OrbeMarkdown(blocks = blocks, modifier = modifier)
}

@Composable
private fun OrbeMarkdownTable(t: Block.Table) {
    //  · ≤ 4 colonnes → largeurs pondérées (pleine largeur, 1ʳᵉ un peu plus large) ;
    //  · > 4 colonnes → table large défilable à l'horizontale, largeur bornée
    //    par colonne.
    //  · mode compact dès 4 colonnes ou si une cellule dépasse 18 caractères.
    val shape = RoundedCornerShape(12.dp)
    // The column count comes from the header alone and drives both the layout branch and the
    // per-row cell loop.
    val cols = t.header.size
    val all = listOf(t.header) + t.rows
    // Example: a 3-column table with one 20-character cell is compact, giving 13sp text, 18sp line
    // height and 7dp by 4dp padding.
    val long = cols >= 4 || all.any { row -> row.any { it.length > 18 } }
    val tSize = if (long) 13.sp else 14.sp
    val line = if (long) 18.sp else 20.sp
    val padH = if (long) 7.dp else 10.dp
    val padV = if (long) 4.dp else 6.dp
    // Dernière colonne (hors la 1ʳᵉ) dont l'en-tête correspond à highlightHeader : mise en relief.
    val hi = t.header.indexOfLast { highlightHeader.containsMatchIn(it) }.takeIf { it > 0 }

    // Exactly 4 columns takes the weighted branch but is still compact, since long is already true
    // at 4.
    if (cols > 4) {
        // Table large : défilement horizontal, cellules bornées en largeur.
        Column(
            Modifier
                .horizontalScroll(rememberScrollState())
                .border(1.dp, O.w(Color.White.copy(alpha = 0.10f)), shape)
        ) {
            all.forEachIndexed { r, row ->
                val bg = when {
                    // Row 0 is the header; after it, odd indices (the first, third… data rows)
                    // stay transparent and even indices get a faint tint, producing stripes.
                    r == 0 -> O.w(Color.White.copy(alpha = 0.07f))
                    r % 2 == 1 -> Color.Transparent
                    else -> O.w(Color.White.copy(alpha = 0.025f))
                }
                Row(Modifier.background(bg)) {
                    // Cells are read by header index with an empty fallback, so a short row still
                    // fills every column and cells past the header width are not drawn; each cell
                    // is 72 to 200dp wide.
                    t.header.indices.forEach { i ->
                        Text(
                            inline(row.getOrElse(i) { "" }, orbeStrong),
                            style = orbeMdBody.copy(
                                fontSize = tSize,
                                fontWeight = if (r == 0) FontWeight.SemiBold else FontWeight.Normal,
                                color = if (r == 0) O.w(0xFFF3F2F7) else orbeMdText,
                                lineHeight = line,
                            ),
                            modifier = Modifier
                                .widthIn(min = 72.dp, max = 200.dp)
                                .padding(horizontal = padH, vertical = padV),
                        )
                    }
                }
            }
        }
    } else {
        // Table ≤ 4 colonnes — pleine largeur, 1ʳᵉ colonne pondérée (libellé plus large).
        val weights = t.header.indices.map { c ->
            val w = all.maxOf { row -> row.getOrElse(c) { "" }.length }
            // The weight is the longest cell in the column clamped to 6..22, times 1.15 for the
            // first column; column lengths 30, 4 and 10 give weights 25.3, 6 and 10.
            w.coerceIn(6, 22).toFloat() * (if (c == 0) 1.15f else 1f)
        }
        // Clipping to the rounded shape keeps the striped row backgrounds inside the bordered
        // corners.
        Column(Modifier.fillMaxWidth().clip(shape).border(1.dp, O.w(Color.White.copy(alpha = 0.10f)), shape)) {
            all.forEachIndexed { r, row ->
                val bg = when {
                    r == 0 -> O.w(Color.White.copy(alpha = 0.07f))
                    r % 2 == 1 -> Color.Transparent
                    else -> O.w(Color.White.copy(alpha = 0.025f))
                }
                Row(Modifier.fillMaxWidth().background(bg)) {
                    t.header.indices.forEach { i ->
                        val isHi = hi != null && i == hi
                        // En-tête légèrement réduit en mode compact.
                        val fs = if (long && r == 0) 12.5.sp else tSize
                        // The first column gets 3dp extra start padding and every cell 1dp extra
                        // bottom padding; isHi is tested before r == 0, so the highlighted header
                        // cell also takes the accent colour.
                        Text(
                            inline(row.getOrElse(i) { "" }, orbeStrong),
                            style = orbeMdBody.copy(
                                fontSize = fs,
                                fontWeight = if (r == 0 || isHi) FontWeight.SemiBold else FontWeight.Normal,
                                color = when {
                                    isHi -> orbeMdAccent
                                    r == 0 -> O.w(0xFFF3F2F7)
                                    else -> orbeMdText
                                },
                                lineHeight = line,
                            ),
                            modifier = Modifier.weight(weights[i]).padding(
                                start = if (i == 0) padH + 3.dp else padH,
                                end = padH, top = padV, bottom = padV + 1.dp,
                            ),
                        )
                    }
                }
            }
        }
    }
}

private val orbeMdAccent: Color get() = O.accent(0xFFFFC27E)

// Corps de chat : style de base du thème, 17sp avec interligne 26sp.
val chatBody: TextStyle get() =
    CoachType.body.copy(fontSize = 17.sp, lineHeight = 26.sp)

/**
 * These colours and styles are getters, so every read calls O again instead of reusing a value
 * stored at class load.
 */
private val orbeMdText: Color get() = O.w(0xFFE6E5EC)
private val orbeMdStrong: Color get() = O.w(0xFFFFFFFF)
private val orbeMdMuted: Color get() = O.gray(0xFFA9ABB8)
/**
 * Base body style for every block and table cell: 17sp on a 26sp line in the inter family.
 */
private val orbeMdBody: TextStyle get() = TextStyle(
    fontFamily = inter, color = orbeMdText, fontSize = 17.sp, fontWeight = FontWeight.Normal, lineHeight = 26.sp,
)
/**
 * Only levels 1 and 2 get their own sizes; every other level shares the 18sp style, and
 * parseBlocks never produces a level above 3.
 */
private fun orbeHeading(level: Int): TextStyle = when (level) {
    1 -> TextStyle(fontFamily = sora, fontWeight = FontWeight.Bold, color = O.w(0xFFF3F2F7), fontSize = 22.sp, lineHeight = 29.sp, letterSpacing = (-0.3).sp)
    2 -> TextStyle(fontFamily = sora, fontWeight = FontWeight.SemiBold, color = O.w(0xFFF3F2F7), fontSize = 20.sp, lineHeight = 27.sp, letterSpacing = (-0.2).sp)
    else -> TextStyle(fontFamily = sora, fontWeight = FontWeight.SemiBold, color = O.w(0xFFF3F2F7), fontSize = 18.sp, lineHeight = 25.sp, letterSpacing = (-0.2).sp)
}
/**
 * Span applied to bold runs; passed into inline as its strong parameter.
 */
private val orbeStrong: SpanStyle get() = SpanStyle(fontWeight = FontWeight.SemiBold, color = orbeMdStrong)

/**
 * An index loop is used instead of forEach because a bullet run consumes several blocks at once
 * and must move idx by the length of the run.
 */
@Composable
private fun OrbeMarkdown(blocks: List<Block>, modifier: Modifier) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        var idx = 0
        while (idx < blocks.size) {
            val b = blocks[idx]
            // Les puces consécutives sont regroupées dans une même colonne.
            if (b is Block.Bullet) {
                // Collects the longest run of consecutive Bullet blocks from here; Bullet, Bullet,
                // Paragraph gives a run of 2, idx skips both, and continue bypasses the idx++ at
                // the end.
                val run = blocks.drop(idx).takeWhile { it is Block.Bullet }.map { it as Block.Bullet }
                // The inner Column packs list items tightly instead of the 10dp gap the outer
                // Column puts between other blocks.
                Column(verticalArrangement = Arrangement.Top) {
                    run.forEach { bullet ->
                        Row(modifier = Modifier.padding(start = (bullet.indent * 14).dp)) {
                            // Each indent level shifts the row 14dp; numbered markers get a 24dp
                            // slot and bullets 20dp, so item text lines up within a run of the
                            // same kind.
                            Text(if (bullet.number != null) "${bullet.number}." else "•", style = orbeMdBody.copy(color = orbeMdMuted), modifier = Modifier.width(if (bullet.number != null) 24.dp else 20.dp))
                            Text(inline(bullet.text, orbeStrong), style = orbeMdBody)
                        }
                    }
                }
                idx += run.size
                continue
            }
            // A heading gets 6dp of extra top space except when it is the very first block; the
            // Bullet case only satisfies the exhaustive when, since bullets are handled above.
            when (b) {
                is Block.Heading -> Text(inline(b.text, orbeStrong), style = orbeHeading(b.level), modifier = Modifier.padding(top = if (idx == 0) 0.dp else 6.dp))
                is Block.Paragraph -> Text(inline(b.text, orbeStrong), style = orbeMdBody)
                is Block.Quote -> Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.White.copy(alpha = 0.05f), RoundedCornerShape(14.dp))
                        .border(1.dp, O.w(Color.White.copy(alpha = 0.08f)), RoundedCornerShape(14.dp))
                        .padding(horizontal = 14.dp, vertical = 10.dp)
                ) { Text(inline(b.text, orbeStrong), style = orbeMdBody.copy(color = O.gray(0xFFCFCFDA), fontStyle = FontStyle.Italic)) }
                // The rule is a 1dp line whose gradient fades from faint white on the left to
                // transparent on the right.
                Block.Rule -> Box(Modifier.padding(vertical = 4.dp).fillMaxWidth().height(1.dp).background(Brush.horizontalGradient(listOf(Color.White.copy(alpha = 0.18f), Color.Transparent))))
                is Block.Table -> OrbeMarkdownTable(b)
                is Block.Bullet -> Unit
            }
            idx++
        }
    }
}

// ── Découpe le markdown en blocs (ligne par ligne + lookahead pour les tableaux) ──
fun parseBlocks(text: String): List<Block> {
    // Lines of plain text collect in para until a blank line or any other block calls flush, which
    // emits a trimmed Paragraph only if something non-blank was gathered.
    val out = mutableListOf<Block>()
    // Removing carriage returns makes CRLF input split exactly like LF input.
    val lines = text.replace("\r", "").split("\n")
    var i = 0
    val para = StringBuilder()
    fun flush() { if (para.isNotBlank()) out.add(Block.Paragraph(para.toString().trim())); para.clear() }
    // Leading and trailing pipes are stripped before splitting, so "| a | b |" gives the cells a
    // and b.
    fun cells(l: String): List<String> =
        l.trim().trim('|').split("|").map { it.trim() }

    while (i < lines.size) {
        // raw keeps the leading whitespace for bullet indentation; l is used for all pattern
        // matching.
        val raw = lines[i]; val l = raw.trim()

        // Ligne vide → fin de paragraphe
        if (l.isEmpty()) { flush(); i++; continue }

        // ── TABLEAU : ligne qui commence par | suivie d'une ligne de séparation |---|
        if (l.startsWith("|") && i + 1 < lines.size && lines[i + 1].trim().matches(Regex("^\\|?\\s*:?-{2,}.*"))) {
            // A table needs a pipe-led line followed by a separator of at least two dashes, such
            // as "|---|---|"; without that separator the pipe line falls through to paragraph
            // text.
            flush()
            val header = cells(l)
            i += 2 // saute l'en-tête et la ligne de séparation
            val rows = mutableListOf<List<String>>()
            // Rows continue while lines start with a pipe; the first other line ends the table and
            // is handled by the main loop, because i is not moved past it.
            while (i < lines.size && lines[i].trim().startsWith("|")) {
                rows.add(cells(lines[i])); i++
            }
            out.add(Block.Table(header, rows))
            continue
        }

        when {
            // A space after the hashes is required, so "#Titre" stays paragraph text, and "####
            // Titre" becomes level 3 because levels are capped at 3.
            l.matches(Regex("^#{1,6}\\s+.*")) -> {
                flush()
                val lvl = l.takeWhile { it == '#' }.length.coerceAtMost(3)
                out.add(Block.Heading(lvl, l.dropWhile { it == '#' }.trim()))
            }
            // Only a line made entirely of three or more dashes, stars or underscores is a rule.
            l.matches(Regex("^(-{3,}|\\*{3,}|_{3,})$")) -> { flush(); out.add(Block.Rule) }
            l.matches(Regex("^[-*•]\\s+.*")) -> {
                flush()
                // The indent level is leading whitespace divided by 2 with integer division, each
                // tab counting as one character; four or five spaces both give level 1.
                val indent = (raw.length - raw.trimStart().length) / 2
                out.add(Block.Bullet(l.drop(1).trim(), null, indent))
            }
            // numéroté
            l.matches(Regex("^\\d+[.)]\\s+.*")) -> {
                flush()
                // The digits and the single "." or ")" after them are dropped; "12) Boire" gives
                // number 12 and text "Boire".
                val content = l.dropWhile { it.isDigit() }.drop(1).trim()
                val n = l.takeWhile { it.isDigit() }.toInt()
                out.add(Block.Bullet(content, n, (raw.length - raw.trimStart().length) / 2))
            }
            // Each ">" line becomes its own Quote block, so consecutive quote lines are not
            // merged.
            l.startsWith(">") -> { flush(); out.add(Block.Quote(l.drop(1).trim())) }
            else -> {
                // Paragraph lines are joined with a newline, so line breaks inside a paragraph
                // stay visible.
                if (para.isNotEmpty()) para.append('\n')
                para.append(l)
            }
        }
        i++
    }
    flush()
    return out
}

// ── Inline : **gras** / *italique* / `code` ──
fun inline(s: String, strong: SpanStyle = SpanStyle(fontWeight = FontWeight.Bold)): AnnotatedString = buildAnnotatedString {
    // Scans left to right; a marker with no matching closer is written out as a literal character
    // and scanning goes on at the next index.
    var idx = 0; val n = s.length
    while (idx < n) {
        when {
            // end > idx + 2 rejects empty content, so "****" comes out as four literal stars; the
            // inner text goes back through inline, so italics and code inside bold still render.
            s.startsWith("**", idx) || s.startsWith("__", idx) -> {
                val marker = s.substring(idx, idx + 2); val end = s.indexOf(marker, idx + 2)
                if (end > idx + 2) { withStyle(strong) { append(inline(s.substring(idx + 2, end), strong)) }; idx = end + 2 }
                else { append(s[idx]); idx++ }
            }
            // Code content is appended as is, with no nested parsing, so stars inside backticks
            // stay literal.
            s[idx] == '`' -> { // code inline
                val end = s.indexOf('`', idx + 1)
                if (end > idx + 1) {
                    withStyle(SpanStyle(fontFamily = FontFamily.Monospace, background = O.w(Color.White.copy(alpha = 0.08f)))) { append(s.substring(idx + 1, end)) }
                    idx = end + 1
                } else { append(s[idx]); idx++ }
            }
            (s[idx] == '*' || s[idx] == '_') && idx + 1 < n && s[idx + 1] != ' ' -> {
                // A marker followed by a space stays literal, so "2 * 3" is plain; an underscore
                // must also start a word, so in "jours_consécutifs" the letter before it blocks
                // italics, while "*" has no such check.
                val ch = s[idx]; val end = s.indexOf(ch, idx + 1)
                // underscore ancré en début de mot (évite snake_case, jours_consécutifs…)
                val wordOk = ch == '*' || (idx == 0 || !s[idx - 1].isLetterOrDigit())
                // Example: "*très* bien" closes at the next star, renders "très" in italics and
                // resumes scanning just after that star.
                if (end > idx + 1 && wordOk) { withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { append(inline(s.substring(idx + 1, end), strong)) }; idx = end + 1 }
                else { append(s[idx]); idx++ }
            }
            else -> { append(s[idx]); idx++ }
        }
    }
}
