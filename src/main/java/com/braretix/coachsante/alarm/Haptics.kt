package com.braretix.coachsante.alarm

import android.os.VibrationEffect

/**
 * Effets de vibration du réveil.
 */
object Haptics {

    /**
     * Motif de vibration répété pour [h] ; le progressif monte en amplitude puis
     * boucle sur sa dernière rafale.
     */
    fun effect(h: Haptic): VibrationEffect = when (h) {
        // Timings alternate off and on starting with off, with a matching amplitude (0–255) per
        // entry. Repeat index 7 loops from the 300 ms pulse.
        Haptic.PROGRESSIVE -> VibrationEffect.createWaveform(
            longArrayOf(0, 100, 1200, 150, 1000, 220, 800, 300, 600, 400, 400),
            intArrayOf(0, 50, 0, 90, 0, 140, 0, 200, 0, 255, 0), 7)
        // Repeat index 0 loops the whole pattern.
        Haptic.SOFT -> VibrationEffect.createWaveform(
            longArrayOf(0, 120, 900, 120, 1400), intArrayOf(0, 70, 0, 70, 0), 0)
        Haptic.MEDIUM -> VibrationEffect.createWaveform(
            longArrayOf(0, 250, 500, 250, 900), intArrayOf(0, 150, 0, 150, 0), 0)
        Haptic.INTENSE -> VibrationEffect.createWaveform(
            longArrayOf(0, 500, 250, 500, 250), intArrayOf(0, 255, 0, 255, 0), 0)
    }
}
