/*
 * Converts parsed Apple Health data into Health Connect records without doing any I/O. mapSimple
 * handles single-value records. mapHeartRate, mapSleep and mapWorkout handle records that were
 * already grouped into heart-rate chunks, sleep nights and workouts. Every path builds device
 * metadata through device and metadata, and turns range failures and Health Connect constructor
 * rejections into MapResult.Skip instead of throwing. The one piece of shared state is the
 * wrist-temperature window. Skin-temperature results therefore depend on the order in which
 * records pass through the same mapper instance.
 */
package com.braretix.coachsante.importer.mapping

import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.FloorsClimbedRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.HeightRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RespiratoryRateRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SkinTemperatureRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.Vo2MaxRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.Device
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Length
import androidx.health.connect.client.units.Mass
import androidx.health.connect.client.units.Percentage
import androidx.health.connect.client.units.Temperature
import androidx.health.connect.client.units.TemperatureDelta

import com.braretix.coachsante.importer.parser.AppleRecord
import com.braretix.coachsante.importer.parser.AppleWorkout
import com.braretix.coachsante.importer.parser.DeviceInfo
import com.braretix.coachsante.importer.parser.Units

import java.time.Instant
import java.time.OffsetDateTime

import kotlin.math.roundToLong

/**
 * Convertit les enregistrements filtrés (et les chunks fusionnés) en enregistrements Health Connect.
 * Ne fait aucune I/O et ne touche pas la session.
 */
class RecordMapper(private val sources: SourceRegistry) {

  /**
   * Dernières températures de poignet (30 au plus) : leur médiane sert de baseline de l'écart de
   * peau Health Connect.
   */
  private val wristTemps = ArrayDeque<Double>()

  /**
   * Returns the baseline for this reading, then adds the reading to the window, so the median
   * covers only earlier readings. While fewer than 3 earlier readings exist, the reading is its
   * own baseline and the delta written is 0.
   */
  internal fun wristBaseline(value: Double): Double {
    // Median of the sorted window. For [36.0, 35.0, 35.5] it is 35.5, so a new 36.5 gives a delta
    // of +1.0. For the even window [35.0, 35.5, 36.0, 36.5] it is (35.5 + 36.0) / 2 = 35.75.
    val baseline = if (wristTemps.size < 3) value else wristTemps.sorted().let { s -> if (s.size % 2 == 1) s[s.size / 2] else (s[s.size / 2 - 1] + s[s.size / 2]) / 2.0 }
    wristTemps.addLast(value)
    // Keeps at most 30 readings by dropping the oldest, so the baseline follows the most recent
    // readings.
    if (wristTemps.size > 30) wristTemps.removeFirst()
    return baseline
  }

  /**
   * Health Connect only receives the watch type for WATCH sources; PHONE and APP both become the
   * phone type. Values from DeviceInfo win over defaults. The manufacturer falls back to "Apple
   * Inc." except for APP, which gets null. The model is taken from hardware, then model, then a
   * per-kind default.
   */
  fun device(sourceName: String, info: DeviceInfo?): Device {
    // The kind comes from SourceRegistry using both the source name and the optional device info.
    // The when at the model default covers the three kinds without an else branch.
    val kind = sources.kind(sourceName, info)
    return Device(
        when (kind) {
          DeviceKind.WATCH -> Device.TYPE_WATCH
          else -> Device.TYPE_PHONE
        },
        manufacturer = info?.manufacturer ?: if (kind == DeviceKind.APP) null else "Apple Inc.",
        model = info?.hardware ?: info?.model ?: when (kind) {
          DeviceKind.WATCH -> "Apple Watch"
          DeviceKind.PHONE -> "iPhone"
          DeviceKind.APP -> null
        },
    )
  }

  /**
   * Workout records pass active = true and become actively recorded; all other records are
   * auto-recorded. The id goes in as clientRecordId with version 1 every time, so re-importing
   * with the same id targets the same client record.
   */
  private fun metadata(id: String, sourceName: String, info: DeviceInfo?, active: Boolean = false): Metadata {
    val dev = device(sourceName, info)
    return if (active) Metadata.activelyRecorded(device = dev, clientRecordId = id, clientRecordVersion = 1)
    else Metadata.autoRecorded(device = dev, clientRecordId = id, clientRecordVersion = 1)
  }

  /**
   * The detail is trimmed, so a skip with no detail has no trailing space after the type and
   * start.
   */
  private fun simpleSkip(dt: DataType, r: AppleRecord, reason: SkipReason, detail: String = "") =
      MapResult.Skip(dt, reason, "${r.type} ${r.start} $detail".trim())

  /**
   * Mappe un enregistrement Apple simple vers son enregistrement Health Connect. [start]/[end] sont
   * les bornes de l'enregistrement ; les instants peuvent être égaux pour les records ponctuels.
   */
  fun mapSimple(dt: DataType, r: AppleRecord, start: OffsetDateTime, end: OffsetDateTime): MapResult {
    // Both a missing value and a non-numeric value become INVALID_VALUE before any unit
    // conversion. Past this line r.value is known to be non-null.
    val raw = r.value?.toDoubleOrNull() ?: return simpleSkip(dt, r, SkipReason.INVALID_VALUE, "valeur=${r.value}")
    val s = start.toInstant()
    val e = end.toInstant()
    val so = start.offset
    val eo = end.offset
    // The id is built from the raw value string plus the unit, not from the converted number. A
    // null unit adds nothing.
    val id = RecordIds.of(r.type, s, e, (r.value + (r.unit ?: "")), r.sourceName)

    // These are local functions, so metadata is only built when a factory actually runs inside
    // build. A skip never creates a Device.
    fun meta() = metadata(id, r.sourceName, r.device)
    fun unknownUnit() = simpleSkip(dt, r, SkipReason.UNKNOWN_UNIT, "unité=${r.unit}")

    // Each branch converts the unit first; a null from Units means UNKNOWN_UNIT. Interval types
    // pass interval = true so start must be strictly before end. Point types pass false, so equal
    // instants are accepted.
    return when (dt) {
      DataType.STEPS -> {
        val v = Units.toCount(raw, r.unit) ?: return unknownUnit()
        // Steps are validated on the rounded value and stored rounded, so 12.6 becomes 13 both in
        // the check and in the record.
        build(s.isBefore(e), dt, r, s, e, start, v.roundToLong().toDouble(), Validation.STEPS, interval = true) {
          StepsRecord(s, so, e, eo, v.roundToLong(), meta())
        }
      }
      DataType.DISTANCE -> {
        val v = Units.toMeters(raw, r.unit) ?: return unknownUnit()
        build(s.isBefore(e), dt, r, s, e, start, v, Validation.DISTANCE_M, interval = true) {
          DistanceRecord(s, so, e, eo, Length.meters(v), meta())
        }
      }
      DataType.FLOORS -> {
        val v = Units.toCount(raw, r.unit) ?: return unknownUnit()
        build(s.isBefore(e), dt, r, s, e, start, v, Validation.FLOORS, interval = true) {
          FloorsClimbedRecord(s, so, e, eo, v, meta())
        }
      }
      DataType.ACTIVE_CALORIES -> {
        val v = Units.toKilocalories(raw, r.unit) ?: return unknownUnit()
        build(s.isBefore(e), dt, r, s, e, start, v, Validation.ENERGY_KCAL, interval = true) {
          ActiveCaloriesBurnedRecord(s, so, e, eo, Energy.kilocalories(v), meta())
        }
      }
      DataType.RESTING_HEART_RATE -> {
        val v = Units.toPerMinute(raw, r.unit) ?: return unknownUnit()
        // Resting heart rate is the one point record placed at the end instant and end offset; the
        // other point records use the start.
        build(s.isBefore(e), dt, r, s, e, start, v.roundToLong().toDouble(), Validation.RESTING_HEART_RATE_BPM, interval = false) {
          RestingHeartRateRecord(e, eo, v.roundToLong(), meta())
        }
      }
      DataType.OXYGEN_SATURATION -> {
        val p = Units.toPercent(raw, r.unit) ?: return unknownUnit()
        build(s.isBefore(e), dt, r, s, e, start, p, Validation.PERCENT, interval = false) {
          OxygenSaturationRecord(s, so, Percentage(p), meta())
        }
      }
      DataType.RESPIRATORY_RATE -> {
        val v = Units.toPerMinute(raw, r.unit) ?: return unknownUnit()
        build(s.isBefore(e), dt, r, s, e, start, v, Validation.RESPIRATORY_RATE, interval = false) {
          RespiratoryRateRecord(s, so, v, meta())
        }
      }
      DataType.VO2_MAX -> {
        val v = Units.toVo2MaxMlPerKgMin(raw, r.unit) ?: return unknownUnit()
        build(s.isBefore(e), dt, r, s, e, start, v, Validation.VO2_MAX, interval = false) {
          Vo2MaxRecord(s, so, meta(), v, Vo2MaxRecord.MEASUREMENT_METHOD_OTHER)
        }
      }
      DataType.WEIGHT -> {
        val v = Units.toKilograms(raw, r.unit) ?: return unknownUnit()
        build(s.isBefore(e), dt, r, s, e, start, v, Validation.WEIGHT_KG, interval = false) {
          WeightRecord(s, so, Mass.kilograms(v), meta())
        }
      }
      DataType.HEIGHT -> {
        val v = Units.toMeters(raw, r.unit) ?: return unknownUnit()
        build(s.isBefore(e), dt, r, s, e, start, v, Validation.HEIGHT_M, interval = false) {
          HeightRecord(s, so, Length.meters(v), meta())
        }
      }
      DataType.BODY_FAT -> {
        val p = Units.toPercent(raw, r.unit) ?: return unknownUnit()
        build(s.isBefore(e), dt, r, s, e, start, p, Validation.PERCENT, interval = false) {
          BodyFatRecord(s, so, Percentage(p), meta())
        }
      }
      DataType.HRV_SDNN -> {
        val v = Units.toMillis(raw, r.unit) ?: return unknownUnit()
        build(s.isBefore(e), dt, r, s, e, start, v, Validation.HRV_MS, interval = false) {
          HeartRateVariabilityRmssdRecord(s, so, v, meta())
        }
      }
      DataType.SKIN_TEMPERATURE -> {
        val v = Units.toCelsius(raw, r.unit) ?: return unknownUnit()
        // The range check comes before wristBaseline, so out-of-range or zero-length readings
        // never enter the baseline window.
        Validation.check(v, Validation.SKIN_TEMP_C)?.let { return simpleSkip(dt, r, it, "valeur=$v") }
        if (!s.isBefore(e)) return simpleSkip(dt, r, SkipReason.START_NOT_BEFORE_END)
        // This call changes the mapper's shared window. Calling it here, after the early returns,
        // is what keeps rejected readings out.
        val baseline = wristBaseline(v)
        build(s.isBefore(e), dt, r, s, e, start, v, Validation.SKIN_TEMP_C, interval = true) {
          SkinTemperatureRecord(
              s, so, e, eo, meta(),
              listOf(SkinTemperatureRecord.Delta(s, TemperatureDelta.celsius(v - baseline))),
              Temperature.celsius(baseline),
              SkinTemperatureRecord.MEASUREMENT_LOCATION_WRIST,
          )
        }
      }
      // These types have their own entry points (mapHeartRate, mapSleep, mapWorkout). error throws
      // IllegalStateException, which build does not catch, so passing one of them here aborts the
      // caller.
      DataType.HEART_RATE, DataType.SLEEP, DataType.WORKOUTS, DataType.WORKOUT_TOTALS -> error("$dt n'est pas un type simple")
    }
  }

  /**
   * Construit le résultat à partir d'une fabrique (validation + construction dans le try/catch).
   * Si [interval], exige start < end ([intervalOk]) pour les mesures sur intervalle.
   */
  private inline fun build(
      intervalOk: Boolean,
      dt: DataType,
      r: AppleRecord,
      s: Instant,
      e: Instant,
      start: OffsetDateTime,
      value: Double,
      range: Validation.Range,
      interval: Boolean,
      make: () -> Record,
  ): MapResult {
    // Checks run in a fixed order: interval bounds, then value range, then construction. A
    // reversed interval is therefore reported as START_NOT_BEFORE_END even if the value is also
    // out of range.
    if (interval && !intervalOk) return simpleSkip(dt, r, SkipReason.START_NOT_BEFORE_END)
    // Validation.check returns a SkipReason when the value is out of range and null when it is
    // acceptable.
    Validation.check(value, range)?.let { return simpleSkip(dt, r, it, "valeur=$value") }
    // make runs inside the try because the Health Connect constructors throw
    // IllegalArgumentException on values they refuse. Such a refusal becomes INVALID_RECORD.
    // Because build is inline, the factory's early returns and local calls work as if written at
    // the call site.
    return try {
      // A simple record comes from exactly one Apple record, so the minimum and maximum ordinals
      // are both its ordinal. The description keeps the local offset of the start.
      MapResult.Ok(
          MappedOutput(
              dataType = dt,
              record = make(),
              key = r.key,
              minOrdinal = r.ordinal,
              maxOrdinal = r.ordinal,
              start = s,
              end = e,
              description = "${r.type} $start",
          )
      )
    } catch (ex: IllegalArgumentException) {
      // enregistrement refusé par Health Connect : on ignore plutôt que de planter
      simpleSkip(dt, r, SkipReason.INVALID_RECORD, ex.message ?: "")
    }
  }

  // ── FC ───────────────────────────────────────────────────────────────────────

  fun mapHeartRate(chunk: HrChunk): MapResult {
    val typeId = "HKQuantityTypeIdentifierHeartRate"
    // The chunk supplies its own id value. The fixed type identifier serves both for the id and as
    // the result key, while the ordinals span every sample merged into the chunk.
    val id = RecordIds.of(typeId, chunk.start, chunk.end, chunk.idValue(), chunk.sourceName)
    return try {
      MapResult.Ok(
          MappedOutput(
              dataType = DataType.HEART_RATE,
              record = HeartRateRecord(
                  chunk.start, chunk.startOffset,
                  chunk.end, chunk.endOffset,
                  chunk.samples.map { HeartRateRecord.Sample(it.time, it.bpm) },
                  metadata(id, chunk.sourceName, chunk.device),
              ),
              key = typeId,
              minOrdinal = chunk.minOrdinal,
              maxOrdinal = chunk.maxOrdinal,
              start = chunk.start,
              end = chunk.end,
              description = "FC ${chunk.samples.size} mesures ${chunk.start}",
          )
      )
    } catch (ex: IllegalArgumentException) {
      // The skip count is the number of samples, so one rejected chunk counts as that many skipped
      // measurements.
      MapResult.Skip(DataType.HEART_RATE, SkipReason.INVALID_RECORD, "FC ${chunk.start} ${ex.message}", count = chunk.samples.size)
    }
  }

  // ── Sommeil ──────────────────────────────────────────────────────────────────

  fun mapSleep(night: SleepNight): MapResult {
    val typeId = "HKCategoryTypeIdentifierSleepAnalysis"
    // No DeviceInfo is passed for sleep, so the device is resolved from the source name alone.
    val id = RecordIds.of(typeId, night.start, night.end, night.idValue(), night.sourceName)
    return try {
      MapResult.Ok(
          MappedOutput(
              dataType = DataType.SLEEP,
              record = SleepSessionRecord(
                  night.start, night.startOffset,
                  night.end, night.endOffset,
                  metadata(id, night.sourceName, null),
                  stages = night.stages.map { SleepSessionRecord.Stage(it.start, it.end, it.type) },
              ),
              key = typeId,
              minOrdinal = night.minOrdinal,
              maxOrdinal = night.maxOrdinal,
              start = night.start,
              end = night.end,
              description = "Sommeil ${night.start} (${night.stages.size} stades)",
          )
      )
    } catch (ex: IllegalArgumentException) {
      // This skip does not set count, unlike the heart-rate skip, which counts one per sample.
      MapResult.Skip(DataType.SLEEP, SkipReason.INVALID_RECORD, "Sommeil ${night.start} ${ex.message}")
    }
  }

  // ── Séances d'entraînement ───────────────────────────────────────────────────

  /**
   * Mappe une séance en au plus 3 résultats : la séance ([includeSession]) et/ou les totaux agrégés
   * distance/énergie écrits comme records autonomes liés à la séance par [start]/[end]
   * ([includeTotals]).
   */
  fun mapWorkout(
      w: AppleWorkout,
      start: OffsetDateTime,
      end: OffsetDateTime,
      includeSession: Boolean,
      includeTotals: Boolean,
  ): List<MapResult> {
    val s = start.toInstant()
    val e = end.toInstant()
    val so = start.offset
    val eo = end.offset
    val out = mutableListOf<MapResult>()
    val summary = "${WorkoutTypes.label(w.activityType)} $start"

    // A reversed or zero-length workout produces only the session skip, and only when sessions are
    // requested. Its totals are dropped without any Skip, and with includeSession false the list
    // comes back empty.
    if (!s.isBefore(e)) {
      if (includeSession) out += MapResult.Skip(DataType.WORKOUTS, SkipReason.START_NOT_BEFORE_END, summary)
      return out
    }

    // Session and totals share the workout's key, its single ordinal and the session bounds, so
    // the totals sit exactly inside the session interval.
    fun workoutOk(dt: DataType, record: androidx.health.connect.client.records.Record, what: String) = MapResult.Ok(
        MappedOutput(dt, record, w.key, w.ordinal, w.ordinal, s, e, "$what $summary")
    )

    if (includeSession) {
      // The session id uses the activity type as its value, so it does not change when the totals
      // change.
      val id = RecordIds.of("HKWorkout/session", s, e, w.activityType, w.sourceName)
      try {
        out += workoutOk(
            DataType.WORKOUTS,
            ExerciseSessionRecord(
                s, so, e, eo,
                metadata(id, w.sourceName, w.device, active = true),
                exerciseType = WorkoutTypes.exerciseType(w.activityType, w.metadata),
            ),
            "Séance",
        )
      } catch (ex: IllegalArgumentException) {
        out += MapResult.Skip(DataType.WORKOUTS, SkipReason.INVALID_RECORD, "$summary ${ex.message}")
      }
    }

    // For each total, a statistic with a sum takes priority over the workout attribute. If the
    // unit conversion returns null, or neither source exists, nothing is added, not even a Skip.
    if (includeTotals) {
      // Distance agrégée : statistique de distance de la séance si présente, sinon l'attribut
      // totalDistance.
      val distStat = w.statistics.firstOrNull { it.type.contains("Distance") && it.sum != null }
      (if (distStat != null) Units.toMeters(distStat.sum!!, distStat.unit)
          else w.totalDistance?.let { Units.toMeters(it, w.totalDistanceUnit) })
          ?.let { meters ->
            Validation.check(meters, Validation.DISTANCE_M)?.let {
              // This let returns Unit, which is non-null, so the run branch below only executes
              // when Validation.check returned null.
              out += MapResult.Skip(DataType.WORKOUT_TOTALS, it, "Distance $summary")
            } ?: run {
              // The id value is the converted number in metres, so for example 5000.0 becomes
              // "5000.0".
              val id = RecordIds.of("HKWorkout/distance", s, e, meters.toString(), w.sourceName)
              out += workoutOk(
                  DataType.WORKOUT_TOTALS,
                  DistanceRecord(s, so, e, eo, Length.meters(meters), metadata(id, w.sourceName, w.device, active = true)),
                  "Distance",
              )
            }
          }

      // Distance matches any statistic type containing "Distance", but energy needs the exact
      // active-energy identifier. Basal or other energy statistics are ignored.
      val energyStat = w.statistics.firstOrNull { it.type == "HKQuantityTypeIdentifierActiveEnergyBurned" && it.sum != null }
      (if (energyStat != null) Units.toKilocalories(energyStat.sum!!, energyStat.unit)
          else w.totalEnergyBurned?.let { Units.toKilocalories(it, w.totalEnergyBurnedUnit) })
          ?.let { kcal ->
            Validation.check(kcal, Validation.ENERGY_KCAL)?.let {
              out += MapResult.Skip(DataType.WORKOUT_TOTALS, it, "Calories $summary")
            } ?: run {
              // Like distance, the total is written as an actively recorded, standalone record
              // spanning the session bounds.
              val id = RecordIds.of("HKWorkout/energy", s, e, kcal.toString(), w.sourceName)
              out += workoutOk(
                  DataType.WORKOUT_TOTALS,
                  ActiveCaloriesBurnedRecord(s, so, e, eo, Energy.kilocalories(kcal), metadata(id, w.sourceName, w.device, active = true)),
                  "Calories",
              )
            }
          }
    }
    // The list holds at most three results, in the order session, distance, calories, each of
    // which may be Ok or Skip.
    return out
  }
}
