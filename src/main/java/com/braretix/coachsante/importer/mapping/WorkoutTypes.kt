package com.braretix.coachsante.importer.mapping

/**
 * Apple Health workout `activityType` → Health Connect `ExerciseSessionRecord`
 * exercise type code, mirrored as literals here.
 *
 *  - [CYCLING_INDOOR] is used ONLY for an explicit `HKIndoorWorkout=1`
 *    cycling session — an outdoor cycle stays [BIKING].
 *  - [RUNNING_TREADMILL] is used ONLY for an explicit `HKIndoorWorkout=1`
 *    running session.
 *
 * Anything not listed maps to [UNKNOWN].
 */
object WorkoutTypes {

    private const val PREFIX = "HKWorkoutActivityType"

    private const val UNKNOWN = 0           // EXERCISE_TYPE_OTHER_WORKOUT
    private const val RUNNING = 56
    private const val RUNNING_TREADMILL = 57
    private const val WALKING = 79
    private const val HIKING = 37
    private const val BIKING = 8
    // EXERCISE_TYPE_BIKING_STATIONARY — for HKIndoorWorkout=1 cycling only.
    private const val CYCLING_INDOOR = 9
    private const val SWIMMING_OPEN_WATER = 73
    private const val SWIMMING_POOL = 74
    private const val STRENGTH_TRAINING = 70
    private const val CORE_TRAINING = 13
    private const val HIIT = 36
    private const val ELLIPTICAL = 25
    private const val ROWING = 54
    private const val KAYAKING = 46
    private const val SAILING = 58
    private const val SURFING = 72
    private const val WATER_POLO = 80
    private const val SCUBA_DIVING = 59
    private const val YOGA = 83
    private const val PILATES = 48
    private const val BARRE = 26
    private const val STRETCHING = 71
    private const val MEDITATION = 33
    private const val DANCING = 16
    private const val GYMNASTICS = 34
    private const val STAIRS = 68
    private const val STAIR_CLIMBING = 69
    private const val ROCK_CLIMBING = 51
    private const val BOXING = 11
    private const val MARTIAL_ARTS = 44
    private const val FENCING = 27
    private const val TENNIS = 76
    private const val TABLE_TENNIS = 75
    private const val BADMINTON = 2
    private const val SQUASH = 66
    private const val RACQUETBALL = 50
    private const val SOCCER = 64
    private const val BASKETBALL = 5
    private const val VOLLEYBALL = 78
    private const val BASEBALL = 4
    private const val SOFTBALL = 65
    private const val AMERICAN_FOOTBALL = 28
    private const val AUSTRALIAN_FOOTBALL = 29
    private const val RUGBY = 55
    private const val HANDBALL = 35
    private const val CRICKET = 14
    private const val GOLF = 32
    private const val HOCKEY = 38
    private const val ICE_SKATING = 60
    private const val ALPINE_SKIING = 61
    private const val SNOWBOARDING = 62
    private const val SNOWSHOEING = 63
    private const val DISC_SPORTS = 31
    private const val WHEELCHAIR = 82

    /**
     * Keys are names without the prefix, and several names share one code. Swimming has no entry
     * and is always resolved above. Running and Cycling entries apply only when the indoor flag is
     * not "1".
     */
    private val map = mapOf(
        // Running / walking
        "Running" to RUNNING,
        "Walking" to WALKING,
        "Hiking" to HIKING,
        // Cycling
        "Cycling" to BIKING,
        "HandCycling" to BIKING,
        // Strength
        "TraditionalStrengthTraining" to STRENGTH_TRAINING,
        "FunctionalStrengthTraining" to STRENGTH_TRAINING,
        "CoreTraining" to CORE_TRAINING,
        // Cardio / HIIT
        "HighIntensityIntervalTraining" to HIIT,
        "CrossTraining" to HIIT,
        "Elliptical" to ELLIPTICAL,
        "Rowing" to ROWING,
        // Water
        "PaddleSports" to KAYAKING,
        "Sailing" to SAILING,
        "SurfingSports" to SURFING,
        "WaterPolo" to WATER_POLO,
        "UnderwaterDiving" to SCUBA_DIVING,
        // Mind / flexibility
        "Yoga" to YOGA,
        "Pilates" to PILATES,
        "Barre" to BARRE,
        "Flexibility" to STRETCHING,
        "Cooldown" to STRETCHING,
        "PreparationAndRecovery" to STRETCHING,
        "MindAndBody" to MEDITATION,
        // Dance / gymnastics
        "Dance" to DANCING,
        "SocialDance" to DANCING,
        "CardioDance" to DANCING,
        "DanceInspiredTraining" to DANCING,
        "Gymnastics" to GYMNASTICS,
        // Stairs / climbing
        "StairClimbing" to STAIR_CLIMBING,
        "Stairs" to STAIRS,
        "StepTraining" to STAIRS,
        "Climbing" to ROCK_CLIMBING,
        // Combat
        "Boxing" to BOXING,
        "Kickboxing" to BOXING,
        "MartialArts" to MARTIAL_ARTS,
        "Wrestling" to MARTIAL_ARTS,
        "TaiChi" to MARTIAL_ARTS,
        "Fencing" to FENCING,
        // Racket
        "Tennis" to TENNIS,
        "TableTennis" to TABLE_TENNIS,
        "Badminton" to BADMINTON,
        "Squash" to SQUASH,
        "Racquetball" to RACQUETBALL,
        // Team sports
        "Soccer" to SOCCER,
        "Basketball" to BASKETBALL,
        "Volleyball" to VOLLEYBALL,
        "Baseball" to BASEBALL,
        "Softball" to SOFTBALL,
        "AmericanFootball" to AMERICAN_FOOTBALL,
        "AustralianFootball" to AUSTRALIAN_FOOTBALL,
        "Rugby" to RUGBY,
        "Handball" to HANDBALL,
        "Cricket" to CRICKET,
        "Golf" to GOLF,
        "Hockey" to HOCKEY,
        // Winter
        "SkatingSports" to ICE_SKATING,
        "DownhillSkiing" to ALPINE_SKIING,
        "CrossCountrySkiing" to SNOWSHOEING,
        "Snowboarding" to SNOWBOARDING,
        "SnowSports" to SNOWSHOEING,
        // Other
        "DiscSports" to DISC_SPORTS,
        "WheelchairWalkPace" to WHEELCHAIR,
        "WheelchairRunPace" to WHEELCHAIR,
    )

    /**
     * @param appleActivityType the Apple `activityType`, with or without the
     *   `HKWorkoutActivityType` prefix.
     * @param metadata the session's metadata. `HKSwimmingLocationType` is only
     *   consulted for swims ("2" = open water, anything else = pool);
     *   `HKIndoorWorkout` is only consulted for running and cycling.
     * @return the Health Connect exercise-type code to store.
     */
    fun exerciseType(
        appleActivityType: String,
        metadata: Map<String, String> = emptyMap(),
    ): Int {
        // Strips the prefix only at the start, so "HKWorkoutActivityTypeRunning" and "Running"
        // both give "Running". Matching is case-sensitive.
        val base = appleActivityType.removePrefix(PREFIX)
        // Apple uses one `Swimming` type for pool and open water; the
        // difference comes from the session's `HKSwimmingLocationType` metadata.
        if (base == "Swimming") {
            // Exact string match; a missing key, "1" or any other value falls to SWIMMING_POOL.
            return if (metadata["HKSwimmingLocationType"] == "2") SWIMMING_OPEN_WATER else SWIMMING_POOL
        }
        // Only an explicit `HKIndoorWorkout = 1` routes running or cycling to a
        // treadmill or stationary bike; a missing flag keeps the outdoor type.
        if (base == "Running" && metadata["HKIndoorWorkout"] == "1") return RUNNING_TREADMILL
        // Only the exact string "1" counts; a missing key or any other value (for example "true")
        // keeps BIKING. The running check above follows the same rule.
        if (base == "Cycling" && metadata["HKIndoorWorkout"] == "1") return CYCLING_INDOOR
        // Anything absent from the map, including an empty string or a differently cased name,
        // yields UNKNOWN instead of failing.
        return map[base] ?: UNKNOWN
    }

    /** Human-readable label for preview screens (prefix stripped). */
    fun label(appleActivityType: String): String = appleActivityType.removePrefix(PREFIX)
}
