// Stand-in for the Samsung Health data SDK: data types, filters and read requests (see HealthDataService.kt).
package com.samsung.android.sdk.health.data.request

import com.samsung.android.sdk.health.data.data.HealthDataPoint
import java.time.Instant
import java.time.LocalDate

/** A kind of data that Samsung Health keeps; its fields are read with HealthDataPoint.getValue. */
open class DataType(val name: String) {
    class Field<T>(val name: String)

    /** Result of a detection. */
    enum class Detection { DETECTED, NOT_DETECTED }

    val readDataRequestBuilder: ReadDataRequest.Builder get() = ReadDataRequest.Builder(this)

    object IrregularHeartRhythmNotificationType : DataType("IRREGULAR_HEART_RHYTHM_NOTIFICATION") {
        val STATUS = Field<Detection>("status")
    }

    object SleepApneaType : DataType("SLEEP_APNEA") {
        val DETECTED_SIGN = Field<Detection>("detected_sign")
    }

    object EnergyScoreType : DataType("ENERGY_SCORE") {
        val ENERGY_SCORE = Field<Float>("energy_score")
    }

    object SleepType : DataType("SLEEP") {
        val SLEEP_SCORE = Field<Int>("sleep_score")
    }

    override fun toString() = name
}

object DataTypes {
    val IRREGULAR_HEART_RHYTHM_NOTIFICATION = DataType.IrregularHeartRhythmNotificationType
    val SLEEP_APNEA = DataType.SleepApneaType
    val ENERGY_SCORE = DataType.EnergyScoreType
    val SLEEP = DataType.SleepType
}

/** Points starting in [start, end). */
class InstantTimeFilter private constructor(val start: Instant, val end: Instant) {
    companion object {
        fun of(start: Instant, end: Instant) = InstantTimeFilter(start, end)
    }
}

/** Points of the local days start..end, both included. */
class LocalDateFilter private constructor(val start: LocalDate, val end: LocalDate) {
    companion object {
        fun of(start: LocalDate, end: LocalDate) = LocalDateFilter(start, end)
    }
}

class ReadDataRequest<T : HealthDataPoint>(
    val dataType: DataType,
    val filter: Any?,
    val pageSize: Int,
    val pageToken: String?,
) {
    class Builder(private val type: DataType) {
        fun setInstantTimeFilter(filter: InstantTimeFilter) = DualTimeBuilder<HealthDataPoint>(type, filter)
        fun setLocalDateFilter(filter: LocalDateFilter) = LocalDateBuilder<HealthDataPoint>(type, filter)
    }

    abstract class Paged<T : HealthDataPoint, B : Paged<T, B>>(private val type: DataType, private val filter: Any) {
        private var size = 1000
        private var token: String? = null

        @Suppress("UNCHECKED_CAST")
        fun setPageSize(size: Int): B { this.size = size; return this as B }

        @Suppress("UNCHECKED_CAST")
        fun setPageToken(token: String): B { this.token = token; return this as B }

        fun build() = ReadDataRequest<T>(type, filter, size, token)
    }

    class DualTimeBuilder<T : HealthDataPoint>(type: DataType, filter: InstantTimeFilter) :
        Paged<T, DualTimeBuilder<T>>(type, filter)

    class LocalDateBuilder<T : HealthDataPoint>(type: DataType, filter: LocalDateFilter) :
        Paged<T, LocalDateBuilder<T>>(type, filter)
}
