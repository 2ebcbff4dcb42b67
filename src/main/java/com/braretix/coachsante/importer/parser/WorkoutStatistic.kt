package com.braretix.coachsante.importer.parser

/** `<WorkoutStatistics type=…/>` inside a workout. */
data class WorkoutStatistic(
    val type: String,
    val sum: Double?,
    val unit: String?,
)
