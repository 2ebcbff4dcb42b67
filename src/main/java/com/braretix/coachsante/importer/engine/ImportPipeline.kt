package com.braretix.coachsante.importer.engine

import com.braretix.coachsante.importer.mapping.DataType
import com.braretix.coachsante.importer.mapping.HeartRateGrouper
import com.braretix.coachsante.importer.mapping.HrChunk
import com.braretix.coachsante.importer.mapping.HrSample
import com.braretix.coachsante.importer.mapping.ImportFilter
import com.braretix.coachsante.importer.mapping.ImportSettings
import com.braretix.coachsante.importer.mapping.MapResult
import com.braretix.coachsante.importer.mapping.MappedOutput
import com.braretix.coachsante.importer.mapping.RecordMapper
import com.braretix.coachsante.importer.mapping.SkipReason
import com.braretix.coachsante.importer.mapping.SleepGrouper
import com.braretix.coachsante.importer.mapping.SleepSample
import com.braretix.coachsante.importer.mapping.SleepStages
import com.braretix.coachsante.importer.mapping.SourceRegistry
import com.braretix.coachsante.importer.mapping.Validation
import com.braretix.coachsante.importer.parser.AppleHealthParser
import com.braretix.coachsante.importer.parser.AppleRecord
import com.braretix.coachsante.importer.parser.AppleWorkout
import com.braretix.coachsante.importer.parser.Units

import java.io.InputStream
import java.time.Instant

import kotlin.coroutines.coroutineContext
import kotlin.math.roundToLong
import kotlinx.coroutines.ensureActive

/**
 * Pipeline d'import en streaming. Itère les items du stream Apple Health, applique le filtrage, le
 * mapping, les groupements (FC/sommeil) et l'écriture par lots.
 *
 * Mémoire bornée : ne conserve que les mesures de FC/sommeil en attente de groupement
 * ([HeartRateGrouper]/[SleepGrouper]) et un lot borné vidé régulièrement.
 *
 * Le filtrage temporel et par application source s'applique strictement AVANT tout mapping.
 */
class ImportPipeline(
    private val settings: ImportSettings,
    private val parser: AppleHealthParser,
    private val writer: BatchWriter,
    private val resume: Map<String, Long> = emptyMap(),
    private val log: ImportLog? = null,
    private val onProgress: suspend (PipelineProgress) -> Unit = {},
    private val onCheckpoint: suspend (Map<String, Long>) -> Unit = {},
    private val batchSize: Int = 500,
) {
    // Filled in while run proceeds and returned at its end. A pipeline instance keeps its
    // counters, so it is meant for one run.
    val stats = ImportStats()

    /** Type en cours de traitement (libellé affiché). */
    private var currentType: DataType? = null

    private var lastProgressNanos = 0L

    private val registry = SourceRegistry()
    private val mapper = RecordMapper(registry)
    private val heartRate = HeartRateGrouper()
    private val sleep = SleepGrouper()
    private val batch = ArrayList<MappedOutput>(batchSize)

    /** Prochain ordinal attendu par flux. */
    private val nextOrdinal = HashMap<String, Long>()

    /**
     * Lowest ordinal per stream of chunks or nights already taken out of a grouper but not yet
     * emitted. A batch flushed between them must not checkpoint past them.
     */
    private val inFlight = HashMap<String, Long>()

    suspend fun run(
        xml: InputStream,
        bytesRead: () -> Long,
        totalBytes: Long,
        entryName: String? = null,
    ): ImportStats {
        stats.totalBytes = totalBytes
        stats.entryName = entryName
        stats.startedAt = Instant.now()

        // Synthèse de tête : réglages effectivement appliqués, dont la fin exclusive.
        log?.line(
            buildString {
                append("Fichier : ").append(entryName ?: "?")
                append(" — réglages : types=")
                    .append(settings.types.joinToString { it.name })
                append(", début=").append(settings.startDate ?: "tout")
                append(", fin=").append(settings.endDate)
                append(" (exclue)")
                append(", sources=").append(
                    settings.sources?.let { "${it.size} cochée(s)" } ?: "toutes",
                )
            },
        )
        if (resume.isNotEmpty()) {
            log?.line(
                "Reprise d'un import interrompu : ${resume.size} flux avec point de reprise",
            )
        }

        for (item in parser.items(xml)) {
            stats.itemsRead++
            when (item) {
                is AppleRecord -> handleRecord(item)
                is AppleWorkout -> handleWorkout(item)
            }
            // nextOrdinal moves past this item only once all its outputs are in the batch, so a
            // flush between them does not checkpoint past the rest. An item skipped here is not
            // replayed on restart. Items still held by a grouper are pulled back in safePoints.
            nextOrdinal[item.key] = item.ordinal + 1
            // Progression et annulation, à intervalle régulier et peu coûteux.
            if (stats.itemsRead % 2_000L == 0L) {
                // Cancellation is checked only every 2,000 items. A cancel throws here, leaving
                // the current batch unwritten and the last saved checkpoint in place.
                coroutineContext.ensureActive()
                // bytesRead is queried only at these intervals and at the end of the run.
                stats.bytesRead = bytesRead()
                reportProgress(false)
            }
        }

        // Fin de flux : vider les groupements.
        currentType = DataType.HEART_RATE
        // Heart-rate chunks still buffered are emitted before the last flush, so none are lost at
        // end of file.
        val chunks = heartRate.flushAll()
        chunks.minOfOrNull { it.minOrdinal }?.let { inFlight[HEART_RATE_KEY] = it }
        for (chunk in chunks) emitHeartRate(chunk)
        inFlight.clear()

        currentType = DataType.SLEEP
        // Sleep is settled only at end of stream, once every source is known. Nights covered by a
        // Watch source drop the others, and each dropped entry counts as a skip.
        val night = sleep.finish(registry::isWatch)
        night.superseded.forEach {
            stats.type(DataType.SLEEP).skip(SkipReason.SLEEP_SUPERSEDED)
            log?.detail("Sommeil ${it.start} (${it.sourceName}) ignoré : nuit couverte par la Watch")
        }
        night.kept.minOfOrNull { it.minOrdinal }?.let { inFlight[SLEEP_KEY] = it }
        for (asleep in night.kept) handle(mapper.mapSleep(asleep))
        inFlight.clear()

        // Flush the remaining batch before the final checkpoint, so the full nextOrdinal map
        // matches data already written.
        flushBatch()

        // Point de reprise final.
        onCheckpoint(nextOrdinal.toMap())

        stats.bytesRead = bytesRead()
        stats.finishedAt = Instant.now()
        reportProgress(true)
        return stats
    }

    private suspend fun handleRecord(r: AppleRecord) {
        // Apprentissage des sources avant tout filtrage.
        registry.observe(r.sourceName, r.device)
        stats.observeSource(r.sourceName, registry.kind(r.sourceName, r.device), r.end)

        val dataType = DataType.forAppleType(r.type)
        if (dataType == null) {
            stats.unsupportedRecords++
            return
        }
        currentType = dataType
        val type = stats.type(dataType)

        // Unselected types still get a per-type stats entry with a skip count. Unknown Apple types
        // only raise the global unsupported counter.
        if (dataType !in settings.types) {
            type.skip(SkipReason.TYPE_NOT_SELECTED)
            return
        }
        val start = r.start
        val end = r.end
        if (start == null || end == null) {
            skipWithLog(dataType, SkipReason.INVALID_DATE, "${r.type} ordinal=${r.ordinal}")
            return
        }

        // Filtrage fenêtre/sources AVANT le mapping.
        ImportFilter.check(settings, start.toInstant(), end.toInstant(), r.sourceName)?.let {
            type.skip(it)
            return
        }

        when (dataType) {
            DataType.HEART_RATE -> {
                val raw = r.value?.toDoubleOrNull()
                if (raw == null) {
                    skipWithLog(dataType, SkipReason.INVALID_VALUE, "FC $start valeur=${r.value}")
                    return
                }
                val perMinute = Units.toPerMinute(raw, r.unit)
                if (perMinute == null) {
                    skipWithLog(dataType, SkipReason.UNKNOWN_UNIT, "FC $start unité=${r.unit}")
                    return
                }
                // Plage physiologique.
                val bpm = perMinute.roundToLong()
                Validation.check(bpm.toDouble(), Validation.HEART_RATE_BPM)?.let {
                    skipWithLog(dataType, it, "FC $start valeur=$bpm")
                    return
                }
                val sample = HrSample(
                    start.toInstant(),
                    start.offset,
                    bpm,
                    r.ordinal,
                    r.device,
                )
                val chunks = heartRate.add(r.sourceName, sample)
                chunks.minOfOrNull { it.minOrdinal }?.let { inFlight[HEART_RATE_KEY] = it }
                for (chunk in chunks) emitHeartRate(chunk)
                inFlight.clear()
            }

            DataType.SLEEP -> {
                val rawValue = r.value.orEmpty()
                if (!SleepStages.isKnown(rawValue)) {
                    skipWithLog(
                        dataType,
                        SkipReason.UNKNOWN_SLEEP_VALUE,
                        "Sommeil $start valeur=$rawValue",
                    )
                    return
                }
                // Zero-length or reversed sleep intervals are rejected, and start equal to end
                // counts as invalid.
                if (!start.toInstant().isBefore(end.toInstant())) {
                    skipWithLog(dataType, SkipReason.START_NOT_BEFORE_END, "Sommeil $start")
                    return
                }
                sleep.add(
                    r.sourceName,
                    SleepSample(
                        start.toInstant(),
                        end.toInstant(),
                        start.offset,
                        end.offset,
                        rawValue,
                        r.ordinal,
                    ),
                )
            }

            else -> handle(mapper.mapSimple(dataType, r, start, end))
        }
    }

    private suspend fun handleWorkout(w: AppleWorkout) {
        registry.observe(w.sourceName, w.device)
        stats.observeSource(w.sourceName, registry.kind(w.sourceName, w.device), w.end)

        val wantSession = DataType.WORKOUTS in settings.types
        val wantTotals = DataType.WORKOUT_TOTALS in settings.types
        // Totals are the bucket only when sessions are not selected and totals are. When neither
        // is selected, WORKOUTS still receives the skip count.
        val bucket = if (wantSession || !wantTotals) DataType.WORKOUTS else DataType.WORKOUT_TOTALS
        currentType = bucket

        if (!wantSession && !wantTotals) {
            stats.type(DataType.WORKOUTS).skip(SkipReason.TYPE_NOT_SELECTED)
            return
        }
        val start = w.start
        val end = w.end
        if (start == null || end == null) {
            skipWithLog(bucket, SkipReason.INVALID_DATE, "Séance ordinal=${w.ordinal}")
            return
        }
        ImportFilter.check(settings, start.toInstant(), end.toInstant(), w.sourceName)?.let {
            stats.type(bucket).skip(it)
            return
        }
        for (result in mapper.mapWorkout(w, start, end, wantSession, wantTotals)) handle(result)
    }

    private suspend fun emitHeartRate(chunk: HrChunk) {
        // Duplicates dropped by the grouper are counted as skips before the chunk itself is
        // mapped.
        if (chunk.duplicatesDropped > 0) {
            stats.type(DataType.HEART_RATE).skip(SkipReason.DUPLICATE_SAMPLE, chunk.duplicatesDropped.toLong())
        }
        handle(mapper.mapHeartRate(chunk))
    }

    private suspend fun handle(result: MapResult) {
        when (result) {
            is MapResult.Ok -> emit(result.output)
            is MapResult.Skip -> {
                stats.type(result.dataType).skip(result.reason, result.count.toLong())
                // Journalise seulement les motifs notables.
                if (result.reason in LOGGED_REASONS) {
                    log?.detail("Ignoré (${result.reason.label}) : ${result.detail}")
                }
            }
        }
    }

    /** Compte un saut et le journalise si le motif est notable. */
    private fun skipWithLog(dataType: DataType, reason: SkipReason, detail: String) {
        stats.type(dataType).skip(reason)
        if (reason in LOGGED_REASONS) log?.detail("Ignoré (${reason.label}) : $detail")
    }

    private suspend fun emit(out: MappedOutput) {
        // Déjà importé lors d'un lancement interrompu ?
        val safe = resume[out.key]
        // A resume point is the first ordinal not confirmed as written. An output whose highest
        // ordinal lies strictly below it was fully written before, so it is counted as already
        // imported instead of being written again.
        if (safe != null && out.maxOrdinal < safe) {
            stats.type(out.dataType).skip(SkipReason.ALREADY_IMPORTED)
            return
        }
        stats.type(out.dataType).plan(out.start, out.end)
        batch.add(out)
        if (batch.size >= batchSize) flushBatch()
    }

    private suspend fun flushBatch() {
        if (batch.isEmpty()) return
        // Copy the batch before clearing it, so the writer gets its own list while this buffer is
        // reused for the next batch.
        val toWrite = ArrayList(batch)
        batch.clear()
        writer.write(toWrite, stats)
        // The checkpoint is saved only after the write returns, so a stored point never runs ahead
        // of what is written.
        onCheckpoint(safePoints())
        reportProgress(false)
    }

    /**
     * Points de reprise sûrs, par flux : le plus petit ordinal encore en attente/en tampon.
     * Relancer rejoue alors la courte fenêtre non confirmée en base.
     */
    private fun safePoints(): Map<String, Long> {
        // Start from the next ordinal of every stream, then lower the heart-rate and sleep keys to
        // their oldest sample still held by a grouper. Those samples are not written yet, so a
        // restart must replay them. Example: nextOrdinal 1200 with 1150 buffered gives 1150.
        // Chunks and nights out of a grouper but not yet emitted are pulled back the same way.
        val points = HashMap<String, Long>(nextOrdinal)
        inFlight.forEach { (key, ordinal) -> points[key] = minOf(points.getOrDefault(key, ordinal), ordinal) }
        heartRate.minBufferedOrdinal()?.let { ordinal ->
            val key = HEART_RATE_KEY
            // getOrDefault covers a stream with no nextOrdinal yet. The buffered ordinal is then
            // used as is.
            points[key] = minOf(points.getOrDefault(key, ordinal.toLong()), ordinal.toLong())
        }
        sleep.minRetainedOrdinal()?.let { ordinal ->
            val key = SLEEP_KEY
            points[key] = minOf(points.getOrDefault(key, ordinal.toLong()), ordinal.toLong())
        }
        return points
    }

    private suspend fun reportProgress(force: Boolean) {
        val now = System.nanoTime()
        // Non-forced reports are throttled. The final report passes force so the last figures are
        // always sent.
        if (!force && now - lastProgressNanos < PROGRESS_INTERVAL_NANOS) return
        lastProgressNanos = now
        onProgress(
            PipelineProgress(
                bytesRead = stats.bytesRead,
                totalBytes = stats.totalBytes,
                itemsRead = stats.itemsRead,
                currentType = currentType,
                planned = stats.totalPlanned,
                written = stats.totalWritten,
                skipped = stats.totalSkipped,
                errors = stats.errorCount + stats.totalFailed,
            ),
        )
    }

    companion object {
        const val HEART_RATE_KEY = "HKQuantityTypeIdentifierHeartRate"
        const val SLEEP_KEY = "HKCategoryTypeIdentifierSleepAnalysis"

        /**
         * 300 ms between reports gives at most about 3.3 updates per second.
         */
        private const val PROGRESS_INTERVAL_NANOS = 300_000_000L // ~3 mises à jour/s

        /** Motifs de saut journalisés (à chaque occurrence). */
        private val LOGGED_REASONS = setOf(
            SkipReason.INVALID_DATE,
            SkipReason.INVALID_VALUE,
            SkipReason.UNKNOWN_UNIT,
            SkipReason.NON_POSITIVE,
            SkipReason.OUT_OF_BOUNDS,
            SkipReason.START_NOT_BEFORE_END,
            SkipReason.UNKNOWN_SLEEP_VALUE,
            SkipReason.INVALID_RECORD,
        )
    }
}
