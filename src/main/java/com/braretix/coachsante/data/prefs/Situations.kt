package com.braretix.coachsante.data.prefs

import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.scoring.DayMetrics
import com.braretix.coachsante.ui.F
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlin.math.max

/**
 * Logique pure autour des [SituationPeriod] : état courant, dates approximatives, et requêtes
 * en langage naturel pour le "coach" (moteur uniquement, jamais de causalité inventée).
 *
 * Aucune dépendance Android.
 */
object Situations {

    /** Nombre de jours proposé pour « depuis toujours ». */
    const val ALWAYS_DAYS = 3650L * 10 // 36 500 jours ≈ 100 ans

    /** Intervalle minimal, en jours, entre deux rappels. */
    const val CHECK_DAYS = 30L

    /** État actuel fiable d’une situation à la date [today] (défaut : aujourd’hui). */
    fun current(periods: List<SituationPeriod>, kind: SituationKind, today: LocalDate = LocalDate.now()): SituationPeriod? =
        periods.filter { it.kind == kind && it.fromDate?.isAfter(today) == false }
            .maxByOrNull { it.from }

    /**
     * Faut-il re-demander à l'utilisateur où il en est pour [kind] ?
     * Rappel au plus une fois par mois : on se base sur la plus récente entre la dernière
     * vérification et l'enregistrement de la période en cours. Pour l'amour, sans période
     * en cours, on ne réclame rien.
     */
    fun due(kind: SituationKind, cur: SituationPeriod?, lastCheck: Long?, now: Long): Boolean {
        // Whichever is later, the last check or recording the current period, restarts the 30-day
        // wait. A missing value counts as 0.
        val anchor = max(lastCheck ?: 0L, cur?.recordedAt ?: 0L)
        // A lastCheck of Long.MAX_VALUE means never ask again. Returning here keeps that value out
        // of the subtraction below.
        if (anchor == Long.MAX_VALUE) return false // déjà vérifié pour toujours
        if (cur == null && kind == SituationKind.LOVE) return false // sans historique, pas d'amour à confirmer
        // 30 days is 30 * 24 * 3,600,000 = 2,592,000,000 ms. With neither a check nor a period,
        // anchor is 0, so any kind but LOVE is due at once.
        return now - anchor >= CHECK_DAYS * 24 * 3_600_000
    }

    /** Choix « depuis quand » proposés à l'utilisateur. */
    fun approxChoices(kind: SituationKind, value: String? = null, today: LocalDate = LocalDate.now()): List<Pair<Long, String>> {
        if (value == "etudes") {
            // Dernière rentrée scolaire (1er septembre), pour la proposer comme choix rapide.
            val rentreeYear = if (today.monthValue >= 9) today.year else today.year - 1
            val rentree = LocalDate.of(rentreeYear, 9, 1)
            // On September 1 the gap is 0, so it is raised to 1. From March the date falls in the
            // previous year.
            val since = ChronoUnit.DAYS.between(rentree, today).coerceAtLeast(1)
            return listOf(
                since to "Depuis la rentrée",
                since + 365L to "Depuis la rentrée dernière",
                1095L to "Depuis plusieurs années",
                ALWAYS_DAYS to "Depuis toujours",
            )
        }
        val base = buildList {
            add(3L to "Cette semaine")
            if (kind == SituationKind.LOVE) add(14L to "Depuis 2 semaines")
            add(30L to "Depuis 1 mois")
            add(182L to "Depuis 6 mois")
            add(365L to "Depuis 1 an")
            add(730L to "Depuis 2 ans")
            add(1095L to "Depuis 3 ans")
            add(1826L to "Depuis 5 ans ou plus")
        }
        // ALWAYS_DAYS before today lands about 100 years back, below the year 1950 that isAlways
        // checks.
        return if (value == "celibataire") base + (ALWAYS_DAYS to "Depuis toujours") else base
    }

    /** On mémorise « depuis toujours » avec une année sentinelle, hors du calendrier utilisable. */
    fun isAlways(d: LocalDate?): Boolean = d != null && d.year < 1950

    /**
     * Date de début estimée à partir d’un "il y a X jours" relatif à [today].
     */
    fun approxDate(today: LocalDate, daysAgo: Long): LocalDate = today.minusDays(daysAgo)

    // ---- comparaison par période : moyennes sommeil / VFC / FC de repos / récupération ----

    /**
     * Agrège les métriques du moteur par période de situation (de son début au jour précédant la
     * période suivante, ou jusqu'à [today]). Réutilise les `DayMetrics` déjà calculés.
     * Moyennes = descriptives, jamais causales.
     */
    fun compare(
        periods: List<SituationPeriod>,
        kind: SituationKind,
        state: HealthState,
        today: LocalDate,
        minDays: Int = 10,
    ): List<Stats> {
        val ordered = periods.filter { it.kind == kind && it.fromDate != null }.sortedBy { it.from }
        // Periods without fromDate were filtered out above, so the `!!` cannot fail.
        return ordered.mapIndexedNotNull { i, p ->
            val from = p.fromDate!!
            // A period ends the day before the next one starts, and the last one runs to today. If
            // two periods start on the same day, the range is empty and the earlier one is dropped
            // below.
            val to = ordered.getOrNull(i + 1)?.fromDate?.minusDays(1) ?: today
            val days = state.days.filter { it.localDate in from..to && it.hasAnyData }
            // Periods with fewer than minDays days of data are left out, so each average rests on
            // at least 10 days by default.
            if (days.size < minDays) return@mapIndexedNotNull null
            Stats(
                period = p, to = to, days = days.size,
                sleepMin = days.averageOrNull { it.sleep?.asleepMin?.toDouble() },
                hrv = days.averageOrNull { it.hrv },
                restingHr = days.averageOrNull { it.restingHr },
                recovery = days.mapNotNull { state.score(it.localDate)?.recovery?.toDouble() }
                    .takeIf { it.isNotEmpty() }?.average(),
            )
        }
    }

    /**
     * Returns null rather than the NaN that average() gives on an empty list.
     */
    private fun List<DayMetrics>.averageOrNull(f: (DayMetrics) -> Double?): Double? {
        val v = mapNotNull(f)
        return if (v.isEmpty()) null else v.average()
    }

    data class Stats(
        val period: SituationPeriod, val to: LocalDate, val days: Int,
        val sleepMin: Double?, val hrv: Double?, val restingHr: Double?, val recovery: Double?,
    )

    /**
     * Faits datés issus des situations, à injecter dans le contexte du coach.
     * Toujours en corrélation (jamais causalité), chaque fois composé aux dates réelles de l’utilisateur.
     */
    fun facts(
        periods: List<SituationPeriod>,
        state: HealthState,
        today: LocalDate,
    ): List<String> = SituationKind.entries.mapNotNull { kind ->
        val cur = current(periods, kind, today) ?: return@mapNotNull null
        buildString {
            append("${kind.label} : ${kind.label(cur.value)?.lowercase()} ")
            append(
                if (isAlways(cur.fromDate)) "depuis toujours"
                else "depuis le ${cur.from}${if (cur.approx) " (date approximative)" else ""}",
            )
            append(". ")

            val hist = periods.filter { it.kind == kind }.sortedBy { it.from }
            if (hist.size > 1) {
                append("Historique : ")
                append(hist.joinToString(" → ") { "${kind.label(it.value)?.lowercase()} (${it.from}${if (it.approx) " env." else ""})" })
                append(". ")
            }

            val cmp = compare(periods, kind, state, today)
            // A single period has nothing to compare against, so the averages are only written for
            // two or more.
            if (cmp.size >= 2) {
                append("Mesures par période : ")
                append(cmp.joinToString(" ; ") { s ->
                    val parts = listOfNotNull(
                        s.sleepMin?.let { "sommeil ${F.hm(it.toInt())}" },
                        s.hrv?.let { "VFC ${F.n0(it)} ms" },
                        s.restingHr?.let { "FC repos ${F.n0(it)}" },
                        s.recovery?.let { "récup ${F.n0(it)} %" },
                    ).joinToString(", ")
                    "${kind.label(s.period.value)?.lowercase()} (${s.days} j) : $parts"
                })
                append(". Ce sont des corrélations, pas des causes.")
            }
        }
    }
}
