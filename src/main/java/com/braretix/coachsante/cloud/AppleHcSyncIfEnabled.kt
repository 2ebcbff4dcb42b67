package com.braretix.coachsante.cloud

import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.SkinTemperatureRecord
import androidx.health.connect.client.time.TimeRangeFilter
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.data.db.KvEntity
import com.braretix.coachsante.data.healthconnect.RecordTimes
import java.time.Instant
import java.time.ZoneId

internal suspend fun syncIfEnabled(c: AppContainer, full: Boolean): AppleHcSync.Result? {
    if (c.demo) return null
    // disabled → do nothing
    if (!AppleHcSync.enabled(c)) {
        return null
    }
    // not linked → nothing to push from
    val link = c.cloud.linkSince() ?: return null
    // HC unavailable/denied → soft no-op
    val hc = c.healthConnect.clientOrNull() ?: return null
    // One sync at a time; released below however we leave.
    val lock = AppleHcSync.lock
    lock.lock()
    // Everything from `granted` down is inside one try whose finally unlocks:
    // an early `return` must never leave the mutex held.
    return try {
        val granted =
            runCatching { hc.permissionController.getGrantedPermissions() }.getOrDefault(emptySet())
        val now = System.currentTimeMillis()
        val storedUntil = c.db.kv().get("apple.hc_until")?.toLongOrNull()
        // One day before the link, and either 30 days back (full or first run)
        // or two days before the last stored push.
        val since =
            maxOf(
                link - 86400000L,
                if (full || storedUntil == null) now - 2592000000L else storedUntil - 172800000L,
            )
        // Keeps samples that started before `since` but end inside the window.
        val wanted = AppleLink.samples(c.app.filesDir, since, now).filter { it.end >= since }
        val zone = ZoneId.systemDefault()
        // Temperature history since `since`, built together with the samples.
        val allDays = AppleLink.tempHistory(c.app.filesDir, since)
        val built = AppleHcSync.build(wanted, allDays, zone)
        // Only types we hold write permission for.
        // Skin temperature additionally needs the feature (2) to be available.
        val records =
            built
                .filter { granted.contains(HealthPermission.getWritePermission(it::class)) }
                .filter { it !is SkinTemperatureRecord || c.healthConnect.isFeatureAvailable(2) }
        var inserted = 0
        var deleted = 0
        var shadowed = 0
        // Reads one day before `since` and one hour past `now`, so copies at either edge of the
        // window are still found and cleaned up.
        val range =
            TimeRangeFilter.between(
                Instant.ofEpochMilli(since - 86400000L),
                Instant.ofEpochMilli(now + 3600000L),
            )
        for ((type, recs) in records.groupBy { it::class }) {
            val existing = AppleHcSync.readAll(hc, type, range)
            // Days already covered by another Apple source's records: ours are
            // skipped there.
            val coveredDays =
                existing
                    .filter { !AppleHcSync.isCopy(it) && AppleHcSync.otherApple(it) }
                    .mapNotNull { AppleHcSync.day(it, zone) }
                    .toSet()
            // Records whose day is null are always kept.
            val ours = recs.filter { AppleHcSync.day(it, zone) !in coveredDays }
            shadowed += recs.size - ours.size
            // Every copy of ours ending at or after `since` whose client record ID is not in this
            // batch counts as stale,
            // including days now shadowed by another Apple source, so those copies get deleted.
            val keep = ours.mapNotNull { it.metadata.clientRecordId }.toSet()
            val stale =
                existing.filter {
                    AppleHcSync.isCopy(it) &&
                        it.metadata.dataOrigin.packageName == "com.braretix.coachsante" &&
                        (RecordTimes.span(it)?.end?.toEpochMilli() ?: since) >= since &&
                        it.metadata.clientRecordId !in keep
                }
            val staleIds = stale.mapNotNull { it.metadata.clientRecordId }
            // Remove our stale copies before inserting.
            if (staleIds.isNotEmpty()) {
                // A failed delete is ignored and not counted; the same copies come back as stale
                // on the next run.
                runCatching { hc.deleteRecords(type, emptyList(), staleIds) }
                    .onSuccess { deleted += staleIds.size }
            }
            // Insert in chunks of 400; a failed chunk does not stop the others.
            for (chunk in ours.chunked(400)) {
                runCatching { hc.insertRecords(chunk) }.onSuccess { inserted += chunk.size }
            }
        }
        // Written even when some chunks failed, so the next incremental run starts two days before
        // this `now`.
        c.db.kv().put(KvEntity("apple.hc_until", now.toString()))
        AppleHcSync.Result(inserted, deleted, shadowed)
    } finally {
        lock.unlock()
    }
}
