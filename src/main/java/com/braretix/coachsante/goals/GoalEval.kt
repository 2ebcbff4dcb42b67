package com.braretix.coachsante.goals

import java.time.DayOfWeek
import java.time.LocalDate
import kotlin.math.abs

// Moteur de suivi — calcule, semaine par semaine et jour par jour, si un objectif a
// été tenu, la série qu'il a faite, et le taux sur une période.
//
// Les heures de coucher sont exprimées en « heure de la nuit » : elles sont recentrées
// sur la nuit avant d'être comparées, sinon 23h et 01h se compareraient comme 23 et 1
// au lieu de 23 et 25.
//
// Repli honnête : un jour sans donnée suffisante n'est ni réussi ni raté — il ne pèse
// pas.
object GoalEval {

    /** Seuil d'une semaine « tenue » : 5 jours sur 7. */
    const val WEEK_RATE = 5.0 / 7.0

    /** Heure de la nuit : une heure du matin (< midi) compte comme le lendemain. */
    fun evening(m: Int): Int = if (m < 720) m + 1440 else m
    /**
     * Example: [1400, 1410, 1420, 1500] gives (1410 + 1420) / 2 = 1415.0.
     */
    fun median(v: List<Int>): Double {
        val s = v.sorted(); return if (s.size % 2 == 1) s[s.size / 2].toDouble()
        else (s[s.size / 2 - 1] + s[s.size / 2]) / 2.0
    }

    /** Un jour réussi / raté / null (= pas de donnée). */
    fun dayOk(goal: Goal, date: LocalDate, data: (LocalDate) -> GoalDay?): Boolean? {
        val d = data(date) ?: return null
        return when (goal.kind) {
            // Example: with a target of 23:30 (1410), an onset at 00:15 (15 → 1455) is late, while
            // 23:10 (1390) passes.
            GoalKind.BEDTIME_BEFORE -> d.onsetMin?.let { evening(it) <= evening(goal.target) }
            GoalKind.SLEEP_BANK -> d.sleepBankMin?.let { it >= goal.target }
            GoalKind.STEPS_PER_DAY -> d.steps?.let { it >= goal.target }
            GoalKind.BEDTIME_REGULARITY -> {
                val on = d.onsetMin ?: return null
                // The baseline is the 14 days before this one, excluding it. With fewer than 5
                // known onsets the day is not judged, which also keeps median from getting an
                // empty list.
                val prev = (1..14).mapNotNull { data(date.minusDays(it.toLong()))?.onsetMin?.let(::evening) }
                if (prev.size < 5) null else abs(evening(on) - median(prev)) <= goal.target
            }
            GoalKind.CUSTOM -> goal.custom?.let { customDay(it, d) }
            else -> null // les autres types ne s'évaluent pas au jour
        }
    }

    /** Valeur numérique d'un objectif perso pour un jour (journal 0/1 ou métrique),
     *  ou null si le jour n'a pas de donnée utile. */
    fun customValue(c: CustomGoal, d: GoalDay): Double? {
        if (c.journalId != null) {
            // A journal entry of 0 counts as no entry and falls through to the metric; any
            // positive value gives 1.0 and any negative one gives 0.0.
            val j = d.journal[c.journalId]?.takeIf { it != 0 } // une entrée à 0 est ignorée
            if (j != null) return if (j > 0) 1.0 else 0.0
        }
        val m = GoalMetric.of(c.metric) ?: return null
        return m.value?.invoke(d)
    }

    /** Jour réussi / raté pour un objectif personnalisé (null = pas de donnée). */
    private fun customDay(c: CustomGoal, d: GoalDay): Boolean? {
        val v = customValue(c, d) ?: return null
        return when (c.op) {
            "oui" -> v >= 1.0
            "non" -> v < 1.0
            "au_plus" -> v <= c.target
            else -> v >= c.target
        }
    }

    /** Semaine ISO = lundi de la semaine. */
    fun monday(d: LocalDate): LocalDate = d.with(DayOfWeek.MONDAY)

    /**
     * Résultat d'une semaine. Séances hebdo : réussie si le nombre de séances est atteint.
     * Une quotidienne : réussie si ≥ 5/7 jours sur les jours où on a pu mesurer.
     * Semaine en cours (fin = [today]) : [ok] n'est jamais false ; il reste null tant
     * qu'elle n'est pas acquise.
     */
    fun week(goal: Goal, monday: LocalDate, today: LocalDate, data: (LocalDate) -> GoalDay?): GoalWeek {
        val sunday = monday.plusDays(6)
        // This is true on or before Sunday, so a week that has not started yet also counts as in
        // progress, with no days.
        val inProgress = !today.isAfter(sunday)
        // Days after today are dropped so that they never count as unmeasured or missed.
        val days = (0..6).map { monday.plusDays(it.toLong()) }.filter { !it.isAfter(today) }

        // Objectif PERSONNALISÉ hebdo (ex. « 4 h de course / semaine ») : la VALEUR DE
        // LA SEMAINE est sommée (journal ou métrique cumulée) ou moyennée (métrique repère)
        // sur les jours saisis, puis comparée à la cible. Une quotidienne sur période,
        // elle, s'évalue jour par jour via dayOk.
        if (goal.kind == GoalKind.CUSTOM && goal.cadence == GoalCadence.WEEKLY) {
            val c = goal.custom
            if (c != null) {
                val values = days.mapNotNull { dd -> data(dd)?.let { customValue(c, it) } }
                // Journal goals are always summed; a metric is summed only when it is flagged
                // weeklySum, otherwise averaged.
                val summed = c.journalId != null || GoalMetric.of(c.metric)?.weeklySum == true
                val wkVal: Double? = if (values.isEmpty()) null
                    else if (summed) values.sum() else values.average()
                val tenu = wkVal != null && (if (c.atMost) wkVal <= c.target else wkVal >= c.target)
                // An at-most week stays undecided until it ends, because later entries can still
                // push the value over the cap.
                val ok: Boolean? = if (wkVal == null) (if (inProgress) null else false)
                    else if (c.atMost) (if (inProgress) null else tenu)
                    else if (tenu) true else (if (inProgress) null else false)
                val rateW = if (wkVal == null) null
                    else if (c.target <= 0) (if (tenu) 1.0 else 0.0)
                    else (if (c.atMost) {
                        // Example: with a cap of 2 and a week value of 4, the rate is 2 / 4 = 0.5.
                        if (tenu) 1.0 else (c.target / wkVal).coerceIn(0.0, 1.0)
                    } else (wkVal / c.target).coerceIn(0.0, 1.0))
                return GoalWeek(monday, if (tenu) 1 else 0, 1, rateW, ok, inProgress, wkVal)
            }
        }

        return when (goal.cadence) {
            GoalCadence.DAILY -> {
                val res = days.mapNotNull { dd -> dayOk(goal, dd, data) }
                val valid = res.count { it }
                val rate = if (res.isEmpty()) null else valid.toDouble() / res.size
                // Si la semaine n'est pas finie : dès que 5 jours réussis, c'est acquis.
                val ok = when {
                    rate == null -> if (inProgress) null else false
                    // While the week runs, five successful days settle it; below that it stays
                    // null and is never false early.
                    inProgress -> if (valid >= 5) true else null
                    else -> rate >= 0.7142857132857143
                }
                GoalWeek(monday, valid, res.size, rate, ok, inProgress)
            }
            GoalCadence.WEEKLY -> when (goal.kind) {
                GoalKind.SESSIONS_PER_WEEK -> {
                    val n = days.sumOf { data(it)?.workouts ?: 0 }
                    val ok = when {
                        n >= goal.target -> true
                        inProgress -> null
                        else -> false
                    }
                    GoalWeek(monday, if (n >= goal.target) 1 else 0, 1, (n.toDouble() / goal.target).coerceAtMost(1.0), ok, inProgress, n.toDouble())
                }
                else -> { // VFC : moyenne de la semaine vs 28 jours précédents
                    val wk = days.mapNotNull { data(it)?.hrv }
                    // The baseline is the 28 days before Monday, so the week being judged never
                    // feeds its own reference. It needs at least 3 days in the week and 7 in the
                    // baseline.
                    val prev = (1..28).mapNotNull { data(monday.minusDays(it.toLong()))?.hrv }
                    if (wk.size < 3 || prev.size < 7) {
                        GoalWeek(monday, 0, 0, null, if (inProgress) null else false, inProgress,
                            if (wk.isEmpty()) null else wk.average())
                    } else {
                        val up = wk.average() >= prev.average()
                        val ok = if (inProgress) null else up
                        GoalWeek(monday, if (up) 1 else 0, 1, if (up) 1.0 else 0.0, ok, inProgress, wk.average())
                    }
                }
            }
        }
    }

    /** Les [n] dernières semaines (actuelle incluse), de la plus ancienne à la plus récente. */
    fun weeks(goal: Goal, today: LocalDate, data: (LocalDate) -> GoalDay?, n: Int = 8): List<GoalWeek> {
        val m = monday(today)
        // With n = 8, the weeks run from seven weeks back up to the current one, oldest first.
        return (n - 1 downTo 0).map { week(goal, m.minusWeeks(it.toLong()), today, data) }
    }

    /**
     * Série actuelle. Quotidienne : jours d'affilée (jusqu'à 2 jours sans donnée de
     * suite tolérés, le 3e casse). Hebdo : semaines réussies d'affilée
     * (la semaine en cours compte si elle est déjà tenue et ne casse jamais la série).
     */
    fun streak(goal: Goal, today: LocalDate, data: (LocalDate) -> GoalDay?, maxDays: Int = 366): Streak {
        if (goal.cadence == GoalCadence.WEEKLY) {
            var count = 0
            var i = 0
            // On remonte semaine par semaine ; la semaine en cours est ignorée tant
            // qu'elle n'est pas encore tenue (elle n'est pas finie, ça ne casse rien).
            var m = monday(today)
            val cur = week(goal, m, today, data)
            // The current week adds to the count only once it is already true; otherwise it is
            // skipped without ending the run.
            if (cur.ok == true) count++
            m = m.minusWeeks(1)
            // At most 104 past weeks are checked after the current one.
            while (i < 104) {
                val w = week(goal, m, today, data)
                if (w.ok == true) { count++; m = m.minusWeeks(1); i++ } else break
            }
            return Streak(count, GoalCadence.WEEKLY)
        }
        var count = 0
        var unknown = 0
        for (i in 0 until maxDays) {
            val day = today.minusDays(i.toLong())
            when (dayOk(goal, day, data)) {
                true -> { count++; unknown = 0 }
                false -> return Streak(count, GoalCadence.DAILY)
                // Today without data is skipped and does not count as a gap. A success resets the
                // gap counter, so two missing days in a row are tolerated and the third ends the
                // series. Gaps never add to the count.
                null -> { if (i == 0) continue /* pas encore de donnée aujourd'hui */; unknown++
                    if (unknown > 2) return Streak(count, GoalCadence.DAILY) }
            }
        }
        return Streak(count, GoalCadence.DAILY)
    }

    /**
     * Taux de réussite sur une période.
     *  • quotidienne → fraction de JOURS réussis (les jours sans donnée sont exclus).
     *  • hebdo → fraction de SEMAINES tenues, jugées par [week] ; une semaine encore
     *    indécise (ok == null) sort de la période.
     */
    fun rate(goal: Goal, from: LocalDate, to: LocalDate, today: LocalDate, data: (LocalDate) -> GoalDay?): Double? {
        if (goal.cadence == GoalCadence.DAILY) {
            val valid = generateSequence(from) { it.plusDays(1) }.takeWhile { !it.isAfter(to) }
                .mapNotNull { dayOk(goal, it, data) }.toList()
            return if (valid.isEmpty()) null else valid.count { it }.toDouble() / valid.size
        }
        // Weeks start on the Monday of from, so a first week may reach back before from and is
        // judged on all its days.
        val weeks = generateSequence(monday(from)) { it.plusWeeks(1) }.takeWhile { !it.isAfter(to) }
            .map { week(goal, it, today, data) }.filter { it.ok != null }.toList()
        return if (weeks.isEmpty()) null else weeks.count { it.ok == true }.toDouble() / weeks.size
    }
}
