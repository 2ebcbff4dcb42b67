package com.braretix.coachsante.alarm

import java.time.LocalDate
import kotlin.math.abs
import kotlinx.serialization.Serializable

/** State of the progressive wake-time goal: target and start wake times, the
 *  current planned wake time, pace, which days count, and the step history. */
@Serializable data class WakeGoal(
    val active: Boolean = false,
    /** Ideal wake, minutes from midnight (09:00 by default). */
    val targetMin: Int = 9 * 60,
    /** Minutes from midnight everything starts (12:00 by default). */
    val startMin: Int = 12 * 60,
    val currentMin: Int = 12 * 60,
    val pace: WakePace = WakePace.NORMAL,
    /** The goal runs on weekends too (default); off, only weekdays count. */
    val weekends: Boolean = true,
    val startedDay: Long = 0L,
    val lastStepDay: Long = 0L,
    val steps: List<Step> = emptyList(),
    /** Day the target was reached; null while the goal is still progressing. */
    val reachedDay: Long? = null,
    val startedAt: Long = 0L,
) {
    /**
     * Derived from reachedDay rather than stored, so the two can never disagree, and as a getter
     * without a backing field it is left out of the serialized form. Only reachedDay marks
     * completion: currentMin matching targetMin does not set it. Once reached, doneMin reports the
     * full span whatever the steps hold, so progress reads 1 and stepNumber reads totalSteps, e.g.
     * with totalMin 180 at a 15-minute pace that is step 12.
     */
    val reached get() = reachedDay != null

    /** The days goals run over — 1..7 with weekends, 1..5 without (ISO-1 Monday). */
    val days get() = if (weekends) (1..7).toSet() else (1..5).toSet()

    /** Does a given calendar day count for this goal (weekdays always do)? */
    fun counts(d: LocalDate) = weekends || d.dayOfWeek.value <= 5

    /** Minutes from start to target, either direction. */
    val totalMin get() = abs(WakeGoals.diff(startMin, targetMin))

    /** Minutes left between now and the target. */
    val leftMin get() = abs(WakeGoals.diff(currentMin, targetMin))

    /** Steps still needed to reach the target, rounded up. */
    val stepsLeft get() = (leftMin + pace.stepMin - 1) / pace.stepMin

    /** Minutes moved so far, summed over steps with of > 0 and capped at
     *  totalMin; the full span once the target is reached. */
    val doneMin get() =
        if (reached) totalMin
        else steps.filter { it.of > 0 }.sumOf { it.moved }.coerceAtMost(totalMin)

    /** Steps needed for the whole span from start to target, at least 1. */
    val totalSteps get() = ((totalMin + pace.stepMin - 1) / pace.stepMin).coerceAtLeast(1)

    /** The step the goal is on right now (1..totalSteps). */
    val stepNumber get() = (doneMin / pace.stepMin + 1).coerceIn(1, totalSteps)

    /** 0..1 progression from start to target, measured in minutes. */
    val progress get() = if (totalMin == 0) 1f else doneMin.toFloat() / totalMin

    /** The planned wake time (minutes) that was live on `day`. */
    fun minuteOn(day: Long): Int =
        steps.lastOrNull { it.day < day || it.day == startedDay }?.minute ?: currentMin

    /** What was planned for a given day: `minute` was wanted, and `held` is the
     *  wake time actually kept for that day. */
    @Serializable data class Step(
        val day: Long,
        val minute: Int,
        val held: Int,
        /** The total number of steps, recorded when this step was computed. */
        val of: Int,
        /** Minutes this day moved along the step ladder — summed by the
         *  progress counters. */
        val moved: Int,
    )
}
