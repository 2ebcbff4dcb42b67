package com.braretix.coachsante.scoring

import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Moteur de scores avec apprentissage. Toutes les fonctions sont pures
 * (entrées → sorties).
 *
 * - Effort : log-TRIMP rapporté à la moyenne quotidienne apprise ([effortScore]).
 * - Récupération : logistique sur des z-scores pondérés ([recoveryScore]).
 */
class ScoreEngine(private val config: ScoringConfig = ScoringConfig()) {

    /**
     * Calcule tout dans l'ordre chronologique : besoin de sommeil, stock,
     * effort, récupération. Chaque jour ne voit que les jours précédents
     * (plus sa propre nuit pour le stock). Les jours malades sont exclus des
     * baselines ; un jour de repos est marqué comme tel et n'a pas de cible
     * d'effort.
     */
    fun computeAll(
        days: List<DayMetrics>,
        manualSleepNeedMin: Int?,
        status: (LocalDate) -> StatusKind = { StatusKind.ACTIVE },
        jetLag: (LocalDate) -> JetLagHint? = { null },
        restDay: (LocalDate) -> Boolean = { false }
    ): Map<LocalDate, DayScores> {
        val sorted = days.sortedBy { it.date }
        val out = linkedMapOf<LocalDate, DayScores>()
        // The sick set covers every day, but baselines only read dates before the day being
        // computed.
        val sick = sorted.filter { status(it.localDate) == StatusKind.SICK }
            .map { it.localDate }.toSet()
        // computeDay reads earlier days from out, so the date order matters. Two entries with the
        // same localDate leave only the later result.
        sorted.forEachIndexed { idx, day ->
            out[day.localDate] = computeDay(
                day, sorted.subList(0, idx), out, manualSleepNeedMin,
                status(day.localDate), sick, jetLag(day.localDate)
            ).let { s ->
                if (restDay(day.localDate)) s.copy(effortTarget = null, restDay = true) else s
            }
        }
        return out
    }

    fun baselines(
        history: List<DayMetrics>,
        upTo: LocalDate,
        excluded: Set<LocalDate> = emptySet()
    ): Baselines {
        // The window runs from upTo minus baselineWindowDays inclusive to upTo exclusive, and sick
        // days are dropped.
        val win = history.filter {
            it.localDate >= upTo.minusDays(config.baselineWindowDays.toLong()) &&
                it.localDate < upTo && it.localDate !in excluded
        }
        // The latest known origin picks which HRV values count. Without any origin, every HRV
        // value is kept.
        val origin = win.mapNotNull { it.hrvOrigin }.lastOrNull()
        val sameOrigin = origin?.let(SourceKind::of)
        return Baselines(
            // FC de repos estimée : exclue de la baseline.
            restingHr = Baseline.of(win.filterNot { it.restingHrEstimated }.mapNotNull { it.restingHr }, 1.5),
            nightHr = Baseline.of(win.mapNotNull { it.nightHr }, 1.5),
            lnHrv = Baseline.of(
                // Une seule origine de source quand la dernière est connue (cf. hrvOrigin).
                win.filter { sameOrigin == null || it.hrvOrigin?.let(SourceKind::of) == sameOrigin }
                    .mapNotNull { it.hrv }.filter { it > 0 }.map { ln(it) },
                0.08
            ),
            hrvOrigin = origin,
            respiratory = Baseline.of(win.mapNotNull { it.respiratory }, 0.5),
            spo2 = Baseline.of(win.mapNotNull { it.spo2 }, 0.7),
            skinTemp = Baseline.of(win.mapNotNull { it.skinTempDelta }, 0.15),
            sleepMinutes = Baseline.of(win.mapNotNull { it.sleep?.asleepMin?.toDouble() }, 20.0),
            remDeepMinutes = Baseline.of(
                win.mapNotNull { d -> d.sleep?.takeIf { it.hasStages }?.let { (it.remMin ?: 0).toDouble() + (it.deepMin ?: 0) } },
                10.0
            ),
            dailyTrimp = Baseline.of(win.filter { it.hrSamples > 20 }.map { it.trimp }, 5.0),
            steps = Baseline.of(win.mapNotNull { it.steps?.toDouble() }, 500.0),
            hrDay = Baseline.of(win.mapNotNull { it.hrDayAvg }, 2.0),
            totalKcal = Baseline.of(win.mapNotNull { it.totalKcal }, 100.0),
            exerciseMinutes = Baseline.of(win.map { it.exerciseMinutes.toDouble() }, 5.0),
            daysWithData = win.count { it.hasAnyData }
        )
    }

    private fun computeDay(
        d: DayMetrics,
        history: List<DayMetrics>,
        previous: Map<LocalDate, DayScores>,
        manualNeed: Int?,
        status: StatusKind = StatusKind.ACTIVE,
        sick: Set<LocalDate> = emptySet(),
        jetLag: JetLagHint? = null
    ): DayScores {
        val b = baselines(history, d.localDate, excluded = sick)
        val calibrating = b.daysWithData < config.minBaselineDays

        val (base, normal) = baseNeed(history, previous, manualNeed)
        val goal = bankGoal(history, previous, manualNeed)
        // Stock à la date du jour : les jours précédents plus la nuit du jour
        // elle-même.
        val bankMin = sleepBank((history + d), goal, d.localDate)

        val sleepRes = d.sleep?.let {
            // This covers up to 7 nights including tonight. yesterday is used only when it is the
            // previous calendar day.
            sleepScore(it, base, history.takeLast(6) + d, b, history.lastOrNull()
                ?.takeIf { p -> p.localDate == d.localDate.minusDays(1) }, jetLag)
        }
        val (sleepPts, sleepComp, dip) = sleepRes ?: Triple(null, null, null)

        // Effort : TRIMP rapporté à la moyenne apprise (ou à la valeur par défaut).
        val trimpBase = b.dailyTrimp?.takeIf { it.ready }?.mean
            ?: config.defaultDailyTrimp
        // Without heart-rate samples or steps, effort stays null instead of 0.
        val hrDataPresent = d.hrSamples > 0 || (d.steps ?: 0L) > 0
        val effort = if (!hrDataPresent) null else effortScore(d.trimp, trimpBase)

        // Récupération : seulement si la nuit du jour est connue.
        val prevEffort = previous[d.localDate.minusDays(1)]?.effort
        val (recovery, rcomp) = if (d.sleep != null)
            recoveryScore(d, b, sleepPts, prevEffort, bankMin)
        else Pair(null, null)

        // Cible d'effort : récupération lissée avec la moyenne des 14 derniers
        // jours (dès 3 valeurs) ; aucune cible si malade ou en pause.
        val targetRec = recovery?.let { r ->
            val recent = (1..14).mapNotNull { previous[d.localDate.minusDays(it.toLong())]?.recovery }
            // The day's recovery weighs 60 % and the recent mean 40 %. For example, 80 with a mean
            // of 50 gives 68.
            if (recent.size >= 3) (r * 0.6 + recent.average() * 0.4).roundToInt() else r
        }
        val target = targetRec
            ?.takeIf { status != StatusKind.SICK && status != StatusKind.PAUSED }
            ?.let(::effortTarget)

        // Besoin de sommeil personnalisé.
        val effAdj = (config.maxEffortAdjMin * (((effort ?: 0) - 20) / 60.0).coerceIn(0.0, 1.0))
            .roundToInt()
        // A bank of -120 min adds 30 min, capped by maxDebtRepayMin, and a positive bank adds
        // nothing. Above, effort 20 or less adds nothing and effort 80 or more adds the full
        // maxEffortAdjMin.
        val debtAdj = (((-(bankMin ?: 0)).coerceAtLeast(0)) / 4).coerceAtMost(config.maxDebtRepayMin)
        // Naps are subtracted, and the need is kept between 5 h and 12 h.
        val need = (base + effAdj + debtAdj - d.napMinutes).coerceIn(300, 720)

        val energy = energy(recovery, effort, d)

        return DayScores(
            date = d.localDate,
            effort = effort,
            effortTarget = target,
            recovery = recovery,
            recoveryComponents = rcomp,
            sleep = sleepPts,
            sleepComponents = sleepComp,
            provisional = calibrating,
            calibrationDays = b.daysWithData,
            sleepNeed = SleepNeed(
                totalMin = need,
                baseMin = base,
                effortAdjMin = effAdj,
                debtAdjMin = debtAdj,
                napAdjMin = d.napMinutes,
                learned = normal,
                baseNights = if (normal) baseNights(history, previous) else 0,
                manual = manualNeed != null,
                debtMin = (-(bankMin ?: 0)).coerceAtLeast(0),
                bankGoalMin = goal
            ),
            sleepBankMin = bankMin,
            energy = energy,
            hrDipPct = dip,
            baselines = b,
            status = status
        )
    }

    // ---- Effort (log-TRIMP) ----
    fun effortScore(trimp: Double, meanTrimp: Double): Int {
        // The floor of 1 keeps a zero learned mean from dividing by zero. A day at three times the
        // mean gives twice effortAverageTarget, since log2(4) = 2.
        val tau = meanTrimp.coerceAtLeast(1.0)
        // Une journée à la moyenne donne exactement config.effortAverageTarget.
        val raw = config.effortAverageTarget * log2(1 + trimp / tau)
        return raw.roundToInt().coerceIn(0, 100)
    }

    /** Prescribed target from the recovery level. */
    fun effortTarget(recovery: Int): IntRange {
        // Recovery 0 gives 15..41 and recovery 99 gives 49..75. The range always spans 27 values
        // unless it reaches 100.
        val low = (14.5 + 0.35 * recovery).roundToInt()
        return low..((low + 26).coerceAtMost(100))
    }

    // ---- Récupération ----
    // Les poids viennent de config.recoveryWeights et sont renormalisés sur
    // les composantes présentes.
    fun recoveryScore(
        d: DayMetrics,
        b: Baselines,
        sleepScore: Int?,
        prevEffort: Int? = null,
        bankMin: Int? = null
    ): Pair<Int?, RecoveryComponents> {
        // z-score ln(HRV) dès 3 nuits ; tant que la baseline n'est pas prête,
        // écart relatif atténué par n / 7.
        val ln0 = b.lnHrv?.takeIf { it.n >= HRV_MIN_NIGHTS }
        val zHrv = d.hrv?.takeIf { it > 0 }?.let { hrv ->
            // Pas de comparaison entre origines de source différentes (cf. hrvOrigin + baselines())
            val dOrigin = d.hrvOrigin
            // When the day's HRV comes from a different source kind than the baseline, the HRV
            // component is dropped rather than compared.
            if (b.hrvOrigin != null && dOrigin != null &&
                SourceKind.of(dOrigin) != SourceKind.of(b.hrvOrigin)
            ) return@let null
            val baseline0 = ln0 ?: return@let null
            if (baseline0.ready) {
                val ln = ln(hrv)
                baseline0.z(ln).coerceIn(-3.0, 3.0)
            } else {
                // This is the provisional HRV path. The sd is floored at 0.15 and the result is
                // scaled by n / 7, so with 3 nights the deviation counts at about 0.43 of its
                // size.
                return@let ((ln(hrv) - baseline0.mean) / max(baseline0.sd, 0.15))
                    .let { it * baseline0.n / 7.0 }
                    .coerceIn(-3.0, 3.0)
            }
        }
        val trustNight = d.nightHr != null && (b.nightHr?.ready == true)
        // FC nocturne d'abord, FC de repos sinon.
        val zRhr = when {
            d.nightHr != null && (b.nightHr?.ready == true) ->
                b.nightHr.z(d.nightHr!!).coerceIn(-3.0, 3.0)
            d.restingHr != null && (b.restingHr?.ready == true) ->
                b.restingHr.z(d.restingHr).coerceIn(-3.0, 3.0)
            else -> null
        }
        // A sleep score of 70 maps to 0, 82 to +1, and 34 or below to -3.
        val zSleep = sleepScore?.let { ((it - 70.0) / 12.0).coerceIn(-3.0, 3.0) }
        // Paramètres de nuit : l'écart compte en valeur absolue.
        val zResp = d.respiratory?.let { v -> b.respiratory?.takeIf { it.ready }?.let { it.z(v).coerceIn(-3.0, 3.0) } }
        val zTemp = d.skinTempDelta?.let { v -> b.skinTemp?.takeIf { it.ready }?.let { it.z(v).coerceIn(-3.0, 3.0) } }

        // Effort de la veille par rapport à l'objectif moyen.
        val zPrevEffort = prevEffort?.let { (-(it - config.effortAverageTarget) / 20.0).coerceIn(-2.0, 1.0) }
        // Stock de sommeil.
        val zDebt = bankMin?.let { (it / 120.0).coerceIn(-2.5, 0.5) }

        // The order must match config.recoveryWeights: HRV, heart rate, sleep, respiration,
        // temperature, previous effort, bank. A higher heart rate lowers the score. Respiration
        // and temperature lose points for a deviation in either direction.
        val values = listOf(zHrv, zRhr?.let { -it }, zSleep, zResp?.let { -abs(it) },
            zTemp?.let { -abs(it) }, zPrevEffort, zDebt)
        val w = config.recoveryWeights
        val present = values.indices.sumOf { if (values[it] != null) w[it] else 0.0 }
        // Weights are renormalised over the present values so they sum to 1. The present > 0 check
        // avoids dividing by zero when every component is null.
        val eff = values.indices.map { if (values[it] != null && present > 0) w[it] / present else 0.0 }
        val comps = RecoveryComponents(zHrv, zRhr, zSleep, zResp, zTemp, trustNight, eff,
            zPrevEffort, zDebt, ln0?.n ?: 0)

        // Score seulement avec une HRV non provisoire ou une FC.
        if ((zHrv == null || comps.hrvProvisional) && zRhr == null) return Pair(null, comps)
        // Logistique sur la somme pondérée des z-scores.
        val x = values.indices.sumOf { (values[it] ?: 0.0) * eff[it] }
        // All weighted z-scores at zero give 100 / (1 + e^-0.4) ≈ 60, so an average day scores 60.
        // x = 1 gives about 88 and x = -1 about 23. The result is clamped to 1..99.
        val raw = 100.0 / (1 + exp(-(1.6 * x + 0.4)))
        return Pair(raw.roundToInt().coerceIn(1, 99), comps)
    }

    // Heure locale en minutes décalée de 12 h, pour comparer des heures
    // de coucher sans saut à minuit.
    private fun sleepScoreRel(utc: ZoneId, local: Int, t: Long) =
        ((if (local >= 0) local else DayAggregator.minuteOfDay(t, utc)) + 720) % 1440.0

    private fun normalNights(history: List<DayMetrics>): List<Int> {
        val ref = history.lastOrNull() ?: return emptyList()
        // The window covers the 60 days up to the last history day. Nights under 6 h, naps
        // included, are ignored.
        return history.filter { it.localDate > ref.localDate.minusDays(NEED_WINDOW_DAYS) }
            .mapNotNull { d ->
                // Nuits saisies à la main ou venant du téléphone : ignorées.
                d.sleep?.takeIf { it.manualMin == 0 && it.phoneFromMs == null }
                    ?.let { it.asleepMin + d.napMinutes }
            }
            .filter { it >= 360 }
    }

    /**
     * This takes the upper middle for an even count and throws on an empty list. Callers pass at
     * least MIN_NEED_NIGHTS values.
     */
    private fun median(v: List<Int>): Int = v.sorted()[v.size / 2]

    fun baseNights(history: List<DayMetrics>, previous: Map<LocalDate, DayScores>): Int {
        val s = normalNights(history)
        return if (s.size >= MIN_NEED_NIGHTS) s.size else 0
    }

    fun baseNeed(history: List<DayMetrics>, previous: Map<LocalDate, DayScores>, manual: Int?)
        : Pair<Int, Boolean> {
        if (manual != null) return Pair(manual, false)
        val s = normalNights(history)
        if (s.size < MIN_NEED_NIGHTS) return Pair(config.defaultSleepNeedMin, false)
        // The median is kept between 6.5 h and 9.5 h.
        return Pair(median(s).coerceIn(390, 570), true)
    }

    /**
     * Objectif du stock : besoin manuel, sinon besoin appris s'il est connu,
     * sinon l'objectif par défaut de la configuration.
     */
    fun bankGoal(history: List<DayMetrics>, previous: Map<LocalDate, DayScores>, manual: Int?): Int {
        if (manual != null) return manual
        val (n, knows) = baseNeed(history, previous, null)
        return if (knows) n else config.defaultBankGoalMin
    }

    /**
     * Solde de sommeil : (sommeil + siestes − objectif) par nuit, plafonné à
     * +60 min, pondéré par 0.5^(âge/4), sur au plus 14 nuits consécutives
     * (au moins 3, sinon null).
     */
    fun sleepBank(days: List<DayMetrics>, goalMin: Int,
        upTo: LocalDate? = days.lastOrNull()?.localDate): Int? {
        if (upTo == null) return null
        val hist = days.filter { it.sleep != null && !it.localDate.isAfter(upTo) }
        val byDate = hist.associateBy { it.localDate }
        // Départ : la nuit du jour si elle existe, sinon la veille.
        var cursor = if (byDate.containsKey(upTo)) upTo else upTo.minusDays(1)
        // Only consecutive nights count, and the first missing night ends the series. Starting
        // from the previous night makes the first age 1.
        val series = buildList {
            while (size < 14) {
                val n = byDate[cursor] ?: break
                add(n)
                cursor = cursor.minusDays(1)
            }
        }
        if (series.size < MIN_BANK_NIGHTS) return null
        // The weight is 1 at age 0, 0.5 at age 4 and 0.25 at age 8. A surplus is capped at +60 but
        // a deficit is not capped. For example, 420 min against a 480 goal tonight counts -60.
        return series.sumOf { d ->
            val age = (upTo.toEpochDay() - d.localDate.toEpochDay()).toDouble()
            (d.sleep!!.asleepMin + d.napMinutes - goalMin).coerceAtMost(60) * 0.5.pow(age / BANK_HALF_LIFE_DAYS)
        }.roundToInt()
    }

    /** Énergie : récupération moins effort et charge de stress, plus un bonus de sieste. */
    fun energy(recovery: Int?, effort: Int?, d: DayMetrics): Int? {
        recovery ?: return null
        // For example, an average of 45 over 64 values gives a load of 20, which removes 8 points.
        val stressLoad = d.stressAvg
            ?.let { (it - 25).coerceAtLeast(0) * d.stressValues.size / 64.0 } ?: 0.0
        // Bonus de sieste plafonné à 10 points.
        val nap = (d.napMinutes * 0.3).coerceAtMost(10.0)
        // For example, effort 50 removes 15 points. The nap bonus reaches its 10-point cap at
        // about 34 min.
        return (recovery - (effort ?: 0) * 0.3 - 0.4 * stressLoad + nap)
            .roundToInt().coerceIn(1, 100)
    }

    private fun sd(v: List<Double>): Double {
        if (v.size < 2) return 0.0
        val m = v.average()
        // This is the sample sd (n − 1), and it is 0 for fewer than two values.
        return sqrt(v.fold(0.0) { acc, x -> acc + (x - m) * (x - m) } / (v.size - 1))
    }

    /**
     * Composantes nommées : score reproductible (weighted × multiplier).
     */
    fun sleepScore(
        s: SleepSummary, needMin: Int, lastNights: List<DayMetrics>,
        b: Baselines, yesterday: DayMetrics?, hint: JetLagHint? = null
    ): Triple<Int, SleepComponents, Double?> {

        // Duration: 0 (50 % de besoin) -> 100 (95 % atteint).
        val dur = 100.0 * (((s.asleepMin.toDouble() / needMin.coerceAtLeast(1)).coerceIn(0.0, 1.0) - 0.5) / 0.45)
            .coerceIn(0.0, 1.0)

        // Efficiency: 80 % = 0, 95 % = 100.
        val effi = 100.0 * ((s.efficiency - 0.80) / 0.15).coerceIn(0.0, 1.0)

        val stages0 = if (!s.hasStages) null else {
            // Deep and REM each give up to half. With a 480 need, the full marks are 60 min deep
            // and about 101 min REM.
            val deepS = ((s.deepMin ?: 0).toDouble() / (needMin * DEEP_TARGET)).coerceIn(0.0, 1.0) * 0.5
            val remS = ((s.remMin ?: 0).toDouble() / (needMin * REM_TARGET)).coerceIn(0.0, 1.0) * 0.5
            100.0 * (deepS + remS)
        }

        // Endormissement : <= 15 min = 100, 60 min = 0.
        val latency = (1.0 - ((s.latencyMin - 15) / 45.0).coerceIn(0.0, 1.0)) * 100.0

        // Continuité : éveils d'au moins 2 min entre l'endormissement et le réveil.
        val onsetRel = ((s.onset - s.start) / 60_000).toInt()
        val wakeRel = ((s.wake - s.start) / 60_000).toInt()
        val inner = s.segments.filter { it.l == 0 && it.s > onsetRel && it.e < wakeRel }
        val bouts0 = if (s.segments.isNotEmpty()) inner.count { it.e - it.s >= 2 } else null
        // Sans segments : temps éveillé moins la latence.
        val awakeMin0 = if (s.segments.isNotEmpty()) inner.sumOf { it.e - it.s }
                        else (s.awakeMin - s.latencyMin).coerceAtLeast(0)
        // Each bout costs 9 points, and each awake minute beyond 5 costs 1. Two bouts totalling 15
        // min give 72.
        val nf = (100.0 - 9.0 * (bouts0 ?: 0)) - (awakeMin0 - 5).coerceAtLeast(0)
        val continuity = nf.coerceIn(0.0, 100.0)

        // Régularité (écart-type coucher/lever) et décalage du coucher par
        // rapport à la médiane des nuits précédentes. Le décalage horaire
        // divise ces pénalités par deux.
        val nf2 = lastNights.mapNotNull { it.sleep }
        val lutc = ZoneId.of("UTC")
        val offs = nf2.takeLast(4).mapNotNull { it.offsetMin }
        // Without a hint, a spread of 120 min or more across the last 4 offsets counts as jet lag.
        val jet = hint?.jetLag ?: (offs.size >= 2 && offs.max() - offs.min() >= 120)
        val shiftHours = if (hint != null && hint.jetLag) hint.shiftMin
                         else if (jet) offs.last() - offs.first() else 0
        val jetSoft = if (jet) 0.5 else 1.0
        val regularity = if (nf2.size >= 3) {
            val sdOn = sd(nf2.map { sleepScoreRel(lutc, it.onsetLocalMin, it.onset) })
            val sdOff = sd(nf2.map { sleepScoreRel(lutc, it.wakeLocalMin, it.wake) })
            // A mean sd of 20 min costs nothing, and 90 min costs everything, or half of it with
            // jet lag.
            val sdScore = 1.0 - (((sdOn + sdOff) / 2.0 - 20.0) / 70.0).coerceIn(0.0, 1.0) * jetSoft
            100.0 * sdScore
        } else null
        // Tonight is excluded by matching onset, because lastNights includes the current day.
        val prev = nf2.filter { it.onset != s.onset }
            .map { sleepScoreRel(lutc, it.onsetLocalMin, it.onset) }.sorted()
        val shift = if (prev.size >= 3)
            (sleepScoreRel(lutc, s.onsetLocalMin, s.onset) - prev[prev.size / 2]).roundToInt()
        else null
        // A shift of up to 20 min costs nothing, and 140 min costs everything.
        val shiftScore = shift?.let { 100.0 * (1.0 - ((abs(it) - 20) / 120.0).coerceIn(0.0, 1.0) * jetSoft) }
        val timing = listOfNotNull(regularity, shiftScore).takeIf { it.isNotEmpty() }?.average()

        // Récupération cardiaque nocturne : baisse de la FC moyenne de la nuit
        // par rapport à la FC de jour (cible 12 %).
        val dayHr = yesterday?.hrDayAvg ?: b.hrDay?.mean
        // For example, a day HR of 70 and a night average of 60 give a dip of about 14 %, so
        // cardiac is capped at 100.
        val dip = if (dayHr != null && s.hrAvg != null && dayHr > 0)
            (dayHr - s.hrAvg) / dayHr * 100.0
        else null
        val cardiac = dip?.let { 100.0 * (it / 12.0).coerceIn(0.0, 1.0) }

        val sleepComp = SleepComponents(dur, effi, stages0, latency, timing, cardiac,
            continuity, bouts0, shift, jet, shiftHours, needMin)
        val base = sleepComp.weighted
        val score = (base * sleepComp.multiplier).roundToInt().coerceIn(0, 100)
        return Triple(score, sleepComp, dip)
    }

    companion object {
        const val BANK_HALF_LIFE_DAYS = 4.0
        const val DEEP_TARGET = 0.125
        private const val HRV_MIN_NIGHTS = 3
        const val MIN_BANK_NIGHTS = 3
        private const val MIN_NEED_NIGHTS = 7
        private const val NEED_WINDOW_DAYS = 60L
        const val REM_TARGET = 0.21
    }
}
