/*
 * Turns a raw Health Connect record into a MeasureSpan giving its time extent and number of
 * measured points, or null for record types it does not handle. span checks the sample-series
 * types first. Any other record goes to intervalSpan for fixed start/end records. If that returns
 * null, instantTime handles single-timestamp records. Only series records carry the sorted sample
 * times as a fourth argument.
 */
package com.braretix.coachsante.data.healthconnect

import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.FloorsClimbedRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.HeightRecord
import androidx.health.connect.client.records.LeanBodyMassRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RespiratoryRateRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SkinTemperatureRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.SpeedRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.Vo2MaxRecord
import androidx.health.connect.client.records.WeightRecord

import java.time.Instant

object RecordTimes {
    /**
     * Étendue temporelle d'un enregistrement brut, ou null si son type
     * n'est pas pris en charge.
     */
    fun span(record: Record): MeasureSpan? = when (record) {
        // Enregistrements série : l'étendue suit les échantillons mesurés.
        is HeartRateRecord -> series(
            record.startTime, record.endTime, record.samples.map { it.time },
        )
        is SpeedRecord -> series(
            record.startTime, record.endTime, record.samples.map { it.time },
        )
        else -> intervalSpan(record) ?: instantTime(record)?.let {
            // A single-timestamp measure becomes a zero-length span counting one point, so start
            // and end are the same instant.
            MeasureSpan(it, it, 1)
        }
    }

    /**
     * Each interval record counts as one measure, whatever its duration. Heart-rate and speed
     * records never reach this method because span matches them first.
     */
    private fun intervalSpan(record: Record): MeasureSpan? = when (record) {
        is SleepSessionRecord -> MeasureSpan(record.startTime, record.endTime, 1)
        is ExerciseSessionRecord -> MeasureSpan(record.startTime, record.endTime, 1)
        is StepsRecord -> MeasureSpan(record.startTime, record.endTime, 1)
        is DistanceRecord -> MeasureSpan(record.startTime, record.endTime, 1)
        is ActiveCaloriesBurnedRecord -> MeasureSpan(record.startTime, record.endTime, 1)
        is TotalCaloriesBurnedRecord -> MeasureSpan(record.startTime, record.endTime, 1)
        is FloorsClimbedRecord -> MeasureSpan(record.startTime, record.endTime, 1)
        is SkinTemperatureRecord -> MeasureSpan(record.startTime, record.endTime, 1)
        else -> null
    }

    /** Série triée : étendue = premier/dernier échantillon. */
    private fun series(start: Instant, end: Instant, times: List<Instant>): MeasureSpan =
        if (times.isEmpty()) {
            // When there are no samples, the declared record bounds are kept and the count is 0.
            // This lets a declared but empty series be told apart from a measured one.
            MeasureSpan(start, end, 0) // série déclarée mais vide
        } else {
            // Sorting is needed because first() and last() are read as the earliest and latest
            // times. For example, samples at 10:05, 10:00 and 10:10 give a span from 10:00 to
            // 10:10 with a count of 3.
            val sorted = times.sorted()
            MeasureSpan(sorted.first(), sorted.last(), sorted.size, sorted)
        }

    /**
     * If this returns null as well, span returns null and the record is treated as an unsupported
     * type.
     */
    private fun instantTime(record: Record): Instant? = when (record) {
        // Mesures ponctuelles datées : portent un seul horodatage.
        is RestingHeartRateRecord -> record.time
        is HeartRateVariabilityRmssdRecord -> record.time
        is OxygenSaturationRecord -> record.time
        is RespiratoryRateRecord -> record.time
        is Vo2MaxRecord -> record.time
        is WeightRecord -> record.time
        is HeightRecord -> record.time
        is BodyFatRecord -> record.time
        is LeanBodyMassRecord -> record.time
        else -> null
    }
}
