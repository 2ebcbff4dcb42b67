package com.braretix.coachsante.strength

import com.braretix.coachsante.scoring.HrSample
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Fréquence cardiaque de chaque série de musculation : montée pendant l'effort et récupération
 * entre les séries.
 *
 * Début de l'effort : s'il a été chronométré, il est exact ; sinon on le retrouve au creux qui
 * précède la montée de FC, ou à défaut on l'estime (~3 s/rep, borné à 15–120 s), et la série est
 * signalée « durée estimée » à l'analyste.
 */
object SetHeartRate {

    data class SetHr(
        val exercise: String,
        val exerciseUid: String,
        val setIndex: Int,
        val label: String,            // « 10 × 20 kg » / « 12 · 30 s » / « 12 »
        val setUid: String,
        val start: Long,
        val end: Long,
        val atStart: Int?,            // FC au début de l'effort
        val avg: Int?,
        val peak: Int?,
        val rise: Int?,               // pic − FC de départ → la « hausse cardio » de la série
        val restEnd: Int?,            // FC à la fin du repos
        val restDrop: Int?,
        val restSec: Int?,
        /** FC ~60 s APRÈS l'effort (récupération), absente si le repos a duré moins de 60 s. */
        val after60: Int? = null,
        /** true si le début de l'effort n'a pas été chronométré (déduit de la FC ou estimé) → à signaler à l'analyste. */
        val estimated: Boolean,
    )

    /** Moyennes par exercice (toutes ses séries). */
    data class ExerciseHr(
        val exercise: String,
        val sets: Int,
        val avgPeak: Int?,
        val maxPeak: Int?,
        val avgRise: Int?,
        val avgRestDrop: Int?,
    )

    private const val LAG_MS = 20_000L // marge gardée après la fin de l'effort

    /**
     * Sets are grouped by exercise uid, and the name shown comes from the first set.
     */
    fun byExercise(sets: List<SetHr>): List<ExerciseHr> =
        sets.groupBy { it.exerciseUid }.values.map { list ->
            ExerciseHr(
                exercise = list.first().exercise,
                sets = list.size,
                avgPeak = list.mapNotNull { it.peak }.average0(),
                maxPeak = list.mapNotNull { it.peak }.maxOrNull(),
                avgRise = list.mapNotNull { it.rise }.average0(),
                avgRestDrop = list.mapNotNull { it.restDrop }.average0(),
            )
        }

    fun analyze(s: WorkoutSession, hr: List<HrSample>): List<SetHr> {
        // Sorting by time lets at() treat lastOrNull and firstOrNull as the nearest sample before
        // or after.
        val samples = hr.sortedBy { it.time }
        if (samples.isEmpty()) return emptyList()

        val done = s.exercises.flatMap { ex ->
            ex.sets.mapIndexedNotNull { si, set ->
                if (set.state == SetState.DONE && set.endedAt != null) Triple(ex, si, set) else null
            }
        }.sortedBy { it.third.endedAt }

        val out = mutableListOf<SetHr>()
        var prevEnd: Long? = null
        for ((e, i, st) in done) {
            val end = st.endedAt!!
            // A start counts as timed only if it is more than 5 s before the end; a later start is
            // treated as no timing, and the set's start is then found from heart rate or
            // estimated.
            val chrono = st.startedAt?.let { it < end - 5_000 } == true // vrai chrono d'effort
            // Durée de repli : secondes chronométrées, sinon ~3 s par répétition, bornée à 15–120 s.
            val estSeconds = st.seconds ?: ((st.reps ?: st.targetReps) * 3)
            val estEffort = estSeconds.coerceIn(15, 120) * 1000L
            // Recherche de la montée : au plus 3 min avant la fin, et 10 s après la série précédente.
            val floorStart = maxOf(end - 180_000L, (prevEnd ?: Long.MIN_VALUE) + 10_000)
            val start: Long
            val estimated: Boolean
            if (chrono) {
                start = st.startedAt!!; estimated = false
            } else {
                start = climbStart(samples, floorStart, end)
                    ?: maxOf(end - estEffort, prevEnd ?: Long.MIN_VALUE)
                estimated = true
            }
            // The window runs LAG_MS past the end because the peak lags behind the effort.
            val effWin = window(samples, start, end + LAG_MS)
            val atStart = at(samples, start)
            val peak = effWin.maxOrNull()?.roundToInt()
            val rise = if (atStart != null && peak != null) peak - atStart else null
            val restStart = st.restEndedAt
                ?: done.firstOrNull { it.third.endedAt!! > end }
                    ?.let { it.third.startedAt?.takeIf { t -> t > end } ?: (it.third.endedAt!! - estEffort) }
            val restEnd = restStart?.let { at(samples, it) }
            val restDrop = if (peak != null && restEnd != null) peak - restEnd else null
            // Rest lengths outside 1–1800 s are dropped; for example 90 500 ms gives 90.
            val restSec = restStart?.let { ((it - end) / 1000).toInt() }?.takeIf { it in 1..1800 }
            // Récupération ≈ 60 s après la FIN (aucune mesure si le repos est plus court).
            val after60 = if (restStart != null && restStart - end < 60_000L) null else at(samples, end + 60_000L)
            out += SetHr(e.name, e.uid, i + 1, "${st.reps ?: st.targetReps}" +
                (st.weight?.takeIf { it > 0.0 }?.let { " × ${fmt(it)} kg" } ?: "") +
                (st.seconds?.let { " · ${it} s" } ?: ""),
                st.uid, start, end, atStart, effWin.takeIf { it.isNotEmpty() }?.average()?.roundToInt(), peak, rise, restEnd, restDrop, restSec, after60, estimated)
            prevEnd = end
        }
        return out
    }

    /** L'échauffement chiffré (s'il existe). */
    fun warmupFacts(s: WorkoutSession, hr: List<HrSample>): String? {
        val a = s.warmupStartedAt ?: return null
        // Without a warm-up end, the session end closes the warm-up.
        val b = s.warmupEndedAt ?: (s.endedAt ?: return null)
        // A warm-up shorter than 30 s gives no line.
        if (b - a < 30_000L) return null
        val w = window(hr.sortedBy { it.time }, a, b)
        val avg = String.format(Locale.FRENCH, "%.1f", (b - a) / 60_000.0)
        val hrStats = if (w.isNotEmpty()) ", FC moy. ${w.average().roundToInt()} bpm, max ${w.max().roundToInt()}" else ""
        return "Échauffement : $avg min$hrStats"
    }

    /** Rend la séance en **repères chiffrés condensés** pour l'analyste. */
    fun facts(sets: List<SetHr>): String = buildString {
        if (sets.isEmpty()) {
            append("Pas de fréquence cardiaque de la montre pendant cette séance.")
            return@buildString
        }
        for (ex in byExercise(sets))
            appendLine("${ex.exercise} : pic moyen ${ex.avgPeak ?: "?"} bpm (max ${ex.maxPeak ?: "?"}), hausse moyenne +${ex.avgRise ?: "?"}, baisse au repos \u2212${ex.avgRestDrop ?: "?"}")
        for (p in sets)
            append("- ${p.exercise} série ${p.setIndex} (${p.label})${if (p.estimated) " [durée estimée]" else ""} : départ ${p.atStart ?: "?"} → pic ${p.peak ?: "?"} bpm (moy. ${p.avg ?: "?"})")
                .also { if (p.restEnd != null) append(", fin du repos ${p.restEnd} bpm (\u2212${p.restDrop ?: "?"} en ${p.restSec ?: "?"} s)") }
                .appendLine()
    }.trimEnd()

    /**
     * Retrouve le début réel de la montée de FC d'une série : dernier échantillon proche (≤ 3 bpm)
     * du creux qui précède le pic, si la montée atteint au moins 6 bpm.
     */
    fun climbStart(samples: List<HrSample>, from: Long, end: Long): Long? {
        // The extra 5 s beyond the LAG_MS margin lets a peak just after the effort window still be
        // found.
        val w = samples.filter { it.time in from..(end + LAG_MS + 5_000) }
        if (w.size < 3) return null
        val peak = w.maxBy { it.bpm }
        val pre = w.filter { it.time <= peak.time }
        if (pre.isEmpty()) return null
        val floor = pre.minOf { it.bpm }
        val pb = pre.last { it.bpm <= floor + 3 } // dernier point encore au niveau du creux avant la montée
        // Example: a trough of 95 and a peak of 130 give a start at the last point at or below 98
        // before the peak.
        if (peak.bpm - floor < 6) return null
        if (pb.time >= peak.time) return null
        return pb.time
    }

    private fun window(hr: List<HrSample>, from: Long, to: Long): List<Double> =
        hr.filter { it.time in from..to }.map { it.bpm }

    /** FC au dernier échantillon des 45 s précédant t, sinon au premier des 15 s suivantes. */
    private fun at(hr: List<HrSample>, t: Long): Int? =
        hr.lastOrNull { it.time in (t - 45_000)..t }
            ?.bpm?.roundToInt()
            ?: hr.firstOrNull { it.time in t..(t + 15_000) }?.bpm?.roundToInt()

    private fun List<Int>.average0(): Int? = if (isEmpty()) null else average().roundToInt()

    /**
     * 20.0 gives "20"; 22.5 gives "22,5" with the French locale.
     */
    private fun fmt(v: Double): String = if (v % 1.0 == 0.0) v.toInt().toString() else String.format(Locale.FRENCH, "%.1f", v)
}
