package com.braretix.coachsante.alarm

import kotlinx.serialization.Serializable

/**
 * Configuration d'une alarme.
 */
@Serializable
data class AlarmConfig(
    val type: AlarmType = AlarmType.NONE,
    val minute: Int = 7 * 60,
    val latestMinute: Int = 7 * 60 + 30,
    val needAfterOnsetMin: Int? = null,
    val latestEnabled: Boolean = true,
    val deadlineMinute: Int = 8 * 60,
    val windowMin: Int = 20,
    val haptic: Haptic = Haptic.PROGRESSIVE,
    val sound: Boolean = true,
    val ringtone: String? = null,
    val volumeRamp: Boolean = true,
    val days: Set<Int> = setOf(1, 2, 3, 4, 5),
    val snoozeMin: Int = 9,
    val signal: SignalMode = SignalMode.AUTO,
    val notifyWatch: Boolean = false,
)
