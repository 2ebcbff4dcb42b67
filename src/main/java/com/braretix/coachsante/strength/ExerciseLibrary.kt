package com.braretix.coachsante.strength

import android.content.Context
import com.braretix.coachsante.ui.components.MuscleGroup
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import java.text.Normalizer

/**
 * Unified exercise catalogue: RepDB entries plus exds entries, read lazily
 * from the bundled assets, merged through explicit id links and cached in
 * memory.
 */
class ExerciseLibrary(private val context: Context) {

    @Volatile private var loaded: List<LibraryExercise>? = null
    /**
     * Extra keys in the asset JSON are ignored; otherwise a decode error would be swallowed below
     * and the whole file would read as empty.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /** Local bundled frames. */
    val media: ExerciseMediaProvider = AssetFramesProvider(context)

    /** Remote exercise media. */
    val remote = ExdsMedia(context)

    /** User-created exercises. */
    @Volatile var custom: List<LibraryExercise> = emptyList()

    /** Custom first, then the bundled library. */
    suspend fun catalog(): List<LibraryExercise> = custom + all()

    suspend fun all(): List<LibraryExercise> = loaded ?: withContext(Dispatchers.IO) {
        // A missing or malformed catalog.json yields an empty RepDB list instead of throwing. A
        // failed exds.json drops its exercises, links and similar maps together.
        val repdb = runCatching {
            context.assets.open("exercises/catalog.json").use {
                json.decodeFromString<Catalog>(it.readBytes().decodeToString()).exercises
            }
        }.getOrDefault(emptyList())
        val exds = runCatching {
            context.assets.open("exercises/exds.json").use {
                json.decodeFromString<ExdsCatalog>(it.readBytes().decodeToString())
            }
        }.getOrNull()
        // Sorting by normalized name puts "Écarté" with "ecarte". Custom exercises are never
        // sorted.
        val merged = merge(
            repdb,
            exds?.exercises ?: emptyList(),
            exds?.links ?: emptyMap(),
            exds?.similar ?: emptyMap()
        ).sortedBy { normalize(it.name) }
        // Set even when both reads failed, so an empty result is cached and the assets are not
        // read again.
        loaded = merged
        merged
    }

    /** True if the loaded library is empty or, before loading, if the
     *  bundled exercises folder is missing, empty or unreadable. */
    fun isEmptyLibrary(): Boolean {
        // Once loaded, the merged list decides, not the folder listing.
        loaded?.let { return it.isEmpty() }
        return runCatching {
            context.assets.list("exercises").let { it == null || it.isEmpty() }
        }.getOrDefault(true)
    }

    /**
     * Custom exercises come first, so a custom id hides a bundled exercise with the same id.
     */
    suspend fun byId(id: String): LibraryExercise? =
        custom.firstOrNull { it.id == id } ?: all().firstOrNull { it.id == id }

    /** Text search (AND per word, diacritic/word-order tolerant, tolerant of a
     *  single missing term so odd queries still match) — name + English name. */
    suspend fun search(
        query: String,
        group: MuscleGroup?,
        equipment: String?,
        category: String? = null,
    ): List<LibraryExercise> = search(
        query,
        setOfNotNull(group),
        setOfNotNull(equipment),
        category,
    )

    /** Multi-select variant: empty set = no constraint (match all). */
    suspend fun search(
        query: String,
        groups: Set<MuscleGroup>,
        equipment: Set<String>,
        category: String? = null,
    ): List<LibraryExercise> {
        val q = normalize(query)
        val filtered = catalog().filter {
            (groups.isEmpty() || groups.any { g -> g in it.primaryGroups }) &&
                (equipment.isEmpty() || equipment.any { e -> e in equipmentOf(it) }) &&
                (category == null || it.category == category)
        }
        if (q.isBlank()) return filtered
        val exact = filtered.filter {
            normalize(it.name).contains(q) || normalize(it.name_en).contains(q)
        }
        val words = SearchTerms.words(q)
        if (words.isEmpty()) return exact
        // Exact matches are excluded here so nothing is listed twice.
        val scored = filtered.filter { it !in exact }
            .map { it to hits(it, words) }
            .filter { it.second > 0 }
        // With three word groups, full needs 3 hits. Partial runs only when there is no full match
        // and needs at least 2 hits.
        val full = scored.filter { it.second == words.size }.map { it.first }
        val partial = if (full.isEmpty() && words.size > 1)
            scored.filter { it.second >= words.size - 1 }
                .sortedByDescending { it.second }.map { it.first }
        else emptyList()
        return exact + full + partial
    }

    private fun hits(e: LibraryExercise, words: List<Set<String>>): Int {
        val hay = normalize(e.name) + " " + normalize(e.name_en)
        // Each word group counts once, however many of its synonyms hit. The match is on
        // substrings.
        return words.count { syns -> syns.any { hay.contains(it) } }
    }

    /** Equipment chips for an exercise: its mapped equipment labels, or
     *  "Poids du corps" for bodyweight and custom exercises without mapped
     *  equipment, or nothing at all. */
    fun equipmentOf(e: LibraryExercise): List<String> {
        // Several raw codes may map to one label.
        val mapped = e.equipment.map { Muscles.equipmentFr(it) }.distinct()
        val equip = when {
            mapped.isEmpty() && (e.bodyweight || e.source == "custom") ->
                listOf("Poids du corps")
            mapped.isEmpty() -> emptyList()
            else -> mapped
        }
        if (e.bodyweight && "Poids du corps" !in equip &&
            e.equipment.isEmpty()
        ) return equip + "Poids du corps"
        return equip
    }

    companion object {
        /** Merge RepDB and exds into a single deduplicated list. Matching uses
         *  the explicit [links] map (repdb id -> exds id). The GIF/steps of a
         *  linked pair come from the exds record; exds entries that are
         *  already linked are not added twice. */
        internal fun merge(
            repdb: List<LibraryExercise>,
            exds: List<LibraryExercise>,
            links: Map<String, String>,
            similar: Map<String, String> = emptyMap(),
        ): List<LibraryExercise> {
            val exdsById = exds.associateBy { it.id }
            // Every exds entry named in links is withheld from the list, even when no RepDB entry
            // carries that link's key.
            val linkedExds = links.values.toSet()
            val mergedRepdb = repdb.map { e ->
                // 1) linked exds entry -> its steps, GIF and thumbnail.
                val src = links[e.id]?.let { exdsById[it] }
                // A link beats a similar match. Only steps, GIF and thumbnail are taken; id, name
                // and groups stay RepDB's.
                if (src != null) return@map e.copy(
                    steps_fr = src.steps_fr, gif = src.gif, thumb = src.thumb
                )
                // 2) similar exds entry -> borrow only its GIF; the rest of the
                //    exercise stays untouched. No match -> unchanged.
                val near = similar[e.id]?.let { exdsById[it] }
                    ?: return@map e
                // The similar exds entry is still added as its own exercise.
                e.copy(gif = near.gif)
            }
            // Only exds exercises that did NOT get linked become new library entries.
            return mergedRepdb + exds.filter { it.id !in linkedExds }
        }

        /** lowercase + strip diacritics, for tolerant matching. */
        fun normalize(s: String): String =
            Normalizer.normalize(s.lowercase(), Normalizer.Form.NFD).replace("\\p{M}".toRegex(), "")
    }
}
