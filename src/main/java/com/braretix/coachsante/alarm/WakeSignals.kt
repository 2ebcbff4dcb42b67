/*
 * Immutable bundle of wake-related readings: usage spans, unlock and step timestamps, watch step
 * counts, and optional stop or awake moments, all defaulting to empty, false or null.
 */
package com.braretix.coachsante.alarm

import com.braretix.coachsante.screen.Span

data class WakeSignals(
    val usage: List<Span> = emptyList(),
    val unlocks: List<Long> = emptyList(),
    val inUseNow: Boolean = false,
    val phoneSteps: List<Long> = emptyList(),
    val watchSteps: List<StepCount> = emptyList(),
    val strongMoves: List<Long> = emptyList(),
    val watchSleepEnd: Long? = null,
    val watchStopAt: Long? = null,
    val phoneStopAt: Long? = null,
    val awakeAt: Long? = null,
)
