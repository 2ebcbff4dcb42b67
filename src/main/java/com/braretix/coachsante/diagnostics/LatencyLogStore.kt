/*
 * Keeps a diagnostics session as one JSON file and latency events as one JSON object per line,
 * both in a diagnostics subdirectory. Every read, write, append and clear holds the same lock, so
 * calls from different threads do not interleave on these files. Events are appended in batches
 * and read back whole, and lines that fail to decode are skipped.
 */
package com.braretix.coachsante.diagnostics

import java.io.File
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Stockage local de la campagne : un fichier de session et un JSONL
 * append-only d'événements, relus entièrement en mémoire.
 */
class LatencyLogStore(baseDir: File) {
    private val dir = File(baseDir, "diagnostics").apply { mkdirs() }
    private val sessionFile = File(dir, "session.json")
    private val eventsFile = File(dir, "events.jsonl")
    /**
     * Unknown keys are ignored when decoding, and default values such as sampleCount are always
     * written out.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }
    private val lock = Any()

    fun readSession(): LatencySession? = synchronized(lock) {
        if (!sessionFile.exists()) return null
        // A corrupt session file yields null instead of throwing.
        runCatching { json.decodeFromString<LatencySession>(sessionFile.readText()) }.getOrNull()
    }

    /** Écriture atomique (temp + rename). */
    fun writeSession(session: LatencySession): Boolean = synchronized(lock) {
        val tmp = File(dir, "session.json.tmp")
        tmp.writeText(json.encodeToString(session))
        // The rename result is returned, so the caller learns whether the new session reached
        // session.json.
        tmp.renameTo(sessionFile)
    }

    fun append(events: List<LatencyEvent>) {
        synchronized(lock) {
            if (events.isEmpty()) return
            // The trailing newline means the next batch starts on a fresh line.
            eventsFile.appendText(
                events.joinToString(separator = "\n", postfix = "\n") { json.encodeToString(it) }
            )
        }
    }

    fun readEvents(): List<LatencyEvent> = synchronized(lock) {
        if (!eventsFile.exists()) return@synchronized emptyList()
        eventsFile.readLines()
            .filter { it.isNotBlank() }
            .mapNotNull { runCatching { json.decodeFromString<LatencyEvent>(it) }.getOrNull() }
    }

    fun clear() = synchronized(lock) {
        sessionFile.delete()
        eventsFile.delete()
    }
}
