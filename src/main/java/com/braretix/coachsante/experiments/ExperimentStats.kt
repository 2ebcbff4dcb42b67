package com.braretix.coachsante.experiments

import java.time.LocalDate
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Moteur statistique PUR (aucune dépendance Android → testable hors-ligne).
 *
 * But : mesurer ce qui compte ET séparer le bruit du vrai effet.
 *  - Effet = Δmoyenne rapportée à ses unités (Hedges g) + test d'écart (t de Welch).
 *  - « Bruit » = variabilité normale de la métrique sur chaque phase.
 *  - Confiance selon l'écart observé et la taille d'échantillon.
 *  - Garde-fou honnête : si les deux moitiés se valent, on dit que ça ne montre rien.
 */
object ExperimentStats {

    /** Minimum de jours mesurés par phase pour conclure (sinon « pas assez »). */
    const val MIN_DAYS = 4

    /**
     * An empty list gives 0.0 / 0, which is NaN, so callers check for emptiness or MIN_DAYS before
     * calling this.
     */
    fun mean(v: List<Double>) = v.sum() / v.size

    fun sd(v: List<Double>): Double {
        // With fewer than two values there is no spread, so this returns 0 rather than dividing by
        // zero. Otherwise it is the sample standard deviation, divided by n − 1.
        if (v.size < 2) return 0.0
        val m = mean(v)
        return sqrt(v.sumOf { (it - m) * (it - m) } / (v.size - 1))
    }

    /** Compare la phase de référence (avant) à la phase de mesure (pendant) pour une
     *  métrique. Gère le cas « pas assez de données » sans jamais inventer de conclusion. */
    fun effect(metric: ExperimentMetric, before: List<Double>, during: List<Double>): MetricEffect {
        val nB = before.size
        val nD = during.size
        if (nB < MIN_DAYS || nD < MIN_DAYS) {
            return MetricEffect(
                metric, nB, nD,
                if (before.isNotEmpty()) mean(before) else null,
                if (during.isNotEmpty()) mean(during) else null,
                if (nB > 0 && nD > 0) mean(during) - mean(before) else null,
                null, null, Confidence.NONE, Verdict.NOT_ENOUGH,
                null,
            )
        }
        val mB = mean(before)
        val mD = mean(during)
        val delta = mD - mB

        // Écarts-types des deux phases, avec un plancher propre à la métrique.
        val sdB = max(sd(before), metric.minSd)
        // With a positive minSd, a perfectly flat phase cannot drive pooled or se to zero, so d
        // and t stay finite.
        val sdD = max(sd(during), metric.minSd)

        // Effet standardisé (d de Cohen poolé, corrigé petit-échantillon → Hedges g),
        // exprimé en NOMBRE d'écarts-types : c'est la force intrinsèque du signal.
        val pooled = sqrt(
            ((nB - 1) * sdB * sdB + (nD - 1) * sdD * sdD) / (nB + nD - 2).toDouble()
        )
        // Example: with nB = nD = 7, 1 − 3/(56 − 9) ≈ 0.936. At the minimum of 4 + 4 days, 1 −
        // 3/23 ≈ 0.870.
        val correction = 1.0 - 3.0 / (4.0 * (nB + nD) - 9.0)        // g ≈ correction × d
        val d = (delta / pooled) * correction

        // Test d'écart (t de Welch) : delta rapporté à son erreur standard → confiance.
        val se = sqrt(sdB * sdB / nB + sdD * sdD / nD)
        // Example: delta 0.5, both SDs 1 and 7 days per phase give se = √(2/7) ≈ 0.535 and t ≈
        // 0.93, which is LOW and LIGHT at best.
        val t = delta / se
        val absT = abs(t)
        var conf = when {
            absT >= 2.6 -> Confidence.HIGH
            absT >= 1.7 -> Confidence.MEDIUM
            else -> Confidence.LOW
        }
        // Peu de jours → prudence, on abaisse d'un cran (sauf déjà LOW).
        if (min(nB, nD) < 7 && conf != Confidence.LOW) conf = Confidence.entries[conf.ordinal - 1]

        // Verdict = le delta dépasse-t-il franchement l'incertitude normale ?
        // On rapporte le signal à SA barre d'erreur (se) : |delta| ≫ se.
        //  - NET   : signal ≥ ~2× l'erreur standard ET g ≥ 0,8 (effet large)
        //  - LÉGER : signal ≥ ~1× l'erreur                    ET g ≥ 0,3 (petit)
        //  - NONE  : dans le bruit → on l'avoue
        val verdict = when {
            // NET is checked first, and each branch needs both thresholds. A large g with a small
            // t falls to LIGHT or NONE.
            absT >= 2.0 && abs(d) >= 0.80 -> Verdict.NET
            absT >= 1.0 && abs(d) >= 0.30 -> Verdict.LIGHT
            else -> Verdict.NONE
        }
        val improved = if (verdict == Verdict.NONE) null else delta > 0 == metric.higherIsBetter

        return MetricEffect(metric, nB, nD, mB, mD, delta, d, t, conf, verdict, improved)
    }

    /**
     * Analyse une expérience (fenêtre de référence = les `days` jours précédant le
     * début ; fenêtre de mesure = les `days` jours pendant). [sample] renvoie
     * l'échantillon d'un jour ou null s'il manque ; la mesure d'un jour d'action est
     * l'échantillon du lendemain.
     */
    fun analyze(
        exp: Experiment,
        sample: (LocalDate) -> DaySample?,
        today: LocalDate,
    ): ExperimentResult {
        val n = exp.days
        // Phase avant : (n) jours juste avant le début.
        val beforeDays = (n downTo 1).map { exp.startDate.minusDays(it.toLong()) }
        // Dernier jour d'action déjà passé : min(lastDay, hier).
        val lastAction = minOf(exp.lastDay, today.minusDays(1))
        // All n action days are listed. Days not yet over are dropped below through lastAction.
        val duringDays = (0 until n)
            .map { exp.startDate.plusDays(it.toLong()) }

        // Mesure d'un jour d'action = échantillon du lendemain, sauf s'il est exclu.
        fun measure(day: LocalDate): DaySample? =
            sample(day.plusDays(1))?.takeUnless { it.excluded }
        // The reference phase is also shifted by one day. With a start on the 10th and n = 7, days
        // 3–9 read the samples of days 4–10.
        val beforeSamples = beforeDays.map { measure(it) }
        // Pendant : jours pas encore passés et jours où l'action n'a pas été faite → exclus.
        val duringSamples = duringDays.map { day ->
            when {
                day.isAfter(lastAction)   -> null
                !exp.trackAdherence       -> measure(day)
                // Only an explicit false drops the day. An unknown adherence (null) is still
                // measured.
                exp.doneOn(day) == false  -> null
                else                      -> measure(day)
            }
        }

        val effects = ExperimentMetric.entries.map { m ->
            effect(
                m,
                before = beforeSamples.mapNotNull { it?.values?.get(m) },
                during = duringSamples.mapNotNull { it?.values?.get(m) },
            )
        }

        // Verdict GLOBAL : le meilleur signal mesurable gagne ; sinon rien de net.
        val measurable = effects.filter { it.verdict != Verdict.NOT_ENOUGH }
        val overall = when {
            // One NET metric alone is not enough; at least two metrics must have enough data.
            measurable.size < 2 -> Verdict.NOT_ENOUGH   // trop peu de métriques exploitables
            measurable.any { it.verdict == Verdict.NET } -> Verdict.NET
            measurable.any { it.verdict == Verdict.LIGHT } -> Verdict.LIGHT
            else -> Verdict.NONE
        }
        // Sens global : somme signée (+1 amélioré / −1 dégradé, ×2 si net) sur les
        // métriques nettes/légères, ramenée à −1/0/+1.
        val score = measurable.sumOf { e ->
            val w = when (e.verdict) { Verdict.NET -> 2; Verdict.LIGHT -> 1; else -> 0 }
            // Example: NET improved (+2) plus LIGHT worsened (−1) gives 1. The clamp keeps only
            // the sign, and NONE or NOT_ENOUGH forces 0.
            when (e.improved) { true -> w; false -> -w; null -> 0 }
        }.let { if (overall == Verdict.NOT_ENOUGH || overall == Verdict.NONE) 0 else it.coerceIn(-1, 1) }

        // Séries par métrique : valeur du jour (null si pas mesuré).
        val series = ExperimentMetric.entries.associateWith { m ->
            beforeSamples.map { it?.values?.get(m) } to duringSamples.map { it?.values?.get(m) }
        }

        // Missing, excluded or empty days are not counted.
        return ExperimentResult(
            effects,
            overall,
            score,
            beforeSamples.count { it?.values?.isNotEmpty() == true },
            duringSamples.count { it?.values?.isNotEmpty() == true },
            if (exp.trackAdherence) exp.adherenceRate() else null,
            series,
        )
    }
}
