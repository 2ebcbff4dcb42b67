package com.braretix.coachsante.sport

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.ExerciseRoute
import androidx.health.connect.client.records.ExerciseRouteResult
import androidx.health.connect.client.records.ExerciseSessionRecord
import kotlin.coroutines.cancellation.CancellationException

/**
 * Reads one exercise session's detail from Health Connect.
 *
 * Every read is wrapped: any failure yields null.
 */
object SportSessionReader {

    suspend fun read(client: HealthConnectClient, id: String): SportDetail? = try {
        val rec = client.readRecord(ExerciseSessionRecord::class, id).record

        val result = rec.exerciseRouteResult
        // The route stays null for no data or missing consent. needsConsent tells those two cases
        // apart.
        val route = (result as? ExerciseRouteResult.Data)?.exerciseRoute?.let { points(it) }
        val needsConsent = result is ExerciseRouteResult.ConsentRequired

        // The length is null when a lap records none.
        val laps = rec.laps.map { SwimLap(it.startTime.toEpochMilli(), it.endTime.toEpochMilli(), it.length?.inMeters) }

        // Durations are summed per label. Two freestyle segments of 60000 and 30000 ms give
        // "Crawl" → 90000.
        val strokes = rec.segments.mapNotNull { s ->
            swimStrokeLabel(s.segmentType)?.let { it to (s.endTime.toEpochMilli() - s.startTime.toEpochMilli()) }
        }.groupBy({ it.first }, { it.second }).mapValues { (_, ms) -> ms.sum() }

        SportDetail(rec.exerciseType, route, needsConsent, laps, strokes)
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        null
    }

    fun points(route: ExerciseRoute): List<GeoPoint> =
        route.route.map { GeoPoint(it.time.toEpochMilli(), it.latitude, it.longitude, it.altitude?.inMeters) }

    /** Health Connect swimming segment types (55=backstroke 56=breaststroke 57=butterfly
     *  58=freestyle 59=mixed 61=other). Any other segment type is not a swim stroke and
     *  yields null, so it is left out of the breakdown. */
    private fun swimStrokeLabel(t: Int): String? = when (t) {
        55 -> "Dos"
        56 -> "Brasse"
        57 -> "Papillon"
        58 -> "Crawl"
        59 -> "4 nages"
        61 -> "Autre nage"
        else -> null
    }
}
