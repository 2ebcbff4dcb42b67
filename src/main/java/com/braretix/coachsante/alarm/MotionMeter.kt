package com.braretix.coachsante.alarm

import kotlin.math.abs
import kotlin.math.max

/**
 * Mesure du mouvement par époque.
 *
 * Les magnitudes reçues sont moyennées par bin de [binNs] ; on accumule |Δ| entre bins
 * successifs sur l'époque, puis on retire un plancher de bruit relatif au calme :
 * plancher = max(0.02, 4 × min des médianes des 20 dernières époques),
 * résultat = somme(max(0, Δ - plancher)).
 */
class MotionMeter(private val binNs: Long = 100_000_000L) {
    private var binStart = -1L
    private var binSum = 0.0
    private var binCount = 0
    private var lastBin = Float.NaN
    private var deltas = FloatArray(512)
    private var deltaCount = 0
    // Médianes des Δ des dernières époques, servant à estimer le plancher de bruit.
    private val stillMedians = ArrayDeque<Float>()
    // Sensor callbacks add on the main thread while the night loop takes epochs elsewhere.
    @Synchronized fun add(tNs: Long, mag: Float) {
        if (binStart < 0) binStart = tNs
        // A bin closes only when a sample arrives binNs or more after its start, and that sample
        // opens the next bin. A gap spanning several bins therefore yields a single delta.
        if (tNs - binStart >= binNs) { closeBin(); binStart = tNs }
        binSum += mag; binCount++
    }
    private fun closeBin() {
        if (binCount == 0) return
        val m = (binSum / binCount).toFloat(); binSum = 0.0; binCount = 0
        // The very first bin yields no delta. lastBin survives takeEpoch, so an epoch's first
        // delta spans the previous epoch's last bin.
        if (!lastBin.isNaN()) {
            if (deltaCount == deltas.size) deltas = deltas.copyOf(deltaCount * 2)
            deltas[deltaCount++] = abs(m - lastBin)
        }
        lastBin = m
    }
    /** Somme des Δ de l'époque au-dessus du plancher adaptatif relatif au calme, puis remise à zéro. */
    @Synchronized fun takeEpoch(): Float {
        // An epoch without deltas returns 0 and leaves stillMedians unchanged.
        if (deltaCount == 0) return 0f
        val s = deltas.copyOf(deltaCount); java.util.Arrays.sort(s)
        // Médiane des Δ de cette époque : estimation du bruit au repos.
        // Plancher = min des 20 dernières médianes ×4, au moins 0.02.
        stillMedians.addLast(s[deltaCount / 2])
        if (stillMedians.size > 20) stillMedians.removeFirst()
        // For example, a minimum median of 0.01 gives a floor of 0.04, while 0.003 gives 0.012,
        // which is raised to 0.02.
        val floorEp = max(MIN_FLOOR, stillMedians.min() * 4f)
        // Au-dessus du plancher, l'excès est gardé intégralement (aucun scalage).
        var sum = 0f
        for (i in 0 until deltaCount) if (deltas[i] > floorEp) sum += deltas[i] - floorEp
        // The open bin is not closed here, so its samples count toward the next epoch.
        deltaCount = 0
        return sum
    }

    companion object { const val MIN_FLOOR = 0.02f }
}
