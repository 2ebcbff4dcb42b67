package com.braretix.coachsante.scoring

import java.time.LocalDate
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * "Si tu dors X h,
 * ta
 * récup
 * sera Y" — ridge (régularisée)
 * linéaire OFFLINE sur l'historique perso :
 *   rècup(J) ~ sommeil(h), récup(J-1)
 * (inertie) et effort(J-1).
 * MCO 3 variables résolu par
 * équations normales. L'effort utilisé est celui du jour précédent.
 */
object RecoveryForecast {

    data class Obs(val date: LocalDate, val sleepH: Double, val prevRecovery: Double,
                   val prevEffort: Double, val recovery: Double)

    data class Model(
        val a: Double, val perHour: Double, val perPrevRecovery: Double, val perPrevEffort: Double,
        val sd: Double, val n: Int, val r2: Double,
    ) {
        fun predict(sleepH: Double, todayRecovery: Double, todayEffort: Double): Int =
            (a + perHour * sleepH + perPrevRecovery * todayRecovery +
                perPrevEffort * todayEffort).roundToInt().coerceIn(0, 100)
    }

    data class Forecast(val sleepH: Double, val recovery: Int, val low: Int, val high: Int)

    /** Fenêtre d'observations valides (sommeil + récup jour et veille + effort veille). */
    fun observations(scores: Map<LocalDate, DayScores>, sleepMin: (LocalDate) -> Int?,
                     upTo: LocalDate, days: Int = 90): List<Obs> {
        val out = ArrayList<Obs>()
        for (i in 0 until days) {
            val d = upTo.minusDays(i.toLong())
            val rec = scores[d]?.recovery ?: continue
            val prev = scores[d.minusDays(1)] ?: continue
            val prevRec = prev.recovery ?: continue
            val prevEff = prev.effort ?: continue
            val sm = sleepMin(d) ?: continue
            // Sleep outside 2 h to 15 h (120 to 900 min) is dropped from the fit.
            if (sm !in 120..900) continue
            out += Obs(d, sm / 60.0, prevRec.toDouble(), prevEff.toDouble(), rec.toDouble())
        }
        return out
    }

    /** MCO régularisée (ridge : lambda sur les pentes, intercept libre). null si
     *  pas assez de points. */
    fun fit(obs: List<Obs>, lambda: Double = 1.0): Model? {
        if (obs.size < MIN_DAYS) return null
        val xs = obs.map { doubleArrayOf(it.sleepH, it.prevRecovery, it.prevEffort) }
        val ys = obs.map { it.recovery }

        // Standardise les régresseurs (le ridge pénalise des échelles différentes)
        // : moy / écart-type par colonne.
        val mx = DoubleArray(3) { j -> xs.sumOf { it[j] } / xs.size }
        val sd = DoubleArray(3) { j ->
            val v = xs.sumOf { (it[j] - mx[j]).let { d -> d * d } } / xs.size
            val s = sqrt(v)
            // A constant column gets sd 1.0 so it isn't divided by zero; its z values are then all
            // zero.
            if (s > 1e-9) s else 1.0
        }
        val z = xs.map { x -> DoubleArray(3) { j -> (x[j] - mx[j]) / sd[j] } }
        val my = ys.average()
        val yc = DoubleArray(ys.size) { ys[it] - my }   // y centré → pas d'intercept

        // Ridge sur les pentes standardisées : (ZᵀZ + λI) β = Zᵀy.
        val a = Array(3) { i -> DoubleArray(3) { j ->
            var s = 0.0; for (x in z) s += x[i] * x[j]
            // Lambda goes on the diagonal only, so it shrinks the slopes and leaves the intercept
            // alone, which comes from the centring.
            s + (if (i == j) lambda else 0.0)
        } }
        val b = DoubleArray(3) { i -> var s = 0.0
            z.indices.forEach { k -> s += z[k][i] * yc[k] }; s }
        val betaZ = solve3(a, b) ?: return null
        // Remonte aux pentes sur l'échelle brute ; l'intercept absorbe les moyennes.
        val beta = DoubleArray(3) { betaZ[it] / sd[it] }
        // Example: my 60, beta (4, 0.5, -0.1), means (7, 60, 50): a0 = 60 - (28 + 30 - 5) = 7.
        val a0 = my - (0 until 3).sumOf { beta[it] * mx[it] }

        val preds = xs.map { x -> a0 + beta[0] * x[0] + beta[1] * x[1] + beta[2] * x[2] }
        val res = ys.indices.map { ys[it] - preds[it] }
        val sse = res.sumOf { it * it }
        // Constant recovery would make sst zero; 1.0 keeps r2 finite.
        val sst = ys.sumOf { (it - my) * (it - my) }.let { if (it > 1e-9) it else 1.0 }
        // Four fitted parameters cost four degrees of freedom; MIN_DAYS keeps this at least 10.
        val sigma = sqrt(sse / max(1, obs.size - 4))
        return Model(a0, beta[0], beta[1], beta[2], sigma, obs.size, 1.0 - sse / sst)
    }

    /** Prévisions de récup pour plusieurs heures de sommeil, à partir de l'état d'aujourd'hui. */
    fun scenarios(m: Model, todayRecovery: Double, todayEffort: Double,
                  hours: List<Double> = listOf(6.0, 7.0, 8.0, 9.0)): List<Forecast> =
        hours.map {
            val r = m.predict(it, todayRecovery, todayEffort)
            // The band is plus or minus one residual sd, e.g. r 70 and sd 8.4 give 62..78.
            val band = m.sd.roundToInt()
            Forecast(it, r, (r - band).coerceIn(0, 100), (r + band).coerceIn(0, 100))
        }

    /** Résout A·β = b pour une matrice 3x3 par élimination de Gauss. null si singulière. */
    private fun solve3(a: Array<DoubleArray>, b: DoubleArray): DoubleArray? {
        // Works on an augmented copy, so the caller's arrays are left unchanged.
        val m = Array(3) { i -> a[i].copyOf() + b[i] }
        for (col in 0..2) {
            var piv = col
            // Partial pivoting: the largest entry in the column limits rounding error.
            for (r in col + 1..2) if (abs(m[r][col]) > abs(m[piv][col])) piv = r
            if (abs(m[piv][col]) < 1e-12) return null
            m[col] = m[piv].also { m[piv] = m[col] }
            // Rows above the pivot are cleared too, so only the diagonal remains at the end.
            for (r in 0..2) if (r != col) {
                val f = m[r][col] / m[col][col]
                for (c in col..3) m[r][c] -= f * m[col][c]
            }
        }
        return DoubleArray(3) { m[it][3] / m[it][it] }
    }

    /** Suffisamment de jours complets (sommeil + récup veille + effort veille). */
    const val MIN_DAYS = 14
}
