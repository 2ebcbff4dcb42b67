/*
 * Reads Health Connect records for one time window and turns each requested type into the scoring
 * module's plain value types, all gathered into one RawData. A local helper pages through each
 * record class, but only when its HcType is in the configured set. Every value keeps the package
 * of the app that wrote it, and times are epoch milliseconds. Active calories and distance are
 * read once and used twice: as their own series, and to fill each workout's kcal and distance.
 * Sleep stages go through stage, and codes it does not map are dropped.
 */
package com.braretix.coachsante.data.healthconnect

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.BloodGlucoseRecord
import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.BodyTemperatureRecord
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
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.Vo2MaxRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import com.braretix.coachsante.scoring.ExtraKinds
import com.braretix.coachsante.scoring.ExtraValue
import com.braretix.coachsante.scoring.HrSample
import com.braretix.coachsante.scoring.IntervalValue
import com.braretix.coachsante.scoring.RawData
import com.braretix.coachsante.scoring.RawSleep
import com.braretix.coachsante.scoring.RawWorkout
import com.braretix.coachsante.scoring.Stage
import com.braretix.coachsante.scoring.StageType
import com.braretix.coachsante.scoring.TimedValue
import com.braretix.coachsante.scoring.ZoneMark
import java.time.Instant
import kotlin.reflect.KClass

/**
 * Lit dans Health Connect les types [types] sur `[from, to]` (toutes les pages) et les range dans un
 * [RawData] ; chaque valeur garde le package de son app d'origine. Un type non demandé reste vide.
 */
class HealthReader(private val client: HealthConnectClient, private val types: Set<HcType>) {

    /**
     * Nothing here catches errors, so a failure from any readRecords call aborts the whole read
     * and no partial RawData is returned. Each requested type costs one request per page, and the
     * types are fetched one after another.
     */
    suspend fun read(from: Instant, to: Instant): RawData {
        val range = TimeRangeFilter.between(from, to)
        // Works for any Record subclass. The HcType argument only gates the fetch, so a mismatched
        // pair would read the class anyway under another type's permission flag.
        suspend fun <T : Record> all(type: HcType, cls: KClass<T>): List<T> {
            // Checked before any request, so an unrequested type never reaches the client and
            // simply yields an empty list.
            if (type !in types) return emptyList()
            val out = ArrayList<T>()
            var token: String? = null
            do {
                // Each request asks for at most PAGE records and passes the previous page's token.
                // For example, 2,500 matching records need at least three requests.
                val page = client.readRecords(ReadRecordsRequest(cls, range, pageSize = PAGE, pageToken = token))
                out += page.records
                // An empty token is treated like null. Either one ends the loop after the current
                // page's records have been appended.
                token = page.pageToken
            } while (!token.isNullOrEmpty())
            return out
        }
        // The origin is the package name from the record's data origin, which is the grouping key
        // that within uses.
        fun Metadata.origin(): String = dataOrigin.packageName
        fun Instant.ms(): Long = toEpochMilli()

        // Each blood pressure record becomes two ExtraValues, systolic then diastolic, both in
        // mmHg.
        val bp = all(HcType.BLOOD_PRESSURE, BloodPressureRecord::class)
        val extras = bp.flatMap {
            // Point readings use the same instant as both start and end, so they fit the
            // interval-shaped ExtraValue.
            listOf(
                ExtraValue(ExtraKinds.BP_SYS, it.time.ms(), it.time.ms(), it.systolic.inMillimetersOfMercury, it.metadata.origin()),
                ExtraValue(ExtraKinds.BP_DIA, it.time.ms(), it.time.ms(), it.diastolic.inMillimetersOfMercury, it.metadata.origin()),
            )
        } + all(HcType.BLOOD_GLUCOSE, BloodGlucoseRecord::class).map {
            // Glucose is stored in mmol/L. Any other unit would be mixed into the same GLUCOSE
            // kind.
            ExtraValue(ExtraKinds.GLUCOSE, it.time.ms(), it.time.ms(), it.level.inMillimolesPerLiter, it.metadata.origin())
        } + all(HcType.BODY_TEMPERATURE, BodyTemperatureRecord::class).map {
            // Body temperature is stored in Celsius.
            ExtraValue(ExtraKinds.BODY_TEMP, it.time.ms(), it.time.ms(), it.temperature.inCelsius, it.metadata.origin())
        }

        // Read once and reused: each record gives a zone mark and its flattened per-sample heart
        // rates.
        val heart = all(HcType.HEART_RATE, HeartRateRecord::class)
        // Kept in a local because it is used both as RawData.activeKcal and for each workout's
        // kcal.
        val activeKcal = all(HcType.ACTIVE_CALORIES, ActiveCaloriesBurnedRecord::class).map {
            IntervalValue(it.startTime.ms(), it.endTime.ms(), it.energy.inKilocalories, it.metadata.origin())
        }
        // Likewise reused for RawData.distance and each workout's distanceM, in meters.
        val distance = all(HcType.DISTANCE, DistanceRecord::class).map {
            IntervalValue(it.startTime.ms(), it.endTime.ms(), it.distance.inMeters, it.metadata.origin())
        }
        // Somme des valeurs d'UNE app enregistrées entre le début et la fin d'une séance : celle de la séance si
        // elle en a, sinon celle qui en a le plus (la première rencontrée à égalité) ; null s'il n'y en a aucune.
        fun List<IntervalValue>.within(r: ExerciseSessionRecord): Double? =
            filter { it.start >= r.startTime.ms() && it.end <= r.endTime.ms() }.groupBy { it.origin }
                .let { by -> by[r.metadata.origin()] ?: by.values.maxByOrNull { it.size } }?.sumOf { it.value }
        // Lists keep the order the client returns them in; nothing here sorts or removes
        // duplicates.
        return RawData(
            // Le décalage horaire de chaque série cardio situe les jours vécus ailleurs.
            zoneMarks = heart.mapNotNull { r -> r.startZoneOffset?.let { ZoneMark(r.startTime.ms(), it.totalSeconds) } },
            hr = heart.flatMap { r ->
                r.samples.map { HrSample(it.time.ms(), it.beatsPerMinute.toDouble(), r.metadata.origin()) }
            },
            restingHr = all(HcType.RESTING_HEART_RATE, RestingHeartRateRecord::class).map {
                // Resting heart rate is an integer in bpm, widened to Double to fit TimedValue.
                TimedValue(it.time.ms(), it.beatsPerMinute.toDouble(), it.metadata.origin())
            },
            hrv = all(HcType.HRV, HeartRateVariabilityRmssdRecord::class).map {
                // HRV is the RMSSD in milliseconds.
                TimedValue(it.time.ms(), it.heartRateVariabilityMillis, it.metadata.origin())
            },
            spo2 = all(HcType.SPO2, OxygenSaturationRecord::class).map {
                // Health Connect gives SpO2 as a percentage value, not a fraction.
                TimedValue(it.time.ms(), it.percentage.value, it.metadata.origin())
            },
            respiratory = all(HcType.RESPIRATORY_RATE, RespiratoryRateRecord::class).map {
                // Breathing rate comes from the record as is.
                TimedValue(it.time.ms(), it.rate, it.metadata.origin())
            },
            // Écart moyen de la nuit à la ligne de base de l'appareil.
            skinTempDelta = all(HcType.SKIN_TEMPERATURE, SkinTemperatureRecord::class).filter { it.deltas.isNotEmpty() }.map { r ->
                IntervalValue(r.startTime.ms(), r.endTime.ms(), r.deltas.map { it.delta.inCelsius }.average(),
                    r.metadata.origin(), r.baseline?.inCelsius)
            },
            vo2max = all(HcType.VO2_MAX, Vo2MaxRecord::class).map {
                // VO2 max is in mL/min/kg.
                TimedValue(it.time.ms(), it.vo2MillilitersPerMinuteKilogram, it.metadata.origin())
            },
            weight = all(HcType.WEIGHT, WeightRecord::class).map {
                // Weight is stored in kilograms.
                TimedValue(it.time.ms(), it.weight.inKilograms, it.metadata.origin())
            },
            height = all(HcType.HEIGHT, HeightRecord::class).map {
                // Height is stored in meters, unlike the other lengths, which are not converted
                // from meters either.
                TimedValue(it.time.ms(), it.height.inMeters, it.metadata.origin())
            },
            bodyFat = all(HcType.BODY_FAT, BodyFatRecord::class).map {
                // Body fat, like SpO2, is kept as a percentage value.
                TimedValue(it.time.ms(), it.percentage.value, it.metadata.origin())
            },
            leanMass = all(HcType.LEAN_BODY_MASS, LeanBodyMassRecord::class).map {
                // Lean body mass is stored in kilograms.
                TimedValue(it.time.ms(), it.mass.inKilograms, it.metadata.origin())
            },
            sleeps = all(HcType.SLEEP, SleepSessionRecord::class).map { r ->
                RawSleep(
                    id = r.metadata.id, origin = r.metadata.origin(), start = r.startTime.ms(), end = r.endTime.ms(),
                    stages = r.stages.mapNotNull { s -> stage(s.stage)?.let { Stage(s.startTime.ms(), s.endTime.ms(), it) } },
                    lastModified = r.metadata.lastModifiedTime.ms(),
                )
            },
            workouts = all(HcType.EXERCISE, ExerciseSessionRecord::class).map { r ->
                val (label, category) = ExerciseTypes.describe(r.exerciseType)
                // The label from place is preferred, with describe's label as the fallback. For
                // example, a 10:00–11:00 session written by app A, with no A intervals inside it,
                // where app B has three intervals summing 450 kcal and app C has one of 200, gets
                // 450. An interval that crosses 10:00 or 11:00 is left out.
                RawWorkout(
                    id = r.metadata.id, origin = r.metadata.origin(), start = r.startTime.ms(), end = r.endTime.ms(),
                    typeLabel = ExerciseTypes.place(r.exerciseType, r.title) ?: label, category = category,
                    lastModified = r.metadata.lastModifiedTime.ms(),
                    kcal = activeKcal.within(r), distanceM = distance.within(r),
                )
            },
            steps = all(HcType.STEPS, StepsRecord::class).map {
                // Step counts are integers, widened to Double.
                IntervalValue(it.startTime.ms(), it.endTime.ms(), it.count.toDouble(), it.metadata.origin())
            },
            activeKcal = activeKcal,
            totalKcal = all(HcType.TOTAL_CALORIES, TotalCaloriesBurnedRecord::class).map {
                // Total calories use the same kcal unit as active calories but never feed
                // workouts.
                IntervalValue(it.startTime.ms(), it.endTime.ms(), it.energy.inKilocalories, it.metadata.origin())
            },
            distance = distance,
            floors = all(HcType.FLOORS, FloorsClimbedRecord::class).map {
                // Floors are already fractional and are kept as they are.
                IntervalValue(it.startTime.ms(), it.endTime.ms(), it.floors, it.metadata.origin())
            },
            extras = extras,
        )
    }

    /**
     * Maps Health Connect sleep stage codes to StageType. Any code not listed, including unknown
     * ones, gives null, and sleeps then drops that stage through mapNotNull.
     */
    private fun stage(t: Int): StageType? = when (t) {
        // Both awake codes fold into one AWAKE, so the difference between them is lost.
        SleepSessionRecord.STAGE_TYPE_AWAKE, SleepSessionRecord.STAGE_TYPE_AWAKE_IN_BED -> StageType.AWAKE
        SleepSessionRecord.STAGE_TYPE_SLEEPING -> StageType.ASLEEP
        SleepSessionRecord.STAGE_TYPE_OUT_OF_BED -> StageType.OUT_OF_BED
        SleepSessionRecord.STAGE_TYPE_LIGHT -> StageType.LIGHT
        SleepSessionRecord.STAGE_TYPE_DEEP -> StageType.DEEP
        SleepSessionRecord.STAGE_TYPE_REM -> StageType.REM
        else -> null
    }

    private companion object {
        /**
         * Page size for every readRecords call, and the upper bound on records per response.
         */
        const val PAGE = 1000
    }
}
