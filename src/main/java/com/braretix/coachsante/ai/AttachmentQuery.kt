package com.braretix.coachsante.ai

/**
 * Interrogation d'une pièce jointe c\u00f4t\u00e9 appareil : l'IA demande une plage de lignes ({from,
 * to}) ou un regroupement (group_by / distinct), et re\u00e7oit une r\u00e9ponse calcul\u00e9e EXACTE,
 * jamais inf\u00e9r\u00e9e.
 */
object AttachmentQuery {

    /** Requ\u00eate \u00e9mise par le grand mod\u00e8le : une plage de lignes (1 = en-t\u00eate), un filtre
     *  textuel, et/ou un regroupement ({@link groupBy}) / comptage de valeurs diff\u00e9rentes
     *  ({@link distinct}) calcul\u00e9s C\u00d4T\u00c9 APPAREIL sur tout le fichier. */
    data class Query(
        val from: Int = 1,
        val to: Int? = null,
        val contains: List<String> = emptyList(),
        val groupBy: String? = null,
        val distinct: String? = null
    )

    /** Longueur de t\u00eate envoy\u00e9e d\u00e9taill\u00e9e, en caract\u00e8res. */
    const val INLINE_CHARS = 60_000

    /** Plafond de lignes par appel de l'outil de lecture paginée. L'en-tête (ligne 1) est
     *  toujours incluse en plus. */
    const val MAX_LINES = 400

    /** Plafond dur de la réponse de l'outil : une plage peut peser lourd (CSV dense). */
    private const val MAX_OUT_CHARS = 60_000

    /** T\u00eate d'un fichier trop long, avec mode d'emploi : plage de lignes ET regroupement. */
    fun truncatedNote(name: String, text: String): String {
        val all = lines(text)
        val total = all.size
        // Counts the lines in the first INLINE_CHARS characters, so a line cut off at the limit
        // still counts as shown.
        val shown = lines(text.take(INLINE_CHARS)).size
        val header = all.firstOrNull() ?: ""
        // Treated as CSV when the name ends in .csv or the header holds at least two ';' or two
        // ',' characters.
        val isCsv = name.endsWith(".csv", ignoreCase = true) ||
            header.count { it == ';' } >= 2 || header.count { it == ',' } >= 2
        return buildString {
            append("[Fichier « ").append(name).append(" » trop long pour ce message : ")
            append(shown).append(" lignes sur ").append(total)
            append(" montrées ci-dessous (").append(text.length).append(" caractères). ")
            append("Le fichier COMPLET est disponible : lis la suite ou cherche dedans avec read_attachment (name = « ")
            append(name).append(" », lignes, filtre ; ")
            append(MAX_LINES).append(" lignes par appel, lance plusieurs appels EN PARALLÈLE dans la même réponse plutôt qu'un par un)")
            if (isCsv) {
                append(", et compte avec group_by / distinct (ex. séances par année : group_by « Année », distinct « Date », filtre sur le statut)")
                append(". Colonnes : ").append(header)
            }
            append(". Ne conclus jamais que le fichier s'arrête là.]")
        }
    }

    /** Lignes du fichier, sans BOM et sans la derni\u00e8re ligne vide. */
    fun lines(text: String): List<String> {
        // Stripping the BOM keeps it out of the first column name, so that column can still be
        // matched by name. Only one trailing empty line is dropped.
        val l = text.removePrefix("\uFEFF").lines()
        return if (l.lastOrNull()?.isEmpty() == true) l.dropLast(1) else l
    }

    /** S\u00e9parateur le plus fr\u00e9quent dans l'en-t\u00eate (\u00ab ; \u00bb par d\u00e9faut). */
    fun separator(header: String): Char =
        listOf(';', ',', '\t').maxByOrNull { c -> header.count { it == c } } ?: ';'

    /** D\u00e9coupe une ligne en cellules (guillemets et guillemets doubles \u00e9chapp\u00e9s). */
    fun cells(line: String, sep: Char): List<String> {
        val out = mutableListOf<String>()
        val cur = StringBuilder()
        var q = false
        var i = 0
        while (i < line.length) {
            val c = line[i]
            when {
                // Inside quotes, a doubled quote becomes one literal quote, and the extra i++
                // skips the second one.
                c == '"' && q && i + 1 < line.length && line[i + 1] == '"' -> { cur.append('"'); i++ }
                c == '"' -> q = !q
                c == sep && !q -> { out.add(cur.toString().trim()); cur.clear() }
                else -> cur.append(c)
            }
            i++
        }
        // The last cell is always added, so n separators give n+1 cells and an empty line gives
        // one empty cell.
        out.add(cur.toString().trim())
        return out
    }

    /**
     * R\u00e9pond \u00e0 une {@link Query} sur le fichier brut : filtre (et replage) puis, si demand\u00e9,
     * regroupe / compte des valeurs diff\u00e9rentes C\u00d4T\u00c9 APPAREIL. Le r\u00e9sultat (total
     * compris) est ENTI\u00c8REMENT calcul\u00e9 \u2014 l'IA ne peut ni factoriser ni recomposer les
     * lignes vues, elle reçoit la somme exacte.
     */
    fun run(name: String, text: String, q: Query): String {
        val all = lines(text)
        if (all.isEmpty()) return "Fichier « $name » vide."
        val header = all.first()
        val sep = separator(header)
        val cols = cells(header, sep)
        // Pairs keep the file's 1-based line numbers after the header is dropped.
        val data = all.mapIndexed { i, l -> (i + 1) to l }.drop(1)          // (num\u00e9ro ligne, texte)
        // Every term must appear, ignoring case. An empty list matches every row.
        val matched = data.filter { (_, l) -> q.contains.all { l.contains(it, ignoreCase = true) } }

        if (q.groupBy == null && q.distinct == null) {
            // Starting at 2 keeps the header out of the data lines. The window is capped at
            // MAX_LINES, so from = 2 gives to = 401 at most.
            val from = maxOf(q.from, 2)
            val to = minOf(q.to ?: (from + MAX_LINES - 1), from + MAX_LINES - 1)
            // With a filter and no 'to', this takes the first MAX_LINES matches from 'from' onward
            // instead of a fixed line window.
            val slice = if (q.contains.isNotEmpty() && q.to == null) matched.filter { it.first >= from }.take(MAX_LINES)
                        else matched.filter { it.first in from..to }
            return buildString {
                val range = "${name.let { "Fichier « $it »" }} : ${all.size} lignes au total (en-tête ligne 1). En-tête : $header"
                appendLine(range)
                if (q.contains.isNotEmpty()) appendLine("Filtre « ${q.contains.joinToString(" + ")} » : ${matched.size} lignes correspondent.")
                var shownLast: Int? = null
                for ((n, l) in slice) {
                    // The size is checked before each append, so the output can go past
                    // MAX_OUT_CHARS by one line.
                    if (length > MAX_OUT_CHARS) {
                        append("… (suite tronqu\u00e9e : demande une plage plus courte)\n"); break
                    }
                    append(n).append(": ").append(l).append('\n')
                    shownLast = n
                }
                val last = shownLast
                if (last != null && last < all.size) append("Suite : à partir de la ligne ").append(last + 1).append('.')
                if (slice.isEmpty()) append("Aucune ligne dans cette plage.")
            }
        }

        // ── Regroupement / comptage C\u00d4T\u00c9 APPAREIL ──
        fun col(n: String?): Int? {
            if (n == null) return null
            val i = cols.indexOfFirst { it.equals(n, ignoreCase = true) }
            // A column name wins over a number. Otherwise "3" means index 2, and an out-of-range
            // number gives null.
            return if (i >= 0) i else n.toIntOrNull()?.minus(1)?.takeIf { it in cols.indices }   // accepte un n° de colonne (1-basé)
        }
        val gi = col(q.groupBy)
        val di = col(q.distinct)
        if (q.groupBy != null && gi == null) {
            return "Colonne « ${q.groupBy} » introuvable. Colonnes : ${cols.joinToString(" | ")}"
        }
        if (q.distinct != null && di == null) {
            return "Colonne « ${q.distinct} » introuvable. Colonnes : ${cols.joinToString(" | ")}"
        }
        val rows = matched.map { cells(it.second, sep) }
        val groups = rows.groupBy { r ->
            if (gi != null) r.getOrNull(gi).orEmpty().ifBlank { "(vide)" } else "tout"
        }
        fun countOf(e: List<List<String>>): Int =
            if (di != null) e.mapNotNull { it.getOrNull(di) }.filter { it.isNotBlank() }.toSet().size else e.size
        // Distinct values are counted over all rows, so a value found in two groups counts once
        // here and the total can be less than the sum of the groups.
        val grandTotal = if (di != null) {
            rows.mapNotNull { it.getOrNull(di) }.filter { it.isNotBlank() }.toSet().size
        } else rows.size
        return buildString {
            append("Fichier « $name » : ${matched.size} lignes retenues sur ${data.size}")
            if (q.contains.isNotEmpty()) append(" (filtre : ${q.contains.joinToString(" + ")})")
            append(".\n")
            val metric = if (di != null) "Valeurs diff\u00e9rentes de « ${cols[di]} »" else "Nombre de lignes"
            val by = if (gi != null) " par « ${cols[gi]} »" else ""
            appendLine("$metric$by :")
            // Keys sort as strings, so "10" comes before "9".
            appendLine(groups.entries.sortedBy { it.key }.joinToString("\n") { (k, e) -> "$k : ${countOf(e)}" })
            append("Total : $grandTotal")
        }
    }
}
