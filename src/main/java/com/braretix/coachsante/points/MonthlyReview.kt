/*
 * Builds a monthly review from per-day data. stats averages each optional metric over the days
 * that have data and sums the counters. weeks keeps the Monday-based weeks that have at least four
 * days inside the month, and bestWorst ranks those weeks. journalEffects compares next-day
 * recovery on "yes" days against "no" days for each journal item. focusJson runs stats for the
 * month and for the month before, plus weeks and bestWorst, then writes everything as JSON rounded
 * to one decimal, adding the caller's journal effects and extra fields; all data comes through
 * lookup functions, so no state is shared between calls.
 */
package com.braretix.coachsante.points

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.TextStyle
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Bilan mensuel.
 *
 * Pur (JVM) : dates, moyennes, semaines, effets du journal et JSON.
 * Le mois considéré est TOUJOURS le mois précédent (on remonte un cran).
 */
object MonthlyReview {

    /** Mois de référence au moment où `today` ouvre le bilan = le mois précédent. */
    fun reviewedMonth(today: LocalDate): YearMonth = YearMonth.from(today).minusMonths(1)

    /** Libellé lisible : « mars 2026 ». */
    fun monthLabel(m: YearMonth): String = m.month.getDisplayName(TextStyle.FULL, Locale.FRENCH) + " " + m.year

    /**
     * Returns null instead of NaN for an empty list, so a metric with no readings stays absent in
     * the JSON rather than turning into a number.
     */
    private fun avg(v: List<Double>): Double? = if (v.isEmpty()) null else v.average()

    fun stats(month: YearMonth, data: (LocalDate) -> MonthDay?): MonthStats {
        // Each calendar day is looked up, and days where data returns null are dropped. So days
        // counts only days with data, and each average uses only the days where that metric is
        // set. For example, 20 days with data of which 15 carry hrv gives days = 20 and an hrv
        // mean over 15 values.
        val days = (1..month.lengthOfMonth()).mapNotNull { data(month.atDay(it)) }
        return MonthStats(
            days = days.size,
            hrv = avg(days.mapNotNull { it.hrv }),
            restingHr = avg(days.mapNotNull { it.restingHr }),
            sleepScore = avg(days.mapNotNull { it.sleepScore?.toDouble() }),
            sleepMin = avg(days.mapNotNull { it.sleepMin?.toDouble() }),
            recovery = avg(days.mapNotNull { it.recovery?.toDouble() }),
            effort = avg(days.mapNotNull { it.effort?.toDouble() }),
            regularity = avg(days.mapNotNull { it.regularity }),
            sessions = days.sumOf { it.sessions },
            trainingMin = days.sumOf { it.trainingMin },
            trimp = days.sumOf { it.trimp },
            strengthVolumeKg = days.sumOf { it.strengthVolumeKg },
        )
    }

    /** Semaines du mois (minimum 4 jours dans le mois). */
    fun weeks(month: YearMonth, data: (LocalDate) -> MonthDay?): List<WeekStats> {
        val result = mutableListOf<WeekStats>()
        // with(MONDAY) moves back to the Monday of the week holding the 1st, which can be in the
        // previous month; 1 March 2026 is a Sunday, so the loop starts on 23 February 2026.
        var monday = month.atDay(1).with(DayOfWeek.MONDAY)
        while (!monday.isAfter(month.atEndOfMonth())) {
            val inMonth = (0..6).map { monday.plusDays(it.toLong()) }
                .filter { YearMonth.from(it) == month }
            // Only days inside the month are counted, and weeks with three or fewer such days are
            // skipped. For March 2026 the weeks of 23 February (one March day) and 30 March (two
            // days) are dropped, which leaves the weeks of 2, 9, 16 and 23 March.
            if (inMonth.size >= 4) {
                // A kept week can still report fewer than four days, or zero, when data returns
                // null for some of its in-month dates.
                val days = inMonth.mapNotNull { data(it) }
                result.add(
                    WeekStats(
                        monday = monday,
                        days = days.size,
                        recovery = avg(days.mapNotNull { it.recovery?.toDouble() }),
                        sleepScore = avg(days.mapNotNull { it.sleepScore?.toDouble() }),
                        effort = avg(days.mapNotNull { it.effort?.toDouble() }),
                        sessions = days.sumOf { it.sessions },
                    )
                )
            }
            monday = monday.plusWeeks(1)
        }
        return result
    }

    /** Meilleure / pire semaine (récupération, à défaut sommeil ; au moins 3 jours). Null = pas assez de semaines. */
    fun bestWorst(weeks: List<WeekStats>): Pair<WeekStats, WeekStats>? {
        // A week is ranked on recovery when it has one and on sleepScore otherwise.
        fun key(w: WeekStats) = w.recovery ?: w.sleepScore
        val ok = weeks.filter { key(it) != null && it.days >= 3 }
        // Fewer than two eligible weeks gives null. If every key is equal, maxBy and minBy both
        // return the first eligible week, so best and worst are the same week.
        if (ok.size < 2) return null
        return ok.maxBy { key(it)!! } to ok.minBy { key(it)!! }
    }

    /**
     * Effet d'un évènement récurrent (journal) : récupération du JOUR SUIVANT,
     * les jours « oui » vs les jours « non ». On n'affiche qu'à partir de 3 jours
     * de chaque côté, et que s'il y a un écart notable.
     */
    fun journalEffects(
        month: YearMonth,
        answers: Map<String, Map<LocalDate, Boolean>>,
        recovery: (LocalDate) -> Int?,
        n: Int = 4,
    ): List<JournalEffect> = answers.mapNotNull { (label, byDay) ->
        val yes = mutableListOf<Double>()
        val no = mutableListOf<Double>()
        // Only answers dated in the month are kept, but the recovery read is for the next day, so
        // an answer on the last day reads the 1st of the following month. A day with no next-day
        // recovery counts on neither side.
        byDay.filterKeys { YearMonth.from(it) == month }.forEach { (d, clicked) ->
            recovery(d.plusDays(1))?.let { if (clicked) yes.add(it.toDouble()) else no.add(it.toDouble()) }
        }
        // Each side needs at least three samples. Yes values 70, 72, 74 (mean 72) against no
        // values 65, 66, 67 (mean 66) give +6, which passes the 3-point filter; the results are
        // then sorted by absolute gap and cut to n.
        if (yes.size < 3 || no.size < 3) null
        else JournalEffect(label, yes.size, no.size, yes.average() - no.average())
    }.filter { abs(it.recoveryDiff) >= 3.0 }
        .sortedByDescending { abs(it.recoveryDiff) }
        .take(n)

    // ─── JSON ──────────────────────────────────────────────────────────────

    private fun round(v: Double?): JsonElement = if (v == null) JsonNull else JsonPrimitive((v * 10).roundToInt() / 10.0)
    /**
     * The gap is rounded after subtracting: 52.34 minus 50.0 gives 2.3.
     */
    private fun delta(a: Double?, b: Double?): JsonElement = if (a == null || b == null) JsonNull else round(a - b)

    /**
     * Counts are written as integers, averages and trimp go through round with JsonNull when
     * absent, and strength volume is rounded to whole kilograms.
     */
    fun statsJson(s: MonthStats): JsonObject = buildJsonObject {
        put("jours_avec_donnees", s.days)
        put("vfc_ms", round(s.hrv))
        put("fc_repos", round(s.restingHr))
        put("score_sommeil", round(s.sleepScore))
        put("sommeil_min", round(s.sleepMin))
        put("recuperation", round(s.recovery))
        put("effort", round(s.effort))
        put("regularite_sommeil", round(s.regularity))
        put("seances", s.sessions)
        put("minutes_entrainement", s.trainingMin)
        put("charge_cardio_trimp", round(s.trimp))
        put("volume_muscu_kg", s.strengthVolumeKg.roundToInt())
    }

    /**
     * Month figures and gaps vs the previous month, week by week, best/worst week,
     * journal effects, plus the `extra` fields.
     */
    fun focusJson(
        month: YearMonth,
        data: (LocalDate) -> MonthDay?,
        journal: List<JournalEffect>,
        extra: Map<String, JsonElement> = emptyMap(),
    ): JsonObject {
        val cur = stats(month, data)
        // The previous month uses the same lookup, so data must answer for dates one month before
        // month.
        val prev = stats(month.minusMonths(1), data)
        val weekList = weeks(month, data)
        val bw = bestWorst(weekList)
        return buildJsonObject {
            put("declencheur", "bilan du mois de ${monthLabel(month)}")
            put("mois", monthLabel(month))
            put("ce_mois", statsJson(cur))
            put("mois_precedent", statsJson(prev))
            put("ecarts_vs_mois_precedent", buildJsonObject {
                put("vfc_ms", delta(cur.hrv, prev.hrv))
                put("fc_repos", delta(cur.restingHr, prev.restingHr))
                put("score_sommeil", delta(cur.sleepScore, prev.sleepScore))
                put("sommeil_min", delta(cur.sleepMin, prev.sleepMin))
                put("recuperation", delta(cur.recovery, prev.recovery))
                put("effort", delta(cur.effort, prev.effort))
                put("regularite_sommeil", delta(cur.regularity, prev.regularity))
                // Sessions are sums that are zero for a month without data, so this plain
                // difference has no null case.
                put("seances", cur.sessions - prev.sessions)
                put("charge_cardio_trimp", delta(cur.trimp, prev.trimp))
            })
            put("semaines", JsonArray(weekList.map { w ->
                buildJsonObject {
                    put("semaine_du", w.monday.toString())
                    put("recuperation", round(w.recovery))
                    put("score_sommeil", round(w.sleepScore))
                    put("effort", round(w.effort))
                    put("seances", w.sessions)
                }
            }))
            // The best and worst keys are left out entirely, not set to null, when bestWorst
            // returns null.
            if (bw != null) {
                fun weekJson(w: WeekStats) = buildJsonObject {
                    put("semaine_du", w.monday.toString())
                    put("recuperation", round(w.recovery))
                    put("score_sommeil", round(w.sleepScore))
                    put("effort", round(w.effort))
                    put("seances", w.sessions)
                }
                put("meilleure_semaine", weekJson(bw.first))
                put("pire_semaine", weekJson(bw.second))
            }
            // Each effect becomes a French sentence, with the sign chosen apart from the rounded
            // size: a gap of −4.6 prints as "−5 pts", using a Unicode minus.
            put("journal_ce_qui_a_marche", buildJsonArray {
                journal.forEach { e ->
                    add(JsonPrimitive("${e.label} : récupération du lendemain " +
                        "${if (e.recoveryDiff >= 0) "+" else "−"}${abs(e.recoveryDiff).roundToInt()} pts les jours « oui » " +
                        "(${e.yes} oui, ${e.no} non)"))
                }
            })
            // Extra entries are written last, so a key that matches a built-in key replaces its
            // value.
            extra.forEach { (k, v) -> put(k, v) }
        }
    }
}
