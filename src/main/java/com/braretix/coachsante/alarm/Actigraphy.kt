/*
 * Classifies epochs as sleep or wake from weighted activity and heart rate: asleep scores one
 * epoch, onset scans for the first accepted sleep run, and lightNow compares the last four epochs
 * with the rest of the night.
 */
package com.braretix.coachsante.alarm

import kotlin.math.sqrt

// Score veille/sommeil par epoch à partir de l'activité pondérée et de la fréquence cardiaque.
object Actigraphy {
    const val WAKE_THRESHOLD = 1.0f

    fun asleep(epochs: List<Epoch>, i: Int): Boolean {
        val w = floatArrayOf(0.15f, 0.2f, 0.25f, 1.0f, 0.25f, 0.2f, 0.15f)
        var s = 0f
        // Missing neighbours at the list edges count as zero activity.
        for (k in -3..3) s += w[k + 3] * (epochs.getOrNull(i + k)?.activity ?: 0f)
        return s < WAKE_THRESHOLD
    }

    fun onset(epochs: List<Epoch>, minEpochs: Int = 40): Long? {
        var run = 0
        for (i in epochs.indices) {
            run = if (asleep(epochs, i)) run + 1 else 0
            if (run >= minEpochs) {
                val start = i - minEpochs + 1
                val hrBefore = epochs.subList(0, start).mapNotNull { it.hr }.takeLast(10)
                val hrAfter = epochs.subList(start, i + 1).mapNotNull { it.hr }
                // Onset is rejected only when both sides have three or more readings and run mean
                // HR exceeds the prior ten by over 2; the count then restarts.
                val hrDipped = hrBefore.size < 3 || hrAfter.size < 3 ||
                    !(hrAfter.average() > hrBefore.average() + 2)
                if (hrDipped) return epochs[start].t
                run = 0
            }
        }
        return null
    }

    // null = données insuffisantes.
    fun lightNow(epochs: List<Epoch>, useHr: Boolean): Boolean? {
        if (epochs.size < 20) return null
        val recent = epochs.takeLast(4)
        val night = epochs.dropLast(4)
        // Moving means at least two of the last four epochs reach 0.4.
        val moving = recent.count { it.activity >= 0.4f } >= 2
        val hrLight: Boolean? = if (useHr) {
            val rh = recent.mapNotNull { it.hr }
            val nh = night.mapNotNull { it.hr }
            // Light if recent mean HR tops the night mean by one deviation, or recent spread
            // exceeds 1.5 times the night's.
            if (rh.size >= 2 && nh.size >= 10) rh.average() > nh.average() + sd(nh) || sd(rh) > sd(nh) * 1.5
            else null
        } else null
        // Pas d'accéléro ET pas de HR exploitable → insuffisant.
        val trusted = night.any { it.activity > 0f } || hrLight != null
        if (!trusted) return null
        return moving || hrLight == true
    }

    private fun sd(v: List<Float>): Double {
        // Sample deviation; fewer than two values give 0.
        if (v.size < 2) return 0.0
        val m = v.average()
        var s = 0.0
        for (x in v) s += (x - m) * (x - m)
        return sqrt(s / (v.size - 1))
    }
}
