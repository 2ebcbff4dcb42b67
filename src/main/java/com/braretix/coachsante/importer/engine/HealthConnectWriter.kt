package com.braretix.coachsante.importer.engine

import android.os.Build
import android.os.RemoteException
import androidx.health.connect.client.HealthConnectClient
import com.braretix.coachsante.importer.mapping.MappedOutput
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.random.Random
import kotlinx.coroutines.delay

/**
 * Writes batches into Health Connect.
 *
 * Splitting: when a batch is refused with a permanent error it is split in
 * two, recursively, until the refused record(s) are isolated and counted as
 * failed.
 *
 * Rate limits: recoverable errors (RemoteException, IOException,
 * `rate limit` / `ratelimit` / `quota` / `too many` messages, plus platform
 * retriable errors on SDK 34+) are retried with an exponential backoff
 * between two seconds and fifteen minutes (2 s, 4 s, 8 s, … capped at 900 s,
 * plus up to 1 s of jitter), a maximum of [MAX_RETRIES] retries. Each wait is
 * logged and, through [onBackoff], announced in the interface. Cancellation
 * and SecurityException always abort; any other non-recoverable error is
 * permanent: the failing record is recorded as failed and the import proceeds.
 */
class HealthConnectWriter(
    private val client: HealthConnectClient,
    private val log: ImportLog?,
    private val onBackoff: suspend (waitMillis: Long) -> Unit = {}
) : BatchWriter {

    override suspend fun write(batch: List<MappedOutput>, stats: ImportStats) {
        writeOrSplit(batch, stats)
    }

    private suspend fun writeOrSplit(batch: List<MappedOutput>, stats: ImportStats) {
        // Splits never produce empty halves from a batch of two or more, so this only guards an
        // empty input batch.
        if (batch.isEmpty()) return
        try {
            insertWithRetry(batch)
            // Counted only after the whole insert succeeded; halves already written stay counted
            // even if a later half aborts the import.
            for (output in batch) {
                stats.type(output.dataType).written++
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: SecurityException) {
            throw e   // missing permission: abort the import
        } catch (e: Exception) {
            // Retriable here means insertWithRetry already used all its retries; splitting would
            // only repeat the rate-limited call.
            if (isRetriable(e)) throw e // retries exhausted → abort the import
            if (batch.size == 1) {
                val output = batch[0]
                stats.type(output.dataType).failed++
                val message = "${output.description} : ${e.javaClass.simpleName} ${e.message ?: ""}".trim()
                stats.error(message)
                log?.detail("Refusé par Health Connect — $message")
            } else {
                // Split batch: locate the offending record(s).
                val mid = batch.size / 2
                // For 5 records the halves are 2 and 3; recursion depth grows with log2 of the
                // batch size.
                writeOrSplit(batch.subList(0, mid), stats)
                writeOrSplit(batch.subList(mid, batch.size), stats)
            }
        }
    }

    private suspend fun insertWithRetry(batch: List<MappedOutput>) {
        val records = batch.map { it.record }
        var attempt = 0
        while (true) {
            try {
                client.insertRecords(records)
                return
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // One initial try plus up to MAX_RETRIES retries: eleven calls at most before
                // rethrowing.
                if (!isRetriable(e) || attempt >= MAX_RETRIES) throw e
                // Attempt 0 waits 2 s and attempt 8 waits 512 s; from attempt 9 the shift gives
                // 1024 s, capped to 900 s.
                val delayMs = (BASE_DELAY_MS shl attempt).coerceAtMost(MAX_DELAY_MS) +
                    Random.nextLong(0, 1000) // jitter
                log?.line(
                    "Health Connect : ${e.javaClass.simpleName} " +
                        "(${e.message ?: "limite atteinte"}), nouvel essai ${attempt + 1}/$MAX_RETRIES dans ${delayMs / 1000} s"
                )
                // Flushed so the wait message is on disk before a possibly long suspension.
                log?.flush()
                onBackoff(delayMs)
                delay(delayMs)
                // Zero tells the listener the wait is over.
                onBackoff(0)
                attempt++
            }
        }
    }

    companion object {
        private const val MAX_RETRIES = 10
        private const val BASE_DELAY_MS = 2_000L      // first retry at 2 s
        private const val MAX_DELAY_MS = 900_000L     // capped at 15 minutes

        /**
         * Recoverable conditions: rate limiting, transient remote/IO
         * failures. Other errors return false.
         */
        fun isRetriable(e: Throwable): Boolean {
            // Walk the cause chain, up to 8 levels.
            var current: Throwable? = e
            var depth = 0
            // The depth cap keeps the walk finite even if a cause chain loops.
            while (current != null && depth < 8) {
                if (current is RemoteException || current is IOException) return true
                val message = current.message?.lowercase() ?: ""
                if (message.contains("rate limit") || message.contains("ratelimit") ||
                    message.contains("quota") || message.contains("too many")
                ) return true
                // Platform-specific retriable errors (API 34+).
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
                    PlatformErrors.isRetriable(current)
                ) return true
                current = current.cause
                depth++
            }
            return false
        }
    }
}
