package com.braretix.coachsante.ai

import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Stockage des pièces jointes du chat : fichiers bruts + index JSON par
 * conversation. Les messages portent des marqueurs `[[upload:<nom>|...]]`
 * qui renvoient aux pièces stockées ici.
 *
 * [plan] décide quelles pièces rejouer selon un plafond d'octets, en gardant
 * les plus récentes (les plus vieilles tombent d'abord).
 */
object ChatUploads {

    const val MAX_RESEND_BYTES = 18 * 1024 * 1024L

    @Serializable
    data class Entry(
        val name: String,
        val mime: String,
        val file: String,
        val size: Long,
        val at: Long,
    )

    data class Plan(
        /** messageId -> entrées à rejouer/envoyer pour ce message. */
        val byMessage: Map<Int, List<Entry>>,
        /** Pièces gardées dans le budget mais sans marqueur qui les référence. */
        val orphans: List<Entry>,
        /** Pièces volontairement tombées du budget d'envoi. */
        val dropped: List<Entry>,
    )

    private val json = Json { ignoreUnknownKeys = true }
    private val ser = ListSerializer(Entry.serializer())

    private fun dir(root: File, conversationId: String): File =
        File(File(root, "chat_uploads"), conversationId.replace(Regex("[^A-Za-z0-9_-]"), "_"))

    private fun index(d: File): List<Entry> {
        val f = File(d, "index.json")
        if (!f.exists()) return emptyList()
        // A missing or unreadable index counts as empty, so the next save rewrites it with only
        // the new entries.
        return runCatching { json.decodeFromString(ser, f.readText()) }.getOrDefault(emptyList())
    }

    /** Persiste les pièces d'un message et renvoie les entrées correspondantes. */
    fun save(root: File, conversationId: String, attachments: List<CoachChat.Attachment>,
             now: Long = System.currentTimeMillis()): List<Entry> {
        if (attachments.isEmpty()) return emptyList()
        val d = dir(root, conversationId).apply { mkdirs() }
        val existing = index(d).toMutableList()
        val added = attachments.mapIndexed { i, att ->
            val file = "${now}_${i}_${att.name.replace(Regex("[^\\p{L}\\p{N}._ -]"), "_").take(80)}"
            File(d, file).writeBytes(att.bytes)
            Entry(att.name, att.mime, file, att.bytes.size.toLong(), now)
        }
        existing += added
        File(d, "index.json").writeText(json.encodeToString(ser, existing))
        return added
    }

    fun entries(root: File, conversationId: String): List<Entry> =
        index(dir(root, conversationId))

    fun read(root: File, conversationId: String, e: Entry): CoachChat.Attachment? {
        val f = File(dir(root, conversationId), e.file)
        if (!f.exists()) return null
        return CoachChat.Attachment(name = e.name, mime = e.mime, bytes = f.readBytes())
    }

    fun delete(root: File, conversationId: String) {
        dir(root, conversationId).deleteRecursively()
    }

    /** Supprime le stockage des conversations absentes de [existing]. */
    fun prune(root: File, existing: Set<String>) {
        // Same mapping as dir, so kept ids match their directory names.
        val keep = existing.map { it.replace(Regex("[^A-Za-z0-9_-]"), "_") }.toSet()
        File(root, "chat_uploads").listFiles()?.forEach { sub ->
            if (sub.isDirectory && sub.name !in keep) sub.deleteRecursively()
        }
    }

    fun markers(text: String): List<String> =
        Regex("\\[\\[upload:([^|\\]]+)\\|[^\\]]*]]").findAll(text).map { it.groupValues[1] }.toList()

    /**
     * @param userTexts (messageId, texte).
     */
    fun plan(entries: List<Entry>, userTexts: List<Pair<Int, String>>,
             maxBytes: Long = MAX_RESEND_BYTES): Plan {
        // Budget : les plus récentes d'abord (les plus vieilles tombent d'abord).
        var budget = maxBytes
        // Newest first, so when entries share name and size only the latest copy is planned. Older
        // copies end up in neither the result lists nor dropped.
        val unique = entries.sortedByDescending { it.at }.distinctBy { it.name to it.size }
        val kept = HashSet<Entry>()
        for (e in unique) {
            // Greedy fit: an entry that is too big is skipped, but older smaller ones can still
            // fit. With 18 MiB and 10, 10, 5 MiB newest first, the first and last are kept (15
            // MiB).
            if (e.size <= budget) { budget -= e.size; kept += e }
        }
        // Keeps index order, so a repeated marker name matches the earliest saved survivor.
        val survivors = entries.filter { it in kept }.toMutableList()

        val byMessage = linkedMapOf<Int, List<Entry>>()
        for ((messageId, text) in userTexts) {
            // Each survivor is used once. A second marker with the same name takes the next entry
            // of that name, and a marker with none left is ignored.
            val refs = markers(text).mapNotNull { name ->
                survivors.firstOrNull { it.name == name }?.also { survivors.remove(it) }
            }
            if (refs.isNotEmpty()) byMessage[messageId] = refs
        }
        val dropped = unique.filter { it !in kept }
        return Plan(byMessage = byMessage, orphans = survivors.toList(), dropped = dropped)
    }
}
