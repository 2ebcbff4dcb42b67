// Stand-in for the Samsung Health data SDK: a data point (see HealthDataService.kt).
package com.samsung.android.sdk.health.data.data

import com.samsung.android.sdk.health.data.request.DataType
import java.time.Instant
import java.time.ZoneOffset

/** One measurement of [dataType], with its fields' values. */
class HealthDataPoint(
    val dataType: DataType,
    val startTime: Instant,
    val endTime: Instant? = null,
    val zoneOffset: ZoneOffset? = null,
    private val values: Map<DataType.Field<*>, Any?> = emptyMap(),
) {
    @Suppress("UNCHECKED_CAST")
    fun <T> getValue(field: DataType.Field<T>): T? = values[field] as T?
}
