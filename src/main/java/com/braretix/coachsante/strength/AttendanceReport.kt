/*
 * Builds a plain-text attendance report for one period from the per-day states, kinds, sessions,
 * weekly streak and hour histogram that Attendance computes, plus an hour summary from
 * HoursInsights. The build method first derives the date range and a display grid. It then
 * computes totals from past days only, a streak over the whole history and frequent hours from
 * sessions grouped by local date. It ends with one line per day for WEEK and MONTH, or one line
 * per month for YEAR and ALL.
 */
package com.braretix.coachsante.strength

import com.braretix.coachsante.scoring.StatusKind
import com.braretix.coachsante.scoring.WorkoutSummary
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId

/**
 * Compte rendu d'assiduité en texte, calculé avec [Attendance] (jours, types de jour, séances, habitude)
 * et [HoursInsights] (résumé des horaires). Regroupé par mois sur « Tout » et « 1 an », jour par jour sinon.
 */
object AttendanceReport {

    /**
     * Gives the French wording of each kind in the per-day lines.
     */
    private fun label(k: Attendance.Kind): String = when (k) {
        Attendance.Kind.DONE -> "faite"
        Attendance.Kind.MISSED -> "ratée"
        Attendance.Kind.REST -> "repos"
        Attendance.Kind.EXTRA -> "en plus (séance un jour sans séance prévue)"
        Attendance.Kind.UPCOMING -> "séance prévue à venir"
        Attendance.Kind.FUTURE -> "à venir"
        Attendance.Kind.NO_DATA -> "non suivi (hors programme ou sans données : ni repos ni raté, on ne sait pas)"
    }

    fun build(
        period: Period,
        date: LocalDate,
        today: LocalDate,
        routines: List<Routine>,
        history: List<WorkoutSession>,
        workouts: (LocalDate) -> List<WorkoutSummary>,
        status: (LocalDate) -> StatusKind?,
        skipped: Set<String>,
        hasData: (LocalDate) -> Boolean,
        firstWatchDay: LocalDate?,
        zone: ZoneId = ZoneId.systemDefault(),
    ): String {
        // With no recorded first day, today is used, so ALL then covers only today.
        val first = Attendance.firstDay(history, firstWatchDay, zone) ?: today
        val (from, to) = when (period) {
            // The week runs Monday to Sunday around date: a Wednesday gives the Monday two days
            // earlier through the Sunday four days later.
            Period.WEEK -> date.with(DayOfWeek.MONDAY) to date.with(DayOfWeek.MONDAY).plusDays(6)
            Period.MONTH -> YearMonth.from(date).atDay(1) to YearMonth.from(date).atEndOfMonth()
            Period.YEAR -> LocalDate.of(date.year, 1, 1) to LocalDate.of(date.year, 12, 31)
            Period.ALL -> first to today
        }
        // Parcours des annulations à partir de 14 jours avant aujourd'hui.
        val since = { r: Routine -> MissedSessions.since(r, history, today.minusDays(14), zone) }
        // La grille couvre la période, avec au plus six jours de futur.
        val gridFrom = maxOf(from, minOf(first, from))
        // Caps the grid at six days ahead: with today on the 10th of a month, a MONTH grid stops
        // on the 16th.
        val gridTo = minOf(to, today.plusDays(6))
        val all = Attendance.days(gridFrom, gridTo, today, routines, history, workouts, status, skipped, since, zone, hasData)
        // Le passé qui sert aux totaux : aucune séance à venir ne vient gonfler les « ratées ».
        // Le futur ne sert, lui, qu'à étendre la semaine courante (affichage).
        val days = all.filterKeys { !it.isAfter(today) }
        // Kinds come from past days only, so the REST and NO_DATA counts never include future
        // days.
        val kinds = days.mapValues { (d, s) -> Attendance.kind(d, s, today) }

        // Aujourd'hui, les faites sont plafonnées aux prévues.
        val totalDone = days.entries.sumOf { (d, s) -> when {
            !s.known -> 0
            d == today -> minOf(s.count, s.planned)
            else -> (s.planned - s.missed).coerceAtLeast(0)
        } }
        val totalMissed = days.values.sumOf { it.missed } // passé seulement : le futur ne peut pas encore être raté
        // Only days with nothing planned add extras, so an additional session on a planned day is
        // not counted here.
        val totalExtra = days.values.filter { it.planned == 0 }.sumOf { it.count }

        // Habitude : calculée sur tout l'historique (indépendante de la période affichée).
        val allForStreak = Attendance.days(first, today, today, routines, history, workouts, status, skipped, since, zone, hasData)
        val streak = Attendance.weekStreak(allForStreak, today)

        // Horaires : séances des jours passés de la période.
        val byDay = history.groupBy { Instant.ofEpochMilli(it.startedAt).atZone(zone).toLocalDate() }
        val periodSeances = days.keys.flatMap { d ->
            Attendance.seances(byDay[d].orEmpty(), workouts(d))
        }
        val hours = Attendance.hours(periodSeances, zone)
        val nameBy = listOf("lun", "mar", "mer", "jeu", "ven", "sam", "dim")
        // Flattens the 7×24 grid, keeps positive counts, sorts them by count in descending order
        // and keeps at most five. A cell at d=0, h=18 with count 4 reads "lun 18 h (4)".
        val top = (0..6).flatMap { d -> (0..23).map { h -> Triple(d, h, hours[d][h]) } }
            .filter { it.third > 0 }.sortedByDescending { it.third }.take(5)
            .joinToString { (d, h, c) -> "${nameBy[d]} $h h ($c)" }

        val sb = StringBuilder()
        // The printed end date is capped at today even when the grid goes further.
        sb.append("Assiduité du $from au ${minOf(to, today)} (première activité enregistrée : $first). ")
        sb.append("Séances prévues faites : $totalDone ; ratées : $totalMissed (annulées comprises) ; séances en plus hors programme : $totalExtra ; ")
        sb.append("jours de repos : ${kinds.values.count { it == Attendance.Kind.REST }} ; ")
        sb.append("jours non suivis (hors programme ou sans données) : ${kinds.values.count { it == Attendance.Kind.NO_DATA }} ; ")
        sb.append("séances au total : ${periodSeances.size}. ")
        sb.append("Semaines d'affilée avec au moins une séance : $streak. ")
        if (top.isNotEmpty()) sb.append("Horaires les plus fréquents : $top. ")
        // Résumé des horaires calculé par HoursInsights sur les jours suivis.
        HoursInsights.summarize(
            periodSeances,
            days.filterValues { it.known },
            zone,
        ).takeIf { it.isNotEmpty() }?.let { lines ->
            sb.append("Résumé des horaires affiché sur la page (calcul) : ${lines.joinToString(" ") { it.text }} ")
        }
        sb.append(
            "Couleurs de la page : vert faite, rouge ratée, bleu repos, orange en plus, " +
                "gris non suivi (hors programme ou sans données).\n",
        )

        // The detail section depends on the period. WEEK and MONTH get per-day lines, while YEAR
        // and ALL get per-month sums.
        when (period) {
            // Iterates all, so up to six future days of the current period are listed. Future days
            // skip the workouts lookup.
            Period.WEEK, Period.MONTH -> all.keys.sorted().forEach { day ->
                val s = all[day]!!
                val kind = Attendance.kind(day, s, today)
                val done = (if (day.isAfter(today)) emptyList() else workouts(day))
                    .let { sums -> Attendance.seances(byDay[day].orEmpty(), sums) }
                    .joinToString { it.label }
                // Lists the routines planned that day whose date from MissedSessions.since is not
                // after the day. The list is empty when nothing is planned.
                val planned = if (s.planned == 0) "" else routines.filter { it.plannedOn(day) && !since(it).isAfter(day) }.joinToString { it.name }
                sb.append(
                    "$day (${nameBy[day.dayOfWeek.value - 1]}) : ${label(kind)}" +
                        (if (planned.isBlank()) "" else " ; prévu : $planned") +
                        (if (done.isBlank()) "" else " ; fait : $done") + "\n",
                )
            }
            // Groups past days by month. The sorted map orders the months chronologically.
            Period.YEAR, Period.ALL -> days.keys.groupBy { YearMonth.from(it) }.toSortedMap().forEach { (ym, dlist) ->
                val kinds = dlist.map { kinds[it] }
                // Monthly done uses planned minus missed, floored at 0, for every known day.
                val f = dlist.sumOf { val s = days[it]!!; if (!s.known) 0 else (s.planned - s.missed).coerceAtLeast(0) }
                val m = dlist.sumOf { days[it]!!.missed }
                val e = dlist.filter { days[it]!!.planned == 0 }.sumOf { days[it]!!.count }
                sb.append(
                    "$ym : faites $f, ratées $m, en plus $e, repos ${kinds.count { it == Attendance.Kind.REST }}, " +
                        "non suivis ${kinds.count { it == Attendance.Kind.NO_DATA }}\n",
                )
            }
        }
        return sb.toString()
    }

    enum class Period { WEEK, MONTH, YEAR, ALL }
}
