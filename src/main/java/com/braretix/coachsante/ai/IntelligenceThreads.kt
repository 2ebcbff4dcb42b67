package com.braretix.coachsante.ai

import com.braretix.coachsante.data.db.AppDatabase
import com.braretix.coachsante.data.db.ChatMessageEntity
import com.braretix.coachsante.data.db.ConversationEntity
import com.braretix.coachsante.data.db.KvEntity
import com.braretix.coachsante.data.db.PointEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonPrimitive

/**
 * One assistant backed by one persistent history. Each place that hosts the assistant (the hub,
 * a feature page, a seeded note or plan point) is simply a *conversation* held in the same
 * store ([ConversationEntity]+[ChatMessageEntity]); opening it switches which thread is shown.
 *
 *  - [normalize]: the prompt-safe history assembled from a thread's visible messages.
 *  - [pageId]: a per-page general-assistant thread, reopenable ([ensurePage]) or fresh ([newFromPage]).
 *  - [CONTEXT_MARK]/[visible]: the invisible page-grounding separator so pinned page context is
 *    never shown as a user bubble.
 *  - [ensure]: idempotent conversation row creation.
 */
object IntelligenceThreads {
    /** The single general assistant conversation id. */
    const val GENERAL = "general"

    /**
     * Ephemeral ("fantôme") conversations carry this prefix in their ids; [purgeGhosts] drops them
     * once they are older than [GHOST_TTL_MS].
     */
    const val GHOST_PREFIX = "g:"

    /** A ghost is only kept for a short window (one hour); older ones are dropped. */
    const val GHOST_TTL_MS = 60L * 60_000L

    /** Saved (real) conversations are kept only this long — one week — then they vanish; pin to keep. */
    const val KEEP_MS = 7L * 24 * 60 * 60_000

    private const val PIN_KEY = "chat.pinned"

    /** True for a ghost conversation id. */
    fun isGhost(id: String?): Boolean = id != null && id.startsWith(GHOST_PREFIX)

    /** Sync predicate: a ghost that has outlived its 1-hour window. */
    fun ghostExpired(c: ConversationEntity, now: Long = System.currentTimeMillis()): Boolean =
        isGhost(c.id) && now - c.createdAt >= GHOST_TTL_MS

    /** Stable id of the general-assistant thread in [key]'s page. */
    fun pageId(key: String): String = "page:$key"

    /**
     * Separator after which invisible page context is appended to the prompt sent to the model.
     * [visible] strips everything from it on, so that context is never shown as the user's words.
     */
    const val CONTEXT_MARK = "\n\n⟦Contexte pour Halyn⟧\n"

    /** What to display in a user bubble: the prompt with any invisible page-context block removed. */
    fun visible(text: String): String = text.substringBefore(CONTEXT_MARK)

    /** Idempotent: create the conversation row only if absent. History is never lost. */
    suspend fun ensure(db: AppDatabase, id: String, title: String, pageKey: String? = null) {
        // An existing row is left untouched, so a new title or pageKey passed here never replaces
        // the stored one.
        if (db.conversations().get(id) != null) return
        val now = System.currentTimeMillis()
        db.conversations().upsert(ConversationEntity(id, title, pageKey, now, now))
    }

    /** Open-or-create the single per-page general thread for [key]; returns its id (never resets). */
    suspend fun ensurePage(db: AppDatabase, key: String, title: String): String =
        pageId(key).also { ensure(db, it, title, key) }

    /**
     * A FRESH thread for [key], titled from the user's question (or [title] when opened without one).
     * Each call is a new id. It is linked to the page via [ConversationEntity.pageKey] so the opener
     * can find its recent threads. Returns the id.
     */
    suspend fun newFromPage(
        db: AppDatabase,
        key: String,
        title: String,
        question: String?,
    ): String {
        val now = System.currentTimeMillis()
        // The page key and the millisecond clock make each call's id distinct, except for two
        // calls made in the same millisecond.
        val id = "q:$key:$now"
        val label = if (question != null) shortTitle(question, title) else title
        db.conversations().upsert(ConversationEntity(id, label, key, now, now))
        return id
    }

    /**
     * Start a brand-new general-assistant conversation and return its id. A ghost ("fantôme")
     * conversation gets a [GHOST_PREFIX] id and a distinct title.
     */
    suspend fun newConversation(db: AppDatabase, ghost: Boolean = false): String {
        val now = System.currentTimeMillis()
        // The "c:" prefix keeps saved conversations apart from ghosts. Two calls in the same
        // millisecond would share one id, and the upsert would replace the row.
        val id = (if (ghost) GHOST_PREFIX else "c:") + now
        db.conversations().upsert(ConversationEntity(id, if (ghost) "Conversation fantôme" else "Nouvelle conversation", null, now, now))
        return id
    }

    // ─── Clean chat history (Room) ───────────────────────────────────────────────────────
    // The pinned set is a small newline-separated id list in KvDao.
    // Real conversations last at most one week; pinning opts one out. Ghosts expire after one hour.

    internal fun decodePins(s: String?): Set<String> =
        s?.split("\n")?.filter { it.isNotBlank() }?.toSet().orEmpty()

    /** The pinned conversation ids — kept beyond the retention window. Reactive. */
    fun observePinned(db: AppDatabase): Flow<Set<String>> =
        db.kv().observe(PIN_KEY).map { decodePins(it) }

    /**
     * An absent key decodes to an empty set, so nothing is pinned.
     */
    suspend fun pinned(db: AppDatabase): Set<String> = decodePins(db.kv().get(PIN_KEY))

    /** Pin or unpin one conversation id. */
    suspend fun setPinned(db: AppDatabase, id: String, on: Boolean) {
        // This uses set semantics: pinning twice stores the id once, and unpinning an id that is
        // not pinned changes nothing.
        val next = if (on) pinned(db) + id else pinned(db) - id
        db.kv().put(KvEntity(PIN_KEY, next.joinToString("\n")))
    }

    /** True when a saved (non-ghost) conversation is past its retention — unless pinned. */
    fun oldExpired(c: ConversationEntity, pinned: Set<String>, now: Long = System.currentTimeMillis()): Boolean =
        !isGhost(c.id) && c.id !in pinned && now - c.updatedAt >= KEEP_MS

    /** Whole days left before a saved conversation disappears (0 = today is the last). */
    fun daysLeft(c: ConversationEntity, now: Long = System.currentTimeMillis()): Long =
        ((KEEP_MS - (now - c.updatedAt)) / 86_400_000L).coerceAtLeast(0)

    /**
     * Clean-up pass: expired ghosts (> 1 h) and saved conversations past their one-week retention
     * (unless pinned) are deleted with all their messages.
     */
    suspend fun purgeGhosts(db: AppDatabase, now: Long = System.currentTimeMillis()) {
        // Pins are read once, so every conversation in this pass is judged against the same set.
        val pins = pinned(db)
        db.conversations().all()
            .filter { ghostExpired(it, now) || oldExpired(it, pins, now) }
            .forEach { db.chat().clearConversation(it.id); db.conversations().delete(it.id) }
    }

    /** A readable title from a conversation's opening line, capped so the sidebar never wraps wild. */
    private fun shortTitle(text: String, fallback: String): String {
        // Leading blank lines, and lines made only of '#', '*' or spaces, are skipped. A text with
        // no usable line falls back to the given title.
        val firstLine = text.lineSequence()
            .map { it.trim().trim('#', '*', ' ') }
            .firstOrNull { it.isNotBlank() } ?: return fallback
        // Lines of up to 60 characters are kept whole. A 70-character line becomes its first 57
        // characters, trailing spaces trimmed, plus "…", so at most 58 characters.
        return if (firstLine.length > 60) firstLine.take(57).trimEnd() + "…" else firstLine
    }

    /**
     * Seed a read-only conversation for one plan point. Idempotent and marker-guarded like
     * [seedNote]: one thread per point, never re-laid. The conversation is titled from the point
     * and linked to [key] so the page sidebar finds it.
     */
    suspend fun seedPoint(db: AppDatabase, key: String, title: String, p: PointEntity): String {
        val convId = "point:${p.id}"
        ensure(db, convId, shortTitle(p.title, title), pageKey = key)
        val marker = "point:${p.id}"
        // ensure() runs before this guard, so the conversation row exists even when the message
        // was laid earlier. A nonzero count means the point was already seeded, and the thread is
        // returned as is.
        if (db.chat().countMarker(convId, marker) != 0) return convId
        // Malformed JSON, or JSON that is not an array, leaves advice empty, so the body has no
        // bullet lines.
        val advice = runCatching { Json.parseToJsonElement(p.adviceJson) as JsonArray }.getOrNull()?.map { it.jsonPrimitive.content }.orEmpty()
        val body = buildString {
            append(p.title).append("\n\n").append(p.summary)
            if (advice.isNotEmpty()) { append("\n\n"); advice.forEach { append("• ").append(it).append('\n') } }
        }.trimEnd()
        db.chat().insert(ChatMessageEntity(role = "assistant", text = body + CONTEXT_MARK + marker, createdAt = System.currentTimeMillis(), conversationId = convId))
        db.conversations().touch(convId, System.currentTimeMillis())
        return convId
    }

    /**
     * Seed a read-only conversation holding an already-generated response (e.g. the doctor letter).
     * Idempotent and marker-guarded like [seedPoint]: the thread is titled from the note itself and
     * linked to [key] so the page sidebar finds it, and the note is laid down once — re-opening
     * shows the same read-only thread, never a duplicate.
     */
    suspend fun seedNote(db: AppDatabase, key: String, title: String, marker: String, text: String): String {
        // The id is derived from the marker and the text, so seeding the same note again reopens
        // the same thread, while a different text for the same page gets its own thread.
        val convId = "note:$key:${Integer.toHexString((marker + "|" + text).hashCode())}"
        ensure(db, convId, shortTitle(text, title), pageKey = key)
        if (db.chat().countMarker(convId, marker) != 0) return convId
        db.chat().insert(ChatMessageEntity(role = "assistant", text = text + CONTEXT_MARK + marker, createdAt = System.currentTimeMillis(), conversationId = convId))
        db.conversations().touch(convId, System.currentTimeMillis())
        return convId
    }

    /**
     * Normalize a visible (role,content) list into a prompt-safe conversation: drop blanks, force
     * roles to {user,assistant}, merge consecutive same-role turns, and prepend a neutral user turn
     * if the list starts with the assistant. The saved thread keeps the turns separate.
     */
    fun normalize(history: List<Pair<String, String>>): List<Pair<String, String>> {
        val out = mutableListOf<Pair<String, String>>()
        for ((role, content) in history) {
            if (content.isBlank()) continue
            // Any role other than "user", including "system", is sent to the model as "assistant".
            val r = if (role == "user") "user" else "assistant"
            // This runs after the blank check, so a leading blank user turn never counts as the
            // opener. The neutral user turn is added at most once, and only when the first kept
            // turn is from the assistant.
            if (out.isEmpty() && r == "assistant") {
                out += "user" to "(Ouverture de la conversation depuis une page de l'app.)"
            }
            if (out.isNotEmpty() && out.last().first == r) {
                // Consecutive same-role turns are merged into one. For example, user "a" followed
                // by user "b" becomes a single user turn "a\n\nb".
                out[out.lastIndex] = r to out.last().second + "\n\n" + content
            } else {
                out += r to content
            }
        }
        return out
    }

}
