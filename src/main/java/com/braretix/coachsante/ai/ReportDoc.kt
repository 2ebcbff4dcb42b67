/*
 * Holds a report as immutable data: a header, an intro, titled sections and a footer, where each
 * section groups key figures, charts, free lines, tables and an optional note under an accent
 * colour. toText flattens it to plain text in a fixed order: header, intro, then each section's
 * key figures, lines, tables and note, then the footer.
 */
package com.braretix.coachsante.ai

import com.braretix.coachsante.ui.F

/**
 * Rapport structuré en données pures.
 */
data class ReportDoc(
    val title: String,
    val who: String?,
    val period: String,
    val generated: String,
    val intro: String,
    val sections: List<Section>,
    val footer: String,
) {
    /**
     * toText never reads accent or charts, so they have no effect on the plain-text output.
     */
    data class Section(
        val title: String,
        val accent: Accent,
        val kpis: List<Kpi> = emptyList(),
        val charts: List<Chart> = emptyList(),
        val lines: List<String> = emptyList(),
        val tables: List<Table> = emptyList(),
        val note: String? = null,
    )

    /**
     * Une table brute : en-têtes, lignes et poids des colonnes ([weights]).
     */
    data class Table(
        val headers: List<String>,
        val rows: List<List<String>>,
        val weights: List<Float>,
        val title: String? = null,
    )
    data class Kpi(val label: String, val value: String, val unit: String = "", val sub: String? = null)
    /**
     * Courbe ou histogramme. `ref` est une valeur de repère, libellée par `refLabel`.
     */
    data class Chart(
        val label: String,
        val values: List<Double?>,
        val firstLabel: String,
        val lastLabel: String,
        val bars: Boolean = false,
        val ref: Double? = null,
        val refLabel: String? = null,
        val fmt: (Double) -> String = { F.n0(it) },
        val accent: Accent? = null,
    )
    /** Couleurs d'accent (ARGB). */
    enum class Accent(val argb: Long) {
        // Each value is a 32-bit ARGB colour, and its leading 0xFF byte makes it fully opaque.
        SLEEP(0xFF7B6CF6), HEART(0xFFE8577E), RECOVERY(0xFF22A86B),
        ACTIVITY(0xFFF2762E), BODY(0xFF3D8BFF), NEUTRAL(0xFF6B6878),
    }

    /**
     * Aplatit le rapport en texte brut.
     */
    fun toText(): String = buildString {
        // When who is null, the line is the title alone. Otherwise it is "title · who".
        append(title).append(who?.let { " · $it" } ?: "").appendLine()
        appendLine(period)
        appendLine()
        // A blank intro is skipped together with its following empty line.
        if (intro.isNotBlank()) appendLine(intro).also { appendLine() }
        sections.forEach { s ->
            appendLine("■ ${s.title.uppercase()}")
            // For example, label "Pas", value "8000", unit "pas" and sub "moy." give "- Pas : 8000
            // pas (moy.)". An empty unit drops the space, and a null sub drops the parentheses.
            s.kpis.forEach { appendLine("- ${it.label} : ${it.value}${if (it.unit.isNotEmpty()) " ${it.unit}" else ""}${it.sub?.let { " ($it)" } ?: ""}") }
            s.lines.forEach { appendLine("- $it") }
            s.tables.forEach { t ->
                t.title?.let { appendLine(it) }
                // Headers and weights are ignored. Blank cells are filtered out so that no empty
                // segments appear between separators.
                t.rows.forEach { appendLine("  • ${it.filter(String::isNotBlank).joinToString(" · ")}") }
            }
            s.note?.let { appendLine(it) }
            appendLine()
        }
        // The last line has no trailing newline.
        append("$generated. $footer")
    }
}
