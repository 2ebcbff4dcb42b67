/*
 * Takes an inventory of what Health Connect returns for the last `days` days and stores it as JSON
 * in the KV store under HcScan.KEY. Each readable type is read page by page and grouped by source
 * app. Each group yields a summary row, device tallies, and heart-rate or sleep summaries.
 * Supported types only serve to split the rest into not-granted and unsupported lists. Labels are
 * built after the loop from the row origins plus installed companions.
 */
package com.braretix.coachsante.data.healthconnect

import android.content.Context
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.metadata.Device
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import com.braretix.coachsante.cloud.AppleHcSync
import com.braretix.coachsante.data.db.KvDao
import com.braretix.coachsante.data.db.KvEntity
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.CancellationException

/** Inventaire de ce que Health Connect expose sur les [days] derniers jours, mémorisé dans le KV. */
internal suspend fun HealthConnectManager.runHcScan(
    days: Int,
    context: Context,
    zone: ZoneId,
    kv: KvDao,
): HcScan? {
    // With no client it returns null before writing anything, so the previously stored scan stays
    // in the KV.
    val client = clientOrNull() ?: return null
    val supportedSet = supportedTypes().toSet()
    // A failure while listing permissions counts as nothing granted: no reads happen and every
    // supported type ends up in notGranted.
    val readable = try { readableTypes() } catch (e: Throwable) { emptySet<HcType>() }
    val now = Instant.now()
    // The window is whole 24-hour blocks back from now, not aligned to local midnight; days = 7
    // gives 604,800 seconds.
    val since = now.minusSeconds(days * 86_400L)
    val range = TimeRangeFilter.between(since, now)

    val rows = mutableListOf<HcScan.Row>()
    val devMap = HashMap<Triple<String, String, Int>, Pair<MutableSet<String>, Int>>()
    val heart = mutableListOf<HcScan.Heart>()
    val sleep = mutableListOf<HcScan.Sleep>()

    for (type in readable) {
        // Tous les enregistrements de la fenêtre (regroupés par origine en mémoire) ;
        // pagination complète, plafonnée pour ne pas exploser la mémoire.
        val all = mutableListOf<Record>()
        var pageToken: String? = null
        try {
            // The cap is checked only after each page, so the total can pass 60,000 by part of a
            // page, e.g. 59,999 + 5,000 = 64,999.
            do {
                val resp = client.readRecords(
                    ReadRecordsRequest(
                        recordType = type.recordClass,
                        timeRangeFilter = range,
                        pageSize = 5000,
                        pageToken = pageToken,
                    )
                )
                all += resp.records
                pageToken = resp.pageToken
            } while (pageToken != null && all.size < 60_000)
        } catch (e: Exception) {
            // Lecture en erreur : on garde ce qui a déjà été lu pour ce type.
            if (e is CancellationException) throw e
        }

        val byOrigin = all.groupBy {
            // Records recognised by AppleHcSync.isCopy share one origin, which the labels later
            // name explicitly.
            if (AppleHcSync.isCopy(it)) "halyn.apple"
            else it.metadata.dataOrigin.packageName
        }
        for ((origin, records) in byOrigin) {
            val ends = records.mapNotNull { RecordTimes.span(it)?.end }
            // Records without a span are not used for dates but still count in the totals; an
            // origin where none has a span produces no row, no device tally and no heart or sleep
            // entry.
            if (ends.isEmpty()) continue
            rows += HcScan.Row(
                type.name,
                origin,
                records.size,
                ends.map { it.atZone(zone).toLocalDate() }.toSet().size,
                ends.minOrNull()!!.toEpochMilli(),
                ends.maxOrNull()!!.toEpochMilli(),
                countByMethod(records, Metadata.RECORDING_METHOD_AUTOMATICALLY_RECORDED),
                countByMethod(records, Metadata.RECORDING_METHOD_ACTIVELY_RECORDED),
                countByMethod(records, Metadata.RECORDING_METHOD_MANUAL_ENTRY),
                countByMethod(records, Metadata.RECORDING_METHOD_UNKNOWN),
            )
            // Provenance capteur : modèle d'appareil exposé dans les métadonnées.
            for (r in records) {
                val dev = r.metadata.device ?: continue
                val man = dev.manufacturer?.trim().orEmpty()
                val mod = dev.model?.trim().orEmpty()
                // Appareil entièrement anonyme : ignoré.
                if (man.isEmpty() && mod.isEmpty() && dev.type == Device.TYPE_UNKNOWN) continue
                val key = Triple(man, mod, dev.type)
                val cur = devMap[key]
                val origins = cur?.first ?: mutableSetOf()
                origins += origin
                // The same device seen in several types or origins merges into one entry, adding
                // the origin and incrementing the record count.
                devMap[key] = origins to ((cur?.second ?: 0) + 1)
            }

            if (type == HcType.HEART_RATE) {
                heart += HcScan.heartOf(origin, records.filterIsInstance<HeartRateRecord>(), zone)
            }
            if (type == HcType.SLEEP) {
                sleep += HcScan.sleepOf(origin, records.filterIsInstance<SleepSessionRecord>())
            }
        }
    }

    // Compagnons réellement installés.
    val pm = context.packageManager
    val installed = HcScan.COMPANIONS.filterKeys { HcScan.installed(pm, it) }
    // Label priority: the Apple-copy origin, then the companion name, then appLabel.
    val labels = (rows.map { it.origin }.toSet() + installed.keys).associateWith { pkg ->
        when (pkg) {
            "halyn.apple" -> "Apple Watch (copiée par Halyn)"
            else -> HcScan.COMPANIONS[pkg] ?: appLabel(pkg)
        }
    }

    val scan = HcScan(
        at = now.toEpochMilli(),
        days = days,
        granted = readable.map { it.name },
        notGranted = supportedSet.filter { it !in readable }.map { it.name },
        unsupported = HcType.entries.filter { it !in supportedSet }.map { it.name },
        rows = rows.sortedWith(compareBy({ HcType.fromName(it.type)?.ordinal ?: 99 }, { -it.days })),
        devices = devMap.map { (k, v) -> HcScan.Dev(k.first, k.second, k.third, v.first.sorted(), v.second) }
            .sortedByDescending { it.count },
        heart = heart,
        sleep = sleep,
        companions = installed,
        labels = labels,
    )
    // A failed write is ignored; the scan is still returned.
    runCatching { kv.put(KvEntity(HcScan.KEY, HcScan.json.encodeToString(HcScan.serializer(), scan))) }
    return scan
}

private fun countByMethod(rs: List<Record>, m: Int) =
    rs.count { it.metadata.recordingMethod == m }
