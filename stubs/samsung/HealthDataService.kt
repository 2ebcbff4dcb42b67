// Stand-in for the Samsung Health data SDK (com.samsung.android.sdk.health.data), which no registry serves.
// Only the members that data/samsung/SamsungHealthReader calls. One in-memory store per process: the start or
// a test puts data points and grants in it; reads and permission requests are answered from them.
// Compiled with the main sources (pom: stubs/samsung is a main source folder) so that the reader stays in the build.
package com.samsung.android.sdk.health.data

import android.app.Activity
import android.content.Context
import com.samsung.android.sdk.health.data.data.HealthDataPoint
import com.samsung.android.sdk.health.data.permission.Permission
import com.samsung.android.sdk.health.data.request.InstantTimeFilter
import com.samsung.android.sdk.health.data.request.LocalDateFilter
import com.samsung.android.sdk.health.data.request.ReadDataRequest
import com.samsung.android.sdk.health.data.response.DataResponse
import java.time.ZoneId

object HealthDataService {
    private val store = HealthDataStore()

    fun getStore(context: Context): HealthDataStore = store
}

/** The data points and the read grants of this device's Samsung Health. */
class HealthDataStore internal constructor() {
    private val points = mutableListOf<HealthDataPoint>()
    private val granted = mutableSetOf<Permission>()

    /** Puts a point in the store (what the watch would have synced). */
    @Synchronized fun insert(point: HealthDataPoint) { points += point }

    /** Grants or clears permissions, as the user would in Samsung Health's settings. */
    @Synchronized fun grant(permissions: Set<Permission>) { granted += permissions }

    @Synchronized fun clear() { points.clear(); granted.clear() }

    suspend fun getGrantedPermissions(permissions: Set<Permission>): Set<Permission> =
        synchronized(this) { permissions.intersect(granted) }

    /** The permission window: the person allows everything asked. */
    suspend fun requestPermissions(permissions: Set<Permission>, activity: Activity): Set<Permission> {
        grant(permissions)
        return getGrantedPermissions(permissions)
    }

    suspend fun <T : HealthDataPoint> readData(request: ReadDataRequest<T>): DataResponse<T> {
        val matching = synchronized(this) {
            points.filter { p ->
                p.dataType == request.dataType && when (val f = request.filter) {
                    is InstantTimeFilter -> !p.startTime.isBefore(f.start) && p.startTime.isBefore(f.end)
                    is LocalDateFilter -> p.startTime.atZone(p.zoneOffset ?: ZoneId.systemDefault()).toLocalDate()
                        .let { d -> !d.isBefore(f.start) && !d.isAfter(f.end) }
                    else -> true
                }
            }.sortedBy { it.startTime }
        }
        val from = request.pageToken?.toIntOrNull() ?: 0
        val to = minOf(matching.size, from + request.pageSize)
        @Suppress("UNCHECKED_CAST")
        return DataResponse(matching.subList(from, to) as List<T>, if (to < matching.size) to.toString() else null)
    }
}
