package com.braretix.coachsante.importer

import android.util.Xml
import androidx.health.connect.client.records.ExerciseSessionRecord
import com.braretix.coachsante.importer.engine.BatchWriter
import com.braretix.coachsante.importer.engine.DryRunWriter
import com.braretix.coachsante.importer.engine.ImportPipeline
import com.braretix.coachsante.importer.engine.ImportStats
import com.braretix.coachsante.importer.mapping.DataType
import com.braretix.coachsante.importer.mapping.ImportSettings
import com.braretix.coachsante.importer.mapping.MappedOutput
import com.braretix.coachsante.importer.mapping.SkipReason
import com.braretix.coachsante.importer.mapping.WorkoutTypes
import com.braretix.coachsante.importer.parser.AppleHealthParser
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.time.LocalDate

/** The analysis of an Apple Health export: what is planned, what is skipped and why. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ImportPipelineTest {
    private fun record(type: String, unit: String, start: String, end: String, value: String) =
        """<Record type="$type" sourceName="iPhone" unit="$unit" startDate="2026-03-01 $start +0100" endDate="2026-03-01 $end +0100" value="$value"/>"""

    @Test fun analysisPlansKnownRecordsAndCountsTheOthers() = runBlocking {
        val xml = """<?xml version="1.0" encoding="UTF-8"?>
            <HealthData locale="fr_FR">
            ${record("HKQuantityTypeIdentifierStepCount", "count", "08:00:00", "09:00:00", "1200")}
            ${record("HKQuantityTypeIdentifierStepCount", "count", "10:00:00", "09:00:00", "300")}
            ${record("HKQuantityTypeIdentifierDietaryWater", "mL", "08:00:00", "08:00:00", "250")}
            </HealthData>""".trimIndent()
        val settings = ImportSettings(DataType.entries.toSet(), null, LocalDate.of(2026, 12, 31), null)
        val stats = ImportPipeline(settings, AppleHealthParser { Xml.newPullParser() }, DryRunWriter)
            .run(xml.byteInputStream(), { 0L }, xml.length.toLong())
        val steps = stats.type(DataType.STEPS)
        assertEquals(1L, steps.planned)
        assertEquals(1L, steps.skipped[SkipReason.START_NOT_BEFORE_END])
        assertEquals(1L, stats.unsupportedRecords)
    }

    /**
     * A workout gives three records and the end of the file two heart-rate chunks. The store
     * refuses each record the first time it sees it; every failed run resumes from the last
     * checkpoint, and in the end every record is written.
     */
    @Test fun resumingAfterAFailedWriteStillWritesTheRestOfAnItemOrFlush() = runBlocking {
        val xml = """<?xml version="1.0" encoding="UTF-8"?>
            <HealthData locale="fr_FR">
            <Workout workoutActivityType="HKWorkoutActivityTypeRunning" totalDistance="5" totalDistanceUnit="km" totalEnergyBurned="300" totalEnergyBurnedUnit="kcal" sourceName="iPhone" startDate="2026-03-01 07:00:00 +0100" endDate="2026-03-01 07:30:00 +0100"/>
            ${record("HKQuantityTypeIdentifierHeartRate", "count/min", "08:10:00", "08:10:00", "60")}
            ${record("HKQuantityTypeIdentifierHeartRate", "count/min", "09:10:00", "09:10:00", "62")}
            </HealthData>""".trimIndent()
        val settings = ImportSettings(DataType.entries.toSet(), null, LocalDate.of(2026, 12, 31), null)
        val seen = HashSet<String>()
        val written = HashSet<String>()
        val writer = object : BatchWriter {
            override suspend fun write(batch: List<MappedOutput>, stats: ImportStats) {
                for (out in batch) if (seen.add(out.description)) error("refusé : ${out.description}")
                batch.forEach { written += it.description }
            }
        }
        var checkpoint = emptyMap<String, Long>()
        var runs = 0
        while (true) {
            runs++
            val done = runCatching {
                ImportPipeline(settings, AppleHealthParser { Xml.newPullParser() }, writer, checkpoint,
                    onCheckpoint = { checkpoint = it }, batchSize = 1)
                    .run(xml.byteInputStream(), { 0L }, xml.length.toLong())
            }.isSuccess
            if (done || runs == 10) break
        }
        assertEquals(5, seen.size)
        assertEquals(seen, written)
    }

    @Test fun snowSportsAreStoredAsSnowshoeingNotSkiing() {
        assertEquals(ExerciseSessionRecord.EXERCISE_TYPE_SKIING, WorkoutTypes.exerciseType("HKWorkoutActivityTypeDownhillSkiing"))
        assertEquals(ExerciseSessionRecord.EXERCISE_TYPE_SNOWSHOEING, WorkoutTypes.exerciseType("HKWorkoutActivityTypeSnowSports"))
    }
}
