package com.braretix.coachsante.cloud

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.braretix.coachsante.data.db.AppDatabase
import java.io.File
import java.net.URLEncoder
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Bidirectional, local-first sync between the Room database and [CloudApi].
 *
 *  - Every row is identified by (kind, key) and stored remotely as a JSON snapshot.
 *  - PUSH: read all Room rows, compare a content hash against the last-seen hash
 *    (persisted locally), upsert changed rows + tombstones upstream.
 *  - PULL: fetch rows updated since the stored server cursor, write them into Room
 *    with INSERT OR REPLACE. Tombstones delete. Our own device's rows are skipped
 *    unless pulling in full.
 *
 * Columns are read generically from each row's own metadata; only the mirrored
 * tables are listed here.
 */
class CloudSync(
    private val api: CloudApi,
    private val filesDir: File,
    private val deviceId: String,
    private val settingsExport: suspend () -> Map<String, String> = { emptyMap() },
    private val settingsImport: suspend (Map<String, String>) -> Unit = {},
) {
    data class Status(
        val running: Boolean = false,
        val lastSync: Long? = null,
        val pushed: Int = 0,
        val pulled: Int = 0,
        val error: String? = null,
    )

    private val json = Json { ignoreUnknownKeys = true }
    private val hashFile = File(filesDir, "orbe_sync_hashes.json")
    private val cursorFile = File(filesDir, "orbe_sync_cursor.txt")
    private val lock = Mutex()

    private val _status = MutableStateFlow(
        Status(lastSync = cursorFile.takeIf { it.exists() }?.lastModified())
    )
    val status: StateFlow<Status> = _status

    // Tables to mirror: name -> primary-key columns (composite-safe). Keys are joined with "|".
    private data class Table(val name: String, val pk: List<String>)
    private val tables = listOf(
        Table("routines", listOf("id")),
        Table("strength_sessions", listOf("id")),
        Table("journal_defs", listOf("id")),
        Table("journal_entries", listOf("date", "defId")),
        Table("night_log", listOf("date")),
        Table("points", listOf("id")),
        Table("conversations", listOf("id")),
        Table("chat", listOf("id")),
        Table("kv", listOf("key")),
    )

    /** kv keys that are never synced (secrets stay local). */
    private fun skipKv(key: String): Boolean {
        return listOf("secret", "token", "apikey", "api_key", "orbe.sync").any { part ->
            key.contains(part, ignoreCase = true)
        }
    }

    private fun rowJson(c: Cursor): JsonObject = buildJsonObject {
        for (i in 0 until c.columnCount) {
            val name = c.getColumnName(i)
            when (c.getType(i)) {
                Cursor.FIELD_TYPE_NULL -> put(name, JsonNull)
                Cursor.FIELD_TYPE_INTEGER -> put(name, c.getLong(i))
                Cursor.FIELD_TYPE_FLOAT -> put(name, c.getDouble(i))
                Cursor.FIELD_TYPE_BLOB -> Unit // blobs are not synced
                else -> put(name, c.getString(i))
            }
        }
    }

    private fun sha(s: String): String {
        val d = MessageDigest.getInstance("SHA-1").digest(s.toByteArray())
        return d.joinToString("") { "%02x".format(it) }
    }

    // A missing or corrupt hash file yields an empty map. Every row then counts as changed and is
    // re-pushed, and no tombstones are produced.
    private fun loadHashes(): MutableMap<String, String> = runCatching {
        json.decodeFromString(MapSerializer(String.serializer(), String.serializer()), hashFile.readText()).toMutableMap()
    }.getOrDefault(mutableMapOf())

    /** Push all current local rows; tombstone rows that disappeared since last sync. */
    suspend fun push(db: AppDatabase): Int = withContext(Dispatchers.IO) {
        val hashes = loadHashes()
        val seen = HashSet<String>()
        val outbound = ArrayList<JsonObject>()
        val sql = db.openHelper.readableDatabase

        for (t in tables) {
            sql.query("SELECT * FROM ${t.name}").use { c ->
                while (c.moveToNext()) {
                    val row = rowJson(c)
                    // For composite keys the values are joined in pk order, e.g. date "d1", defId
                    // 7 gives "d1|7". A null value contributes "", giving "|7".
                    val key = t.pk.joinToString("|") { row[it]?.jsonPrimitive?.contentOrNull ?: "" }
                    // Any kv key containing one of the skipKv fragments, case-insensitively (e.g.
                    // "authToken"), is left out, so it is neither pushed nor tombstoned.
                    if (t.name == "kv" && skipKv(key)) continue
                    val id = "${t.name}/$key"
                    seen += id
                    val h = sha(row.toString())
                    if (hashes[id] != h) {
                        hashes[id] = h
                        outbound += buildJsonObject {
                            put("kind", t.name); put("key", key)
                            put("data", row); put("deleted", false); put("device", deviceId)
                        }
                    }
                }
            }
        }

        // Settings blob (counts as one logical doc).
        val settings = settingsExport()
        val settingsJson = JsonObject(settings.mapValues { JsonPrimitive(it.value) })
        val sh = sha(settingsJson.toString())
        // settings/app is always marked seen, so it is never tombstoned even when the export is
        // empty.
        seen += "settings/app"
        if (settingsJson.isNotEmpty() && hashes["settings/app"] != sh) {
            hashes["settings/app"] = sh
            outbound += buildJsonObject {
                put("kind", "settings"); put("key", "app")
                put("data", settingsJson); put("deleted", false); put("device", deviceId)
            }
        }

        // Tombstones for rows deleted locally (seen before, absent now).
        val gone = hashes.keys.filter { it !in seen && it != "settings/app" }
        for (id in gone) {
            outbound += buildJsonObject {
                // Only the first '/' is split on, so keys that contain '/' survive intact.
                put("kind", id.substringBefore('/')); put("key", id.substringAfter('/'))
                put("data", JsonObject(emptyMap())); put("deleted", true); put("device", deviceId)
            }
            hashes.remove(id)
        }

        if (outbound.isNotEmpty()) api.upsert("docs", outbound, "user_id,kind,key")
        // The hash file is written only after the upsert returns. If the upsert throws, the
        // in-memory changes are lost and the same rows are sent again next time.
        hashFile.writeText(json.encodeToString(MapSerializer(String.serializer(), String.serializer()), hashes))
        outbound.size
    }

    /** Pull remote rows updated since the server cursor and apply them locally. */
    suspend fun pull(db: AppDatabase, full: Boolean = false): Int = withContext(Dispatchers.IO) {
        // A full pull ignores the stored cursor. A missing, unreadable or blank cursor file also
        // means fetching from the start.
        val since = if (full) null else runCatching { cursorFile.readText().trim() }.getOrNull()?.ifBlank { null }
        var cursor = since
        var applied = 0
        val hashes = loadHashes()

        var offset = 0
        while (true) {
            val filter = buildString {
                append("select=kind,key,data,deleted,device,updated_at")
                append("&order=updated_at.asc&limit=500&offset=$offset")
                // The filter uses the fixed `since`, not the advancing `cursor`, so each offset
                // page is counted against the same result set.
                if (since != null) append("&updated_at=gt.").append(URLEncoder.encode(since, "UTF-8"))
            }
            val rows = api.select("docs", filter)
            if (rows.isEmpty()) break
            val sql = db.openHelper.writableDatabase
            // There is one transaction per page. If a row throws, that page rolls back and the
            // exception skips the cursor write, so the next pull refetches it.
            sql.beginTransaction()
            try {
                for (el in rows) {
                    val o = el.jsonObject
                    // The cursor advances before the own-device skip below, so skipped rows are
                    // still not fetched again on the next pull.
                    cursor = o["updated_at"]?.jsonPrimitive?.contentOrNull ?: cursor
                    if (!full && o["device"]?.jsonPrimitive?.contentOrNull == deviceId) continue
                    val kind = o["kind"]?.jsonPrimitive?.contentOrNull ?: continue
                    if (kind == "settings") {
                        val data = o["data"]?.jsonObject ?: continue
                        val values = data.mapValues { it.value.jsonPrimitive.contentOrNull ?: "" }
                        settingsImport(values)
                        // Recording the hash of what was imported keeps the next push from sending
                        // the same settings straight back, as long as the export returns the same
                        // map.
                        hashes["settings/app"] = sha(JsonObject(values.mapValues { JsonPrimitive(it.value) }).toString())
                        applied++
                        continue
                    }
                    val t = tables.find { it.name == kind } ?: continue
                    val key = o["key"]?.jsonPrimitive?.contentOrNull ?: continue
                    if (t.name == "kv" && skipKv(key)) continue
                    val deleted = o["deleted"]?.jsonPrimitive?.booleanOrNull == true
                    val id = "$kind/$key"
                    if (deleted) {
                        // This reverses the "|" join from push, e.g. "d1|7" becomes ["d1", "7"],
                        // bound in pk order.
                        val keys = key.split("|")
                        val where = t.pk.joinToString(" AND ") { "$it = ?" }
                        sql.delete(t.name, where, keys.toTypedArray())
                        hashes.remove(id)
                    } else {
                        val data = o["data"]?.jsonObject ?: continue
                        val cv = ContentValues()
                        for ((col, v) in data) {
                            // Nested objects or arrays are not primitives, so they are written as
                            // NULL.
                            when (val p = v as? JsonPrimitive) {
                                null, JsonNull -> cv.putNull(col)
                                else -> when {
                                    // String is checked first so "123" stays text. Long is checked
                                    // before double so integers stay INTEGER. Booleans become 1 or
                                    // 0.
                                    p.isString -> cv.put(col, p.content)
                                    p.longOrNull != null -> cv.put(col, p.longOrNull)
                                    p.doubleOrNull != null -> cv.put(col, p.doubleOrNull)
                                    p.booleanOrNull != null -> cv.put(col, if (p.booleanOrNull == true) 1 else 0)
                                }
                            }
                        }
                        sql.insert(t.name, SQLiteDatabase.CONFLICT_REPLACE, cv)
                        // The hash is recorded so the next push treats this row as unchanged
                        // instead of echoing it upstream.
                        hashes[id] = sha(data.toString())
                    }
                    applied++
                }
                sql.setTransactionSuccessful()
            } finally {
                sql.endTransaction()
            }
            // A short page is the last. A full page of exactly 500 costs one more request, which
            // returns empty and stops at the check above.
            if (rows.size < 500) break
            offset += 500
        }
        cursor?.let { cursorFile.writeText(it) }
        hashFile.writeText(json.encodeToString(MapSerializer(String.serializer(), String.serializer()), hashes))
        applied
    }

    /** Full cycle: pull then push, serialized by a mutex. */
    suspend fun sync(db: AppDatabase, firstTime: Boolean = false): Status {
        lock.withLock {
            _status.value = _status.value.copy(running = true, error = null)
            return try {
                // Pulling first records hashes for remote changes, so the push that follows sends
                // only local edits.
                val pulled = pull(db, full = firstTime)
                val pushed = push(db)
                val s = Status(running = false, lastSync = System.currentTimeMillis(), pushed = pushed, pulled = pulled)
                _status.value = s
                s
            } catch (e: Throwable) {
                // A failed cycle keeps the previous lastSync and reports the message, or the
                // exception class name if there is none.
                val s = Status(running = false, lastSync = _status.value.lastSync, error = e.message ?: e.javaClass.simpleName)
                _status.value = s
                s
            }
        }
    }

    /** Forget sync state for this device. */
    fun forget() {
        // Afterwards the next push re-uploads every row, and the next pull starts from the
        // beginning.
        hashFile.delete(); cursorFile.delete()
        _status.value = Status()
    }
}
