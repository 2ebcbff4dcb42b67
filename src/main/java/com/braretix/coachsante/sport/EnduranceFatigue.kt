package com.braretix.coachsante.sport

import com.braretix.coachsante.scoring.DayMetrics
import com.braretix.coachsante.scoring.WorkoutCategory
import com.braretix.coachsante.scoring.WorkoutSummary
import com.braretix.coachsante.ui.components.MuscleGroup

/**
 * Hidden muscle-work layer for ENDURANCE sport: converts a session of running, cycling, hiking,
 * rowing, etc. into per-muscle set-load units, plus a recovery-fade multiplier per mode.
 *
 * The dose is the session's minutes weighted by HR-zone minutes when the watch recorded enough of
 * them, otherwise by speed or by sport group. A labelled modality with no profile and no declared
 * muscles returns null (safe miss) rather than a guessed muscle list.
 */
object EnduranceFatigue {

    // ── Conversion constants ──
    // Baseline effective sets per weighted minute (about one set every ~13 min).
    private const val SETS_PER_MIN = 0.077
    // HR-zone weights, indexed by zone; indices past the end use the last weight.
    private val ZONE_W = doubleArrayOf(0.25, 0.5, 1.0, 1.5, 2.0, 2.5)

    /** Dose profile: relative work per [MuscleGroup] for the mode, and a recovery "fade" multiplier. */
    private data class Profile(val a: Map<MuscleGroup, Double>, val fade: Double)

    private val LEGS_RUN = mapOf(
        MuscleGroup.QUADS to 1.0, MuscleGroup.GLUTES to 0.8,
        MuscleGroup.HAMSTRINGS to 0.7, MuscleGroup.CALVES to 0.75,
    )
    private val RUN = Profile(LEGS_RUN, 1.0)
    private val WALK = Profile(mapOf(
        MuscleGroup.QUADS to 0.3, MuscleGroup.GLUTES to 0.3,
        MuscleGroup.HAMSTRINGS to 0.25, MuscleGroup.CALVES to 0.3,
    ), 0.8)
    private val HIKE = Profile(mapOf(
        MuscleGroup.QUADS to 0.45, MuscleGroup.GLUTES to 0.45,
        MuscleGroup.HAMSTRINGS to 0.3, MuscleGroup.CALVES to 0.35,
        MuscleGroup.LOWER_BACK to 0.1,
    ), 1.0)
    /**
     * Fade scales recoveryHours. A demand of 5 gives 36 + 18 = 54 h, and 54 × 0.6 = 32.4 h, which
     * stays above the 24 h floor.
     */
    private val BIKE = Profile(mapOf(
        MuscleGroup.QUADS to 0.55, MuscleGroup.GLUTES to 0.35,
        MuscleGroup.HAMSTRINGS to 0.2, MuscleGroup.CALVES to 0.2,
    ), 0.6)
    private val ELLIPTICAL = Profile(mapOf(
        MuscleGroup.QUADS to 0.4, MuscleGroup.GLUTES to 0.35,
        MuscleGroup.HAMSTRINGS to 0.25, MuscleGroup.CALVES to 0.25,
    ), 0.6)
    private val SWIM = Profile(mapOf(
        MuscleGroup.SHOULDERS to 1.0, MuscleGroup.BACK to 0.85, MuscleGroup.CHEST to 0.4,
        MuscleGroup.TRICEPS to 0.35, MuscleGroup.QUADS to 0.15, MuscleGroup.GLUTES to 0.1,
        MuscleGroup.HAMSTRINGS to 0.1, MuscleGroup.CALVES to 0.1,
    ), 0.6)
    private val ROW = Profile(mapOf(
        MuscleGroup.BACK to 0.7, MuscleGroup.QUADS to 0.6, MuscleGroup.GLUTES to 0.5,
        MuscleGroup.HAMSTRINGS to 0.4, MuscleGroup.BICEPS to 0.4, MuscleGroup.FOREARMS to 0.4,
        MuscleGroup.SHOULDERS to 0.3, MuscleGroup.CALVES to 0.1,
    ), 0.7)
    private val CLIMB = Profile(mapOf(
        MuscleGroup.FOREARMS to 1.2, MuscleGroup.BACK to 0.9, MuscleGroup.BICEPS to 0.8,
        MuscleGroup.SHOULDERS to 0.5, MuscleGroup.QUADS to 0.2, MuscleGroup.CHEST to 0.2,
        MuscleGroup.CALVES to 0.15, MuscleGroup.GLUTES to 0.1, MuscleGroup.HAMSTRINGS to 0.1,
    ), 0.8)
    // Leg-heavy field and court team sports.
    private val TEAM = Profile(mapOf(
        MuscleGroup.HAMSTRINGS to 0.9, MuscleGroup.QUADS to 0.8,
        MuscleGroup.CALVES to 0.8, MuscleGroup.GLUTES to 0.7,
    ), 1.0)
    private val RACKET = Profile(mapOf(
        MuscleGroup.CALVES to 0.7, MuscleGroup.QUADS to 0.6, MuscleGroup.GLUTES to 0.5,
        MuscleGroup.HAMSTRINGS to 0.5, MuscleGroup.SHOULDERS to 0.5,
        MuscleGroup.FOREARMS to 0.4, MuscleGroup.BACK to 0.2,
    ), 1.0)
    private val XC_SKI = Profile(mapOf(
        MuscleGroup.BACK to 0.6, MuscleGroup.QUADS to 0.5, MuscleGroup.GLUTES to 0.5,
        MuscleGroup.SHOULDERS to 0.5, MuscleGroup.TRICEPS to 0.5,
        MuscleGroup.HAMSTRINGS to 0.3, MuscleGroup.CALVES to 0.3,
    ), 0.7)

    /** Cardio modes we model, keyed by the catalog entry's base. */
    private val BY_BASE = mapOf(
        "running" to RUN, "trackAndField" to RUN,
        "walking" to WALK, "hiking" to HIKE, "snowSports" to HIKE,
        "cycling" to BIKE,
        "elliptical" to ELLIPTICAL, "stairClimbing" to ELLIPTICAL, "stairs" to ELLIPTICAL,
            "stepTraining" to ELLIPTICAL,
        "swimming" to SWIM, "rowing" to ROW, "climbing" to CLIMB, "crossCountrySkiing" to XC_SKI,
        "soccer" to TEAM, "rugby" to TEAM, "basketball" to TEAM, "handball" to TEAM,
            "americanFootball" to TEAM, "australianFootball" to TEAM, "hockey" to TEAM,
            "lacrosse" to TEAM,
        "tennis" to RACKET, "squash" to RACKET, "badminton" to RACKET,
            "racquetball" to RACKET, "pickleball" to RACKET, "tableTennis" to RACKET,
    )

    /** Modes that produce no modelled muscle fatigue. */
    private val NONE = setOf(
        "yoga", "pilates", "flexibility", "taiChi", "mindAndBody",
        "cooldown", "preparationAndRecovery", "barre",
    )

    /** Resolve the dose profile for a catalog entry, or null for a safe miss.
     *  A known base maps directly; any other non-strength sport that declares muscle groups gets a
     *  generic profile (0.6 on the first, 0.5 on the second, 0.35 on the rest). */
    private fun profile(e: SportCatalog.Entry): Profile? {
        // The NONE set and empty declared muscles are checked before the BY_BASE lookup, so a
        // known base whose entry lists no muscles still yields null.
        if (e.base in NONE || e.category == WorkoutCategory.STRENGTH || e.muscles.isEmpty()) return null
        // A known base takes its fixed profile and ignores the muscles the entry declares.
        BY_BASE[e.base]?.let { return it }
        // Unmodelled sport: weight the muscles it declares, in declared order.
        val weights = e.muscles.mapIndexed { i, m -> m to when (i) { 0 -> 0.6; 1 -> 0.5; else -> 0.35 } }.toMap()
        // Unmodelled sports fade at 0.8. toMap keeps the last weight for a repeated muscle, so a
        // duplicate ends up with the later, lower weight.
        return Profile(weights, 0.8)
    }

    /**
     * The session's intensity-weighted minutes.
     *  1. When recorded HR-zone minutes cover at least half the session, each zone's minutes are
     *     weighted by [ZONE_W] and summed.
     *  2. Otherwise the minutes are weighted by sport: walking and cycling by speed from distance
     *     and moving time, hiking and running by a fixed factor, team sports and climbing higher,
     *     everything else at 1.0.
     */
    fun intensityMinutes(w: WorkoutSummary, e: SportCatalog.Entry): Double {
        val zm = w.zoneMinutes
        // Zone data is used only when it covers half the session: a 40-minute session needs at
        // least 20 zone minutes.
        if (zm.sum() >= w.minutes * 0.5) {
            // Zones past the sixth reuse 2.5. For zones [10, 20, 10]: 10×0.25 + 20×0.5 + 10×1.0 =
            // 22.5.
            return zm.mapIndexed { i, m -> m * ZONE_W[i.coerceIn(0, ZONE_W.size - 1)] }.sum()
        }
        // Null when there is no distance or no positive duration, which avoids dividing by zero.
        // For 6000 m in 60 min, kmh is 6.0.
        val kmh = w.distanceM?.takeIf { w.minutes > 0 }?.let { (it / 1000.0) / (w.minutes / 60.0) }
        // Only the exact base matches here. trackAndField shares the RUN profile but gets 1.0, not
        // 1.25.
        val coef = when (e.base) {
            "hiking" -> 1.0
            "walking" -> kmh?.let { k -> if (k < 4.0) 0.5 else if (k <= 5.5) 0.75 else 1.0 } ?: 0.75
            "cycling" -> kmh?.let { k -> if (k < 20.0) 1.0 else if (k <= 28.0) 1.5 else 2.0 } ?: 1.0
            "running" -> 1.25
            // Team sports and climbing: above-average per-minute load.
            else -> if (BY_BASE[e.base] == TEAM || BY_BASE[e.base] == CLIMB) 1.5 else 1.0
        }
        // A 40-minute run with too little zone data gives 40 × 1.25 = 50.
        return w.minutes * coef
    }

    /**
     * Per-muscle set-load equivalent for one workout, or null when there's nothing safe to read
     * (under 5 minutes, an unknown label, or a sport without a profile).
     */
    fun of(w: WorkoutSummary): Load? {
        // Sessions under 5 minutes add no load.
        if (w.minutes < 5) return null
        val e = SportCatalog.byLabel(w.typeLabel) ?: return null
        val p = profile(e) ?: return null
        val intensityMin = intensityMinutes(w, e)
        // For 50 intensity minutes of running, quads get 0.077 × 50 × 1.0 = 3.85 sets and glutes
        // get 3.08.
        return Load(w.end, p.a.mapValues { (_, coef) -> SETS_PER_MIN * intensityMin * coef }, p.fade)
    }

    /**
     * All endurance loads across a day-range. Workouts whose ids are in [skipIds] are left out.
     */
    fun loads(days: List<DayMetrics>, skipIds: Set<String> = emptySet()): List<Load> =
        days.flatMap { it.workouts }.filter { it.id !in skipIds }.mapNotNull { of(it) }

    /** A sport session's contribution: when it ended, the per-muscle set-equivalents it added,
     *  and the recovery-fade multiplier. */
    data class Load(val end: Long, val sets: Map<MuscleGroup, Double>, val fadeScale: Double)

    /**
     * Recovery hours from a demand: 36 h plus 3.6 h per unit up to 10 and 2.4 h per unit beyond,
     * scaled by [fadeScale] and clamped to 24–120 h.
     */
    fun recoveryHours(x: Double, fadeScale: Double = 1.0): Double =
        (fadeScale * (36.0 + minOf(x, 10.0) * 3.6 + maxOf(0.0, x - 10.0) * 2.4)).coerceIn(24.0, 120.0)
}
