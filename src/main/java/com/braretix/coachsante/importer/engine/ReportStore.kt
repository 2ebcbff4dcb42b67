/*
 * Saves an ImportReport as a single JSON object in a fixed file under the app's filesDir, and
 * reads it back. save overwrites any earlier report. It writes the nullable fields as
 * JSONObject.NULL, keeps at most 50 error strings, and writes one object per line whose skip
 * counts are keyed by reason name. load rebuilds the report from that layout and returns null when
 * the file is missing or any read step throws.
 */
package com.braretix.coachsante.importer.engine

import android.content.Context
import com.braretix.coachsante.importer.mapping.DataType
import com.braretix.coachsante.importer.mapping.SkipReason
import java.io.File
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/** Persistance JSON (JSONObject natif) du dernier rapport dans filesDir. */
object ReportStore {
    private const val FILE = "last_report.json"

    fun save(context: Context, r: ImportReport) {
        val o = JSONObject()
        o.put("status", r.status.name)
        // JSONObject.NULL keeps the key present, so load can tell null apart with isNull.
        o.put("message", r.message ?: JSONObject.NULL)
        o.put("startedAt", r.startedAt.toString())
        o.put("finishedAt", r.finishedAt.toString())
        o.put("entryName", r.entryName ?: JSONObject.NULL)
        o.put("errorCount", r.errorCount)
        // Only the first 50 errors are stored, while errorCount is written as given, so it can be
        // larger than the stored list.
        o.put("errors", JSONArray(r.errors.take(50)))
        val lines = JSONArray()
        r.lines.forEach { l ->
            val lo = JSONObject()
            lo.put("type", l.dataType.name)
            lo.put("planned", l.planned)
            lo.put("written", l.written)
            lo.put("failed", l.failed)
            val sk = JSONObject()
            // Reasons are keyed by enum name so load can match them back against
            // SkipReason.entries.
            l.skipped.forEach { (k, v) -> sk.put(k.name, v) }
            lo.put("skipped", sk)
            lines.put(lo)
        }
        o.put("lines", lines)
        // writeText replaces the whole file, so only the most recent save survives.
        File(context.filesDir, FILE).writeText(o.toString())
    }

    /** Renvoie null si absent ou illisible. */
    fun load(context: Context): ImportReport? {
        val f = File(context.filesDir, FILE)
        if (!f.exists()) return null
        // A missing key, an unknown status name or a malformed Instant throws here and makes load
        // return null.
        return runCatching {
            val o = JSONObject(f.readText())
            val lines = mutableListOf<ImportReport.Line>()
            val arr = o.getJSONArray("lines")
            for (i in 0 until arr.length()) {
                val lo = arr.getJSONObject(i)
                // A line whose type name matches no DataType entry is dropped, and the rest of the
                // report still loads.
                val type = DataType.entries.firstOrNull { it.name == lo.getString("type") }
                    ?: continue
                val skipped = sortedMapOf<SkipReason, Long>()
                val sk = lo.getJSONObject("skipped")
                // Unknown reason names are ignored. The sorted map orders the remaining reasons by
                // SkipReason's natural enum order.
                sk.keys().forEach { k ->
                    SkipReason.entries.firstOrNull { it.name == k }?.let { skipped[it] = sk.getLong(k) }
                }
                lines += ImportReport.Line(
                    type,
                    lo.getLong("planned"),
                    lo.getLong("written"),
                    lo.getLong("failed"),
                    skipped,
                )
            }
            ImportReport(
                status = ImportReport.Status.valueOf(o.getString("status")),
                message = if (o.isNull("message")) null else o.optString("message"),
                startedAt = Instant.parse(o.getString("startedAt")),
                finishedAt = Instant.parse(o.getString("finishedAt")),
                entryName = if (o.isNull("entryName")) null else o.optString("entryName"),
                lines = lines,
                errors = (0 until o.getJSONArray("errors").length()).map { o.getJSONArray("errors").getString(it) },
                errorCount = o.getLong("errorCount"),
            )
        }.getOrNull()
    }
}
