package com.braretix.coachsante.strength

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlin.math.roundToInt

/**
 * Analyse arithmétique « habitudes horaires » — pièce pure et déterministe.
 *
 * Lectures affichées seulement si elles SONT prouvées :
 *  • RÉGULARITÉ HORAIRE — le créneau de 2 h où se concentrent les séances
 *    effectuées, ventilé par moment de la journée (matin/après-midi/soir/nuit).
 *  • JOURS PROBLÉMATIQUES — uniquement si l'historique du programme le TEXTE
 *    (un jour saute ≥ 2 fois et ≥ 40 % des séances prévues) : on nomme le jour
 *    et l'heure à laquelle l'utilisateur y va en général.
 *  • JOUR LE PLUS RÉGULIER — le jour prévu au moins 3 fois et honoré à ≥ 75 %.
 *
 * Entrées = faits bruts (séances horodatées + bilans de présence) : l'analyse
 * ne touche jamais l'UI ni la base.
 */
object HoursInsights {

    /** Seuil sous lequel l'habitude horaire n'est pas encore prouvée. */
    const val MIN_SEANCES = 3

    data class Line(val text: String, val tone: Tone = Tone.NEUTRAL)

    /** Tonalité d'une ligne. */
    enum class Tone { GOOD, WARN, NEUTRAL }

    private enum class Moment(val label: String, val hours: IntRange) {
        MORNING("le matin", 5..11),
        AFTERNOON("l'après-midi", 12..16),
        EVENING("le soir", 17..22),
        NIGHT("la nuit", 0..4);

        companion object {
            /**
             * Hour 23 falls in no range and reaches NIGHT only through this fallback.
             */
            fun of(h: Int): Moment = entries.firstOrNull { h in it.hours } ?: NIGHT
        }
    }

    private val dayNames =
        listOf("lundi", "mardi", "mercredi", "jeudi", "vendredi", "samedi", "dimanche")

    /**
     * This returns 0 when total is 0 and rounds to the nearest integer, so 1 out of 3 gives 33.
     */
    private fun pct(n: Int, total: Int): Int = if (total == 0) 0 else (n * 100.0 / total).roundToInt()

    /** Médiane (basse) d'une liste d'heures, pas une moyenne. */
    private fun usualHour(hours: List<Int>): Int? {
        val s = hours.sorted()
        // This is the lower median, so with an even count it takes the smaller middle value. For
        // example, 8, 9, 18, 19 gives 9.
        return if (s.isEmpty()) null else s[(s.size - 1) / 2]
    }

    fun summarize(
        seances: List<Attendance.Seance>,
        days: Map<LocalDate, Attendance.Day>,
        zone: ZoneId = ZoneId.systemDefault(),
    ): List<Line> {
        val out = mutableListOf<Line>()
        val n = seances.size
        // Hours and weekdays are read in the given zone, which defaults to the device zone.
        val times = seances.map { Instant.ofEpochMilli(it.start).atZone(zone) }

        // ── 1. Régularité horaire : le créneau de 2 h le plus fréquenté.
        if (n < MIN_SEANCES) {
            out.add(Line("Pas encore assez de séances sur cette période pour dégager une habitude (il en faut au moins $MIN_SEANCES)."))
        } else {
            val byHour = IntArray(24)
            times.forEach { byHour[it.hour]++ }
            // The window runs 0..22 so best + 1 never exceeds 23, and it never wraps past
            // midnight. On a tie the earliest start hour wins.
            val best = (0..22).maxByOrNull { byHour[it] + byHour[it + 1] }!!
            val inBest = byHour[best] + byHour[best + 1]
            val share = pct(inBest, n)
            out.add(if (share >= 30) {
                Line("Tu es le plus actif entre $best h et ${best + 2} h : $inBest séances sur $n ($share %).", Tone.GOOD)
            } else {
                Line("Tes horaires varient beaucoup : ton créneau le plus fréquent ($best h à ${best + 2} h) ne réunit que $inBest séances sur $n.")
            })

            // Ventilation par moment de la journée.
            val moments = times.groupingBy { Moment.of(it.hour) }.eachCount()
            // The `!!` cannot fail here, because n ≥ MIN_SEANCES guarantees at least one moment.
            val top = moments.maxByOrNull { it.value }!!
            val others = moments.filterKeys { it != top.key }
                .filterValues { pct(it, n) >= 10 }
                .entries.sortedByDescending { it.value }
            val rest = if (others.isEmpty()) "."
            else " (" + others.joinToString(", ") { "${it.key.label} ${pct(it.value, n)} %" } + ")."
            out.add(Line("Plutôt ${top.key.label} : ${pct(top.value, n)} % de tes séances$rest"))
        }

        // ── 2. Jours problématiques, prouvés par l'historique du programme.
        data class Dow(var planned: Int = 0, var missed: Int = 0)
        val dows = Array(7) { Dow() }
        for ((date, d) in days) {
            // Unknown days and days with nothing planned are skipped. A weak day therefore has
            // planned ≥ 1, so the ratio below never divides by zero.
            if (!d.known || d.planned <= 0) continue
            // ISO Monday is 1, so the index matches dayNames.
            val w = dows[date.dayOfWeek.value - 1]
            w.planned += d.planned
            w.missed += d.missed
        }
        val hoursByDow = mutableMapOf<Int, List<Int>>()
        for (d in 0..6) hoursByDow[d] = times.filter { it.dayOfWeek.value - 1 == d }.map { it.hour }

        val weak = (0..6)
            .filter { dows[it].missed >= 2 && dows[it].missed * 10 >= dows[it].planned * 4 }
            .sortedByDescending { dows[it].missed.toDouble() / dows[it].planned }
            .take(2)
        for (d in weak) {
            val usual = usualHour(hoursByDow[d].orEmpty())
            val axe = usual?.let { ". Quand tu y vas, c'est vers $it h." } ?: "."
            out.add(Line(
                "Le ${dayNames[d]}, tu rates souvent : ${dows[d].missed} séance${if (dows[d].missed > 1) "s" else ""} ratée${if (dows[d].missed > 1) "s" else ""} sur ${dows[d].planned} prévue${if (dows[d].planned > 1) "s" else ""}$axe",
                Tone.WARN,
            ))
        }

        // ── 3. Ton jour le plus régulier (si un jour ressort nettement).
        val regular = (0..6)
            .filter { it !in weak && dows[it].planned >= 3 && (dows[it].planned - dows[it].missed) * 4 >= dows[it].planned * 3 }
            .maxWithOrNull(
                compareBy<Int> { (dows[it].planned - dows[it].missed).toDouble() / dows[it].planned }
                    .thenBy { dows[it].planned }
            )
        if (regular != null) {
            val done = dows[regular].planned - dows[regular].missed
            out.add(Line(
                "Ton jour le plus régulier : le ${dayNames[regular]} (" +
                    "$done séance${if (done > 1) "s" else ""} faite${if (done > 1) "s" else ""} " +
                    "sur ${dows[regular].planned} prévue${if (dows[regular].planned > 1) "s" else ""}).",
                Tone.GOOD,
            ))
        }

        // This requires n ≥ MIN_SEANCES so the message never appears next to the "not enough
        // sessions" line.
        if (weak.isEmpty() && regular == null && dows.sumOf { it.planned } == 0 && n >= MIN_SEANCES) {
            out.add(Line("Aucune séance prévue sur cette période : ajoute ton programme pour voir les jours que tu rates."))
        }
        return out
    }

    /** Nom du jour (index ISO). */
    fun dayName(d: DayOfWeek): String = dayNames[d.value - 1]
}
