package com.braretix.coachsante.ai

import com.braretix.coachsante.data.db.AppDatabase
import com.braretix.coachsante.data.db.KvEntity
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Text files the assistant keeps, grouped by folder (Core, Plans, Memories)
 * and stored together as one JSON list under a single key-value entry.
 */
class OrbeFiles(private val db: AppDatabase) {

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val ser = ListSerializer(OrbeFile.serializer())
    /**
     * Null or unparsable JSON decodes to an empty list, so the next put replaces a corrupt entry
     * with a fresh list.
     */
    private fun decode(s: String?) = s?.let { runCatching { json.decodeFromString(ser, it) }.getOrNull() } ?: emptyList()

    fun observe(): Flow<List<OrbeFile>> = db.kv().observe(KEY).map { decode(it) }
    suspend fun all(): List<OrbeFile> = decode(db.kv().get(KEY))
    private suspend fun put(l: List<OrbeFile>) = db.kv().put(KvEntity(KEY, json.encodeToString(ser, l)))

    suspend fun find(folder: String, name: String) =
        all().firstOrNull { it.folder.equals(folder.trim().ifBlank { "Core" }, true) && it.name.equals(name.trim(), true) }

    /** Create or overwrite a file (matched case-insensitively by folder+name). */
    suspend fun write(folder: String, name: String, content: String): OrbeFile {
        val l = all()
        val old = l.firstOrNull { it.folder.equals(folder.trim().ifBlank { "Core" }, true) && it.name.equals(name.trim(), true) }
        // Reusing the matched id makes this an overwrite rather than a second copy. A blank folder
        // is stored as "Core".
        val f = OrbeFile(old?.id ?: UUID.randomUUID().toString().take(10), folder.trim().ifBlank { "Core" }, name.trim(), content, System.currentTimeMillis())
        put(l.filterNot { it.id == f.id } + f)
        return f
    }

    suspend fun delete(id: String) = put(all().filterNot { it.id == id })

    /**
     * Appends one dated fact to the "Ce que je sais de toi" file, under
     * a "## Category" section, unless the same fact is already there.
     */
    suspend fun remember(category: String, fact: String, today: LocalDate = LocalDate.now()): OrbeFile {
        val cat = category.trim().ifBlank { "Divers" }.replaceFirstChar { it.uppercase() }
        // Trailing periods are stripped so "x." and "x" dedupe as the same fact.
        val clean = fact.trim().trimEnd('.')
        val tag = today.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))
        val line = "- $clean ($tag)"
        val file = find(MEMORY_FOLDER, MEMORY_FILE)
        val body = file?.content.orEmpty()
        // dedupe (ignore the trailing " (date)" then compare)
        val already = body.lines().any { it.substringBeforeLast(" (").trim().equals(line.substringBeforeLast(" (").trim(), true) }
        if (already) return find(MEMORY_FOLDER, MEMORY_FILE)!!
        val sections = parseSections(body)
        sections.getOrPut(cat) { mutableListOf() }.add(line)
        return write(MEMORY_FOLDER, MEMORY_FILE, render(sections))
    }

    /** Removes lines matching (case-insensitive substring). Returns the count removed. */
    suspend fun forget(match: String): Int {
        val file = find(MEMORY_FOLDER, MEMORY_FILE) ?: return 0
        val sections = parseSections(file.content)
        var removed = 0
        for (lines in sections.values) {
            val before = lines.size
            // A blank match is contained in every line, so it removes every bullet.
            lines.removeAll { it.contains(match.trim(), ignoreCase = true) }
            removed += before - lines.size
        }
        // Only rewrites when something was removed, so updatedAt stays the same otherwise.
        // Sections left empty are dropped.
        if (removed > 0) write(MEMORY_FOLDER, MEMORY_FILE, render(sections.filterValues { it.isNotEmpty() }))
        return removed
    }

    /**
     * Joins the Core and Memories files into one text block, the memory file
     * first and then the most recently updated, cut to maxChars.
     * Returns null when there are no such files.
     */
    suspend fun memoryContext(maxChars: Int = 8_000): String? {
        val core = all()
            .filter { it.folder.equals("Core", true) || it.folder.equals(MEMORY_FOLDER, true) }
            .sortedWith(compareByDescending<OrbeFile> { it.folder == MEMORY_FOLDER && it.name == MEMORY_FILE }.thenByDescending { it.updatedAt })
        if (core.isEmpty()) return null
        return core.joinToString("\n\n") { "### ${it.folder}/${it.name}\n${it.content.trim()}" }.take(maxChars)
    }

    private fun parseSections(body: String): LinkedHashMap<String, MutableList<String>> {
        val out = linkedMapOf<String, MutableList<String>>()
        var cur = "Divers"
        for (line in body.lines()) {
            when {
                // Bullets before any heading go under "Divers". A heading with no bullets still
                // keeps an empty section.
                line.startsWith("## ") -> { cur = line.removePrefix("## ").trim(); out.getOrPut(cur) { mutableListOf() } }
                line.trimStart().startsWith("- ") -> out.getOrPut(cur) { mutableListOf() }.add(line.trim())
                else -> Unit // header/intro or blank — skip
            }
        }
        return out
    }

    /**
     * Rebuilds the whole file, so any text other than headings and bullets is replaced by this
     * intro.
     */
    private fun render(sections: Map<String, List<String>>): String =
        "Ce que Halyn retient de toi d'une conversation à l'autre. Tu peux corriger ou supprimer chaque ligne.\n\n" +
            sections.entries.joinToString("\n\n") { (cat, lines) -> "## $cat\n" + lines.joinToString("\n") }

    companion object {
        const val KEY = "orbe_files"
        const val MEMORY_FOLDER = "Memories"
        const val MEMORY_FILE = "Ce que je sais de toi"
        val FOLDERS = listOf("Core", "Plans", "Memories")
    }
}
