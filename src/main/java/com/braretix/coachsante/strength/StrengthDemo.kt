/*
 * Builds demo strength data: four fixed routines (two strength, two cardio) are serialized to JSON
 * and upserted, then `seed` walks the 56 days before today. For each day that `DemoData.plan`
 * marks as strength, it expands the Monday upper routine, or otherwise the lower one, through
 * `SessionEngine.fromRoutine` into a finished session with simulated timings, reps, weights and
 * RIR. A single running timestamp `t` chains every set and rest back to back. `seed` calls
 * `seedRoutines` first, so the routines are written before any session.
 */
package com.braretix.coachsante.strength

import com.braretix.coachsante.data.db.AppDatabase
import com.braretix.coachsante.data.db.RoutineEntity
import com.braretix.coachsante.data.db.StrengthSessionEntity
import com.braretix.coachsante.data.demo.DemoData
import com.braretix.coachsante.scoring.WorkoutCategory
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import kotlin.random.Random
import kotlinx.serialization.json.Json

/**
 * Démo force : routines de démo + un seed de 8 semaines de séances
 * calées sur [DemoData.plan] (Upper les lundis, Lower les autres jours
 * de force). Les charges progressent légèrement au fil du temps.
 */
object StrengthDemo {

    /**
     * `encodeDefaults` is on so that fields left at their default values are still written into
     * the stored JSON.
     */
    private val json = Json { encodeDefaults = true }

    val run = Routine("demo-run", "Course à pied",
        days = setOf(2, 6),
        kind = com.braretix.coachsante.strength.RoutineKind.CARDIO, plannedMinutes = 50)

    val bike = Routine("demo-bike", "Vélo zone 2",
        days = setOf(5),
        kind = com.braretix.coachsante.strength.RoutineKind.CARDIO, plannedMinutes = 55)

    val upper = Routine("demo-upper", "Haut du corps", days = setOf(1), exercises = listOf(
        RoutineExercise("bench-press", "Développé couché à la barre",
            listOf("pectoralis_major", "triceps_brachii"),
            List(4) { PlannedSet(reps = 8, weight = 70.0) }, restSec = 150),
        RoutineExercise("barbell-row", "Rowing buste penché à la barre",
            listOf("latissimus_dorsi", "rhomboids"),
            List(4) { PlannedSet(reps = 10, weight = 60.0) }, restSec = 120),
        RoutineExercise("incline-db-press", "Développé incliné aux haltères",
            listOf("pectoralis_major", "anterior_deltoid"),
            List(3) { PlannedSet(reps = 10, weight = 26.0) }),
        RoutineExercise("lateral-raise", "Élévations latérales aux haltères",
            listOf("lateral_deltoid"), List(3) { PlannedSet(reps = 12, weight = 10.0) },
            supersetGroup = "ss1"),
        RoutineExercise("incline-db-curl", "Curl incliné aux haltères",
            listOf("biceps_brachii"), List(3) { PlannedSet(reps = 12, weight = 12.0) },
            restSec = 90, supersetGroup = "ss1"),
    ))

    val lower = Routine("demo-lower", "Bas du corps", days = setOf(4), exercises = listOf(
        RoutineExercise("squat", "Squat à la barre",
            listOf("quadriceps", "gluteus_maximus"),
            List(4) { PlannedSet(reps = 6, weight = 90.0) }, restSec = 180),
        RoutineExercise("deadlift", "Soulevé de terre à la barre",
            listOf("erector_spinae", "hamstrings", "gluteus_maximus"),
            List(3) { PlannedSet(reps = 5, weight = 110.0) }, restSec = 180),
        RoutineExercise("dumbbell-romanian-deadlift", "Soulevé de terre roumain avec haltères",
            listOf("hamstrings", "gluteus_maximus"),
            List(3) { PlannedSet(reps = 10, weight = 28.0) }),
        RoutineExercise("walking-lunge", "Fentes marchées",
            listOf("quadriceps", "gluteus_maximus"),
            List(3) { PlannedSet(reps = 12, weight = 16.0) }),
    ))

    suspend fun seedRoutines(db: AppDatabase) {
        // The list position `i` (upper 0, lower 1, run 2, bike 3) is stored as the entity's fourth
        // field.
        listOf(upper, lower, run, bike).forEachIndexed { i, r ->
            db.strength().upsertRoutine(RoutineEntity(r.id, r.name, json.encodeToString(Routine.serializer(), r), i))
        }
    }

    suspend fun seed(db: AppDatabase, zone: ZoneId) {
        seedRoutines(db)
        val today = LocalDate.now(zone)
        for (back in 56 downTo 1) {
            val day = today.minusDays(back.toLong())
            val plan = DemoData.plan(day) ?: continue
            if (plan.category != WorkoutCategory.STRENGTH) continue
            // With the integer division below, days 56–43 back get +0 kg, 42–29 get +2.5, 28–15
            // get +5 and 14–1 get +7.5.
            val routine = if (day.dayOfWeek == DayOfWeek.MONDAY) upper else lower
            // Progression : +2,5 kg toutes les 2 semaines (÷5 sous 50 kg).
            val progress = (56 - back) / 14 * 2.5
            // Seeding with the epoch day makes the same date produce identical reps, timings and
            // RIR on every reseed.
            val rnd = Random(day.toEpochDay())
            // `startHour` is scaled as a double, so a fractional hour works: 18.5 becomes 18:30,
            // and the first set starts at 18:35.
            var t = day.atStartOfDay(zone).toInstant().toEpochMilli() +
                (plan.startHour * 3_600_000.0).toLong() + 5 * 60_000L
            // Backs the 5 minutes out again, so the planned start sits 5 minutes before the first
            // set.
            val plannedStart = t - 5 * 60_000L
            val draft = SessionEngine.fromRoutine(routine, plannedStart, 120, true)
            // The id comes from the date, so reseeding a day reuses the same id.
            val session = draft.copy(
                id = "demo-s-$day",
                exercises = draft.exercises.map { ex ->
                    ex.copy(sets = ex.sets.map { s ->
                        val work = rnd.nextInt(25).let { (35 + it) * 1000L }
                        // Rest is the exercise's `restSec`, or 120 s if there is none, shifted by
                        // −20 to +39 s; for example, 150 s becomes 130–189 s.
                        val rest = (ex.restSec ?: 120).let { (it + rnd.nextInt(-20, 40)) * 1000L }
                        // Loads of 50 kg or more get the full increment and lighter ones a fifth
                        // of it: at +5 kg, bench goes from 70 to 75 but curls from 12 to 13.
                        val w = s.targetWeight + if (s.targetWeight >= 50) progress else progress / 5
                        // About 20% of sets lose one rep and RIR falls in 1–3; `t` advances past
                        // work and rest, so the next set starts where this rest ends and the final
                        // `t` becomes `endedAt`.
                        s.copy(
                            state = SetState.DONE, startedAt = t, endedAt = t + work,
                            reps = s.targetReps - if (rnd.nextDouble() < 0.2) 1 else 0,
                            weight = w, rir = rnd.nextInt(3) + 1, restStartedAt = t + work,
                            restEndedAt = t + work + rest,
                        ).also { t += work + rest }
                    })
                },
                endedAt = t, status = SessionStatus.FINISHED,
            )
            // The start, end and status name are stored as separate columns next to the full
            // session JSON.
            db.strength().upsert(StrengthSessionEntity(
                session.id, session.startedAt, session.endedAt, session.status.name,
                json.encodeToString(WorkoutSession.serializer(), session)))
        }
    }
}
