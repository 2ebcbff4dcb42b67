/*
 * Wraps Android's CalendarContract provider for reading and writing the phone's calendar.
 * Permission state is checked live on every call, while settings (share flag, wake lead, chosen
 * write calendar, skipped wake events) are stored as strings in the kv table. All provider queries
 * and writes run on Dispatchers.IO and read cursor columns by their position in the projection
 * arrays. nextWake ties these together: it checks read permission and the lead setting, loads
 * instances from local midnight today to midnight two days later, drops skipped ones, and passes
 * the rest to CalendarWake.next. Read methods return empty or null without READ_CALENDAR, and
 * write methods throw IllegalStateException without WRITE_CALENDAR.
 */
package com.braretix.coachsante.calendar

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.provider.CalendarContract
import androidx.core.content.ContextCompat
import com.braretix.coachsante.data.db.KvDao
import com.braretix.coachsante.data.db.KvEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Couche accès `CalendarContract`.
 *
 * L'app LIT aussi bien qu'elle ÉCRIT l'agenda du téléphone. Les RÉGLAGES
 * (calendrier d'écriture, fenêtre du réveil adaptatif avant un RDV,
 * autorisation de partage avec Orbe) vivent dans la table `kv` ; l'état
 * des PERMISSIONS est toujours LU en direct.
 */
class CalendarAccess(
    private val context: Context,
    private val kv: KvDao,
) {
    /**
     * The KEY_ constants are the kv keys for the persisted settings. PERMISSIONS holds both
     * calendar permissions, the same pair that granted() requires.
     */
    companion object {
        const val KEY_SHARE = "calendar.share"
        const val KEY_WAKE_LEAD = "calendar.wake_lead"
        const val KEY_WRITE = "calendar.write"
        const val KEY_WAKE_SKIP = "calendar.wake_skip" // clés id@début des RDV sautés (réveil)
        val PERMISSIONS = arrayOf(
            android.Manifest.permission.READ_CALENDAR,
            android.Manifest.permission.WRITE_CALENDAR,
        )
    }

    fun canRead(): Boolean = has(android.Manifest.permission.READ_CALENDAR)
    fun canWrite(): Boolean = has(android.Manifest.permission.WRITE_CALENDAR)
    /**
     * True only when both permissions are held, so read-only access still counts as not granted.
     */
    fun granted(): Boolean = canRead() && canWrite()

    private fun has(p: String): Boolean =
        ContextCompat.checkSelfPermission(context, p) == PackageManager.PERMISSION_GRANTED

    // ── Réglages persistés (kv) ─────────────────────────────────────────

    /** Autorisation explicite de partager l'agenda avec Orbe — défaut oui. */
    suspend fun shareWithOrbe(): Boolean = kv.get(KEY_SHARE) != "0"

    /**
     * Stored as "1" or "0". shareWithOrbe treats any value other than "0", including a missing
     * key, as true.
     */
    suspend fun setShareWithOrbe(on: Boolean) {
        kv.put(KvEntity(KEY_SHARE, if (on) "1" else "0"))
    }

    /** Fenêtre du réveil adaptatif avant un RDV, en minutes (0 = off). */
    suspend fun wakeLead(): Int = kv.get(KEY_WAKE_LEAD)?.toIntOrNull() ?: 60

    /**
     * A missing or non-numeric value reads back as 60 in wakeLead. There is no range check here,
     * so a negative value is stored as given, and nextWake then treats it like 0.
     */
    suspend fun setWakeLead(min: Int) {
        kv.put(KvEntity(KEY_WAKE_LEAD, min.toString()))
    }

    /**
     * Calendrier d'écriture : choix utilisateur s'il existe encore et
     * est accessible en écriture, sinon le calendrier par défaut.
     */
    suspend fun writeCalendar(given: List<CalendarInfo>? = null): CalendarInfo? {
        // Callers that already hold the calendar list can pass it to avoid a second provider
        // query.
        val cals = given ?: calendars()
        val saved = kv.get(KEY_WRITE)?.toLongOrNull()
        // The saved id wins only if that calendar is still listed and writable. For example, a
        // saved 12 whose calendar became read-only falls back to CalendarText.defaultWritable. A
        // missing or unparsable saved id never matches.
        return cals.firstOrNull { it.id == saved && it.writable } ?: CalendarText.defaultWritable(cals)
    }

    suspend fun setWriteCalendar(id: Long) {
        kv.put(KvEntity(KEY_WRITE, id.toString()))
    }

    // ── Réveil adaptatif ────────────────────────────────────────────────

    /**
     * Prochain RDV « prenant » pour le réveil, ou null (pas de permission
     * agenda / lead 0 / aucun RDV pertinent).
     */
    suspend fun nextWake(
        now: Long, zone: java.time.ZoneId,
        usualWakeMin: (java.time.LocalDate) -> Int,
        includeSkipped: Boolean = false,
    ): CalendarWake.Wake? {
        if (!canRead()) return null
        val lead = wakeLead()
        if (lead <= 0) return null
        // The query window runs from local midnight today to local midnight two days later. For
        // example, now on Monday at 22:00 gives Monday 00:00 to Wednesday 00:00, so tomorrow
        // morning is covered.
        val today = java.time.Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        // Les RDV « sautés » n'entrent pas dans le calcul
        val skipped = if (includeSkipped) emptySet() else skippedKeys()
        val evs = events(
            today.atStartOfDay(zone).toInstant().toEpochMilli(),
            today.plusDays(2).atStartOfDay(zone).toInstant().toEpochMilli(),
        ).filter { it.key() !in skipped }
        return CalendarWake.next(evs, now, zone, lead, usualWakeMin)
    }

    // ── Réveils sautés par RDV ──────────────────────────────────────────
    // Clé `id@debut`, stockée en liste séparée par des virgules.
    private fun CalendarEvent.key() = "$id@${start}"
    /**
     * A missing key gives an empty set. Blank fragments from leading, trailing or doubled commas
     * are dropped.
     */
    private suspend fun skippedKeys(): Set<String> =
        kv.get(KEY_WAKE_SKIP)?.split(',')?.filter { it.isNotBlank() }?.toSet() ?: emptySet()

    /**
     * Matching uses both id and start, so another occurrence of a recurring event (same id,
     * different start) is not treated as skipped.
     */
    suspend fun isSkipped(e: CalendarEvent): Boolean = e.key() in skippedKeys()

    /** Saute / dé-saute un RDV ; purge au passage les entrées dont le début
     *  date de plus de 24 h. */
    suspend fun setSkipped(e: CalendarEvent, skip: Boolean) {
        val now = System.currentTimeMillis()
        // Keeps only entries whose start is later than 24 h before now, and drops entries whose
        // start part does not parse. For example, now = 100 000 000 ms keeps starts above 13 600
        // 000 ms.
        val keep = skippedKeys().filter { it.substringAfter('@').toLongOrNull()?.let { s -> s > now - 24 * 3600_000L } ?: false }
            .toMutableSet()
        val k = e.key()
        // Because keep is a set, adding an existing key or removing an absent one changes nothing.
        // The purge is still written back either way.
        if (skip) keep.add(k) else keep.remove(k)
        // Rewrites the whole list. When nothing remains, the stored value is an empty string.
        kv.put(KvEntity(KEY_WAKE_SKIP, keep.joinToString(",")))
    }

    // ── Lecture ─────────────────────────────────────────────────────────

    suspend fun calendars(): List<CalendarInfo> = withContext(Dispatchers.IO) {
        // Without permission this returns an empty list without querying. A null cursor below also
        // gives an empty list.
        if (!canRead()) return@withContext emptyList()
        val proj = arrayOf(
            CalendarContract.Calendars._ID,
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
            CalendarContract.Calendars.ACCOUNT_NAME,
            CalendarContract.Calendars.ACCOUNT_TYPE,
            CalendarContract.Calendars.CALENDAR_COLOR,
            CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
            CalendarContract.Calendars.IS_PRIMARY,
            CalendarContract.Calendars.VISIBLE,
        )
        context.contentResolver.query(
            CalendarContract.Calendars.CONTENT_URI, proj, null, null, null,
        )?.use { c ->
            buildList {
                // Indices follow the proj order. A calendar counts as writable when its access
                // level is at least CAL_ACCESS_CONTRIBUTOR.
                while (c.moveToNext()) add(
                    CalendarInfo(
                        id = c.getLong(0), name = c.getString(1) ?: "",
                        account = c.getString(2) ?: "", accountType = c.getString(3) ?: "",
                        color = c.getInt(4), writable = c.getInt(5) >= CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR,
                        primary = c.getInt(6) == 1, visible = c.getInt(7) == 1,
                    ),
                )
            }
        } ?: emptyList()
    }

    /** Instances de TOUS les calendriers visibles sur [from..to] (ms).
     *  Les événements annulés/déclinés sont exclus. */
    suspend fun events(from: Long, to: Long): List<CalendarEvent> = withContext(Dispatchers.IO) {
        if (!canRead()) return@withContext emptyList()
        // The Instances URI takes the begin and end times (ms) as two appended path segments.
        // Recurring events come back as one row per occurrence in that range.
        val uri = CalendarContract.Instances.CONTENT_URI.buildUpon()
            .also { ContentUris.appendId(it, from); ContentUris.appendId(it, to) }.build()
        val proj = arrayOf(
            CalendarContract.Instances.EVENT_ID,
            CalendarContract.Instances.CALENDAR_ID,
            CalendarContract.Instances.CALENDAR_DISPLAY_NAME,
            CalendarContract.Instances.TITLE,
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.END,
            CalendarContract.Instances.ALL_DAY,
            CalendarContract.Instances.EVENT_LOCATION,
            CalendarContract.Instances.DESCRIPTION,
            CalendarContract.Instances.AVAILABILITY,
        )
        // Keeps rows from visible calendars whose status is null or not canceled, and whose own
        // attendee status is not declined.
        val sel = "${CalendarContract.Instances.VISIBLE} = 1 AND " +
            "(${CalendarContract.Instances.STATUS} IS NULL OR ${CalendarContract.Instances.STATUS} != ${CalendarContract.Events.STATUS_CANCELED}) AND " +
            "${CalendarContract.Instances.SELF_ATTENDEE_STATUS} != ${CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED}"
        context.contentResolver.query(uri, proj, sel, null,
            "${CalendarContract.Instances.BEGIN} ASC")?.use { c ->
            buildList {
                // Blank location and description become null, and the description is cut to 500
                // characters. busy is true for every availability value except AVAILABILITY_FREE.
                while (c.moveToNext()) add(
                    CalendarEvent(
                        id = c.getLong(0), calendarId = c.getLong(1),
                        calendar = c.getString(2) ?: "", title = c.getString(3) ?: "",
                        start = c.getLong(4), end = c.getLong(5),
                        allDay = c.getInt(6) == 1,
                        location = c.getString(7)?.takeIf { it.isNotBlank() },
                        description = c.getString(8)?.takeIf { it.isNotBlank() }?.take(500),
                        busy = c.getInt(9) != CalendarContract.Instances.AVAILABILITY_FREE,
                    ),
                )
            }
        } ?: emptyList()
    }

    /** Détail d'un événement. */
    suspend fun event(id: Long): CalendarEvent? = withContext(Dispatchers.IO) {
        if (!canRead()) return@withContext null
        val proj = arrayOf(
            CalendarContract.Events._ID,
            CalendarContract.Events.CALENDAR_ID,
            CalendarContract.Events.CALENDAR_DISPLAY_NAME,
            CalendarContract.Events.TITLE,
            CalendarContract.Events.DTSTART,
            CalendarContract.Events.DTEND,
            CalendarContract.Events.ALL_DAY,
            CalendarContract.Events.EVENT_LOCATION,
            CalendarContract.Events.DESCRIPTION,
            CalendarContract.Events.DURATION,
        )
        // Reads the base event row, not an instance. For a recurring event, start is therefore the
        // DTSTART of the series.
        context.contentResolver.query(
            ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id),
            proj, null, null, null,
        )?.use { c ->
            if (!c.moveToFirst()) return@withContext null
            CalendarEvent(
                id = c.getLong(0), calendarId = c.getLong(1),
                calendar = c.getString(2) ?: "", title = c.getString(3) ?: "",
                start = c.getLong(4),
                end = if (c.isNull(5)) c.getLong(4) + (durationMs(c.getString(9)) ?: 0L) else c.getLong(5),
                allDay = c.getInt(6) == 1,
                location = c.getString(7), description = c.getString(8),
            )
        }
    }

    /**
     * Converts an RFC 5545 duration string to milliseconds, returning null for null or unparsable
     * input. The week form "P2W" becomes 14 days, because java.time Duration does not accept
     * weeks. Otherwise the regex inserts a missing T before the time part, so "P3600S" becomes
     * "PT3600S", which is 3 600 000 ms. "PT1H" is left unchanged.
     */
    private fun durationMs(d: String?): Long? = d?.let { s ->
        runCatching {
            val w = Regex("\\+?P(\\d+)W").matchEntire(s)
            if (w != null) java.time.Duration.ofDays(7 * w.groupValues[1].toLong()).toMillis()
            else java.time.Duration.parse(s.replace(Regex("^([+-]?P(?:\\d+D)?)(?=\\d+[HMS])"), "$1T")).toMillis()
        }.getOrNull()
    }

    // ── Écriture ────────────────────────────────────────────────────────

    suspend fun insert(
        calendarId: Long, title: String, start: Long, end: Long, allDay: Boolean,
        location: String?, description: String?, zone: java.time.ZoneId,
    ): Long = withContext(Dispatchers.IO) {
        if (!canWrite()) throw IllegalStateException("Accès à l'agenda non autorisé")
        val values = ContentValues().apply {
            put(CalendarContract.Events.CALENDAR_ID, calendarId)
            put(CalendarContract.Events.TITLE, title)
            put(CalendarContract.Events.DTSTART, start)
            put(CalendarContract.Events.DTEND, end)
            put(CalendarContract.Events.ALL_DAY, if (allDay) 1 else 0)
            // All-day = fuseau UTC côté CalendarContract.
            put(CalendarContract.Events.EVENT_TIMEZONE, if (allDay) "UTC" else zone.id)
            // A blank location or description is left out rather than stored empty.
            if (!location.isNullOrBlank()) put(CalendarContract.Events.EVENT_LOCATION, location)
            if (!description.isNullOrBlank()) put(CalendarContract.Events.DESCRIPTION, description)
        }
        // The !! throws if the provider returns no URI. The new event id is parsed from the last
        // segment of the returned URI.
        val uri = context.contentResolver.insert(CalendarContract.Events.CONTENT_URI, values)!!
        ContentUris.parseId(uri)
    }

    /**
     * Only non-null arguments are written, and null means leave unchanged. Passing null therefore
     * cannot clear a location or description, but an empty string is written as given.
     */
    suspend fun update(
        id: Long, title: String?, start: Long?, end: Long?, allDay: Boolean?,
        location: String?, description: String?, zone: java.time.ZoneId,
    ): Boolean = withContext(Dispatchers.IO) {
        if (!canWrite()) throw IllegalStateException("Accès à l'agenda non autorisé")
        val values = ContentValues().apply {
            title?.let { put(CalendarContract.Events.TITLE, it) }
            start?.let { put(CalendarContract.Events.DTSTART, it) }
            end?.let { put(CalendarContract.Events.DTEND, it) }
            // EVENT_TIMEZONE changes only together with allDay, so zone is ignored when allDay is
            // null.
            allDay?.let { put(CalendarContract.Events.ALL_DAY, if (it) 1 else 0)
                put(CalendarContract.Events.EVENT_TIMEZONE, if (it) "UTC" else zone.id) }
            location?.let { put(CalendarContract.Events.EVENT_LOCATION, it) }
            description?.let { put(CalendarContract.Events.DESCRIPTION, it) }
        }
        // With nothing to change this returns false without calling the provider. Otherwise it
        // returns true when at least one row was updated.
        values.size() > 0 && context.contentResolver.update(
            ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id), values, null, null,
        ) > 0
    }

    suspend fun delete(id: Long): Boolean = withContext(Dispatchers.IO) {
        if (!canWrite()) throw IllegalStateException("Accès à l'agenda non autorisé")
        // Returns true when the provider reports at least one deleted row.
        context.contentResolver.delete(
            ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id), null, null,
        ) > 0
    }
}
