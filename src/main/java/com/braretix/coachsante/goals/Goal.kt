package com.braretix.coachsante.goals

import kotlinx.serialization.Serializable

/**
 * A user-defined goal: a target on a metric, checked against a daily series.
 */
@Serializable
data class Goal(
    val id: String,
    val kind: GoalKind,
    /** Absolute target value for the goal's metric. */
    val target: Int,
    val createdAt: Long = 0L,
    /** When set, the user-defined title and cadence of a custom goal. */
    val custom: CustomGoal? = null,
    /** The user's own *why* for the goal. */
    val why: String = "",
) {
    /** Display title — the custom name when present, else the metric's canonical title. */
    val title: String get() = custom?.title ?: kind.title(target)

    /** Effective cadence — the custom one when present, else the kind's default. */
    val cadence: GoalCadence get() = custom?.cadence ?: kind.cadence
}
