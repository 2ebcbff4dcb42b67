/*
 * Labels Health Connect exercise sessions. place() gives an indoor or outdoor label only for
 * walking or running, from keywords in the lowercased title, and treadmill running always counts
 * as indoor. describe() maps a type to a label and workout category through SportCatalog, or falls
 * back to "Activité" in OTHER.
 */
package com.braretix.coachsante.data.healthconnect

import androidx.health.connect.client.records.ExerciseSessionRecord
import com.braretix.coachsante.scoring.WorkoutCategory
import com.braretix.coachsante.sport.SportCatalog

/** Mots-clés signalant une dimension intérieure/extérieure dans le titre d'une activité. */
object ExerciseTypes {
    /** Lieu d'une activité marche/course, quand le titre ou le type HC le précisent. */
    fun place(type: Int, title: String?): String? {
        // A null title becomes empty and matches no keyword, so only the treadmill type can then
        // give a label.
        val t = title.orEmpty().lowercase()
        val walking = type == ExerciseSessionRecord.EXERCISE_TYPE_WALKING
        val running = type == ExerciseSessionRecord.EXERCISE_TYPE_RUNNING ||
            type == ExerciseSessionRecord.EXERCISE_TYPE_RUNNING_TREADMILL
        // Any other type returns null before any keyword is checked.
        if (!walking && !running) return null
        val indoor = INDOOR.any { t.contains(it) } ||
            type == ExerciseSessionRecord.EXERCISE_TYPE_RUNNING_TREADMILL
        val outdoor = OUTDOOR.any { t.contains(it) }
        // Indoor is checked first, so a walk titled "tapis outdoor" gives "Marche intérieure".
        return when {
            indoor -> if (walking) "Marche intérieure" else "Course intérieure"
            outdoor -> if (walking) "Marche extérieure" else "Course extérieure"
            else -> null
        }
    }

    fun describe(type: Int): Pair<String, WorkoutCategory> {
        val desc = SportCatalog.fromHc(type)
        return if (desc != null) desc.label to desc.category else "Activité" to WorkoutCategory.OTHER
    }

    private val INDOOR = listOf("intérieur", "interieur", "indoor", "tapis", "treadmill")
    private val OUTDOOR = listOf("extérieur", "exterieur", "outdoor", "plein air")
}
