package com.braretix.coachsante.onboarding

/**
 * One-letter aliases keep each row compact: table(Y, N, N, N, Y, N, Y) holds the seven Samsung
 * cells.
 */
internal val Y = Support.YES
internal val N = Support.NO
internal val M = Support.MAYBE

/** L'ordre est celui des [WatchSignal] : sommeil, VFC, FC repos, temp, SpO2, resp, séances. */
internal fun table(
    sleep: Support, hrv: Support, rhr: Support, temp: Support,
    spo2: Support, resp: Support, workouts: Support,
): Map<WatchSignal, Support> = mapOf(
    WatchSignal.SLEEP to sleep,
    WatchSignal.HRV to hrv,
    WatchSignal.RESTING_HR to rhr,
    WatchSignal.TEMPERATURE to temp,
    WatchSignal.SPO2 to spo2,
    WatchSignal.RESPIRATION to resp,
    WatchSignal.WORKOUTS to workouts,
)
