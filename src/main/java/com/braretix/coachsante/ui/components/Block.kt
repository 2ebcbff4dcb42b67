/*
 * Models a document as a closed set of block kinds, so a `when` over them can be exhaustive:
 * leveled headings, paragraphs, bullets with an optional number and an indent, quotes, tables and
 * a rule.
 */
package com.braretix.coachsante.ui.components

sealed interface Block {
    data class Heading(val level: Int, val text: String) : Block
    data class Paragraph(val text: String) : Block
    data class Bullet(val text: String, val number: Int?, val indent: Int) : Block
    data class Quote(val text: String) : Block
    data class Table(val header: List<String>, val rows: List<List<String>>) : Block
    data object Rule : Block
}
