package com.braretix.coachsante.alarm

import com.braretix.coachsante.scoring.HrSample
import com.braretix.coachsante.scoring.SleepSummary
import com.braretix.coachsante.scoring.StageSeg
import kotlin.math.ceil
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Comble la partie d'une nuit que la montre n'a PAS mesurée : après la fin de nuit
 * montre, le téléphone continue d'enregistrer son activité. On reconstruit la fin
 * de nuit à la mode Actigraphy (mouvement → éveillé, immobile → sommeil).
 *
 * Évite le double compte : ne s'applique que s'il y a un trou montre, et n'ajoute
 * que les minutes postérieures à la fin de nuit montre.
 */
object PhoneNightFill {

    /** Seuil d'activité à partir duquel un échantillon compte comme mouvement. */
    const val MOVE = 0.10f
    /** Écart minimal (min) entre la fin montre et le dernier échantillon téléphone. */
    const val MIN_GAP_MIN = 30
    /** Minutes minimales de sommeil ajoutées pour retenir la nuit. */
    const val MIN_ADD_MIN = 20
    /**
     * Each phone sample counts as half a minute, so 40 asleep samples give 20 minutes, exactly
     * MIN_ADD_MIN.
     */
    private const val EPOCH_MIN = 0.5
    // Part REM estimée du sommeil ajouté.
    private const val REM_SHARE = 0.30

    fun complete(
        sl: SleepSummary,
        phone: List<Epoch>,
        hr: List<HrSample>,
        alarmAt: Long? = null
    ): SleepSummary? {
        // A summary that was already filled has phoneFromMs set, so the fill is never applied
        // twice.
        if (sl.phoneFromMs != null) return null
        val ep = phone.sortedBy { it.t }
        if (ep.size < 2 || ep.first().t > sl.end) return null

        // Fin de la fenêtre : au plus tard l'heure de réveil + 10 min.
        val stop = alarmAt?.plus(10 * 60_000L) ?: Long.MAX_VALUE
        var last = ep.indexOfLast { it.t <= stop }
        val first = ep.indexOfFirst { it.t > sl.end }
        if (first < 0 || last < first) return null
        if ((ep[last].t - sl.end) / 60_000L < MIN_GAP_MIN) return null // trou montre trop court

        // La montre ne doit plus rien avoir mesuré après sa fin de nuit.
        if (!watchStopped(sl.end, ep[last].t, hr)) return null

        // Repos final durable (60 échantillons ou plus, activité quasi nulle,
        // téléphone posé à plat) : on le retire de la fenêtre.
        var flat = 0
        // Counts near-motionless samples backwards from the window end; a run shorter than 60
        // samples is kept.
        while (last - flat >= first && ep[last - flat].activity < 0.020000001f) flat++
        if (flat >= 60) last -= flat
        if (last < first) return null

        val gap = ep.subList(first, last + 1)
        if (!measured(gap)) return null

        // Actigraphy évalué sur la fenêtre complète, puis on ne conserve que le trou montre.
        val raw = BooleanArray(gap.size) { i -> Actigraphy.asleep(ep, first + i) }
        // Fermeture des micro-éveils : un échantillon d'éveil isolé entouré de
        // sommeil compte comme sommeil.
        val asleep = BooleanArray(gap.size) { i ->
            raw[i] || (i - 1 in raw.indices && raw[i - 1] && i + 1 in raw.indices && raw[i + 1])
        }

        // Fin estimée = dernier échantillon endormi. Ce qui suit n'est pas du sommeil.
        val endIdx = asleep.indexOfLast { it }
        if (endIdx < 0) return null
        // Only asleep samples up to the last one count, so trailing wake adds nothing.
        val asleepMin = asleep.take(endIdx + 1).count { it }
        val addMin = (asleepMin * EPOCH_MIN).roundToInt()
        if (addMin < MIN_ADD_MIN) return null

        val wakeMs = gap[endIdx].t
        // Example: a 90-minute gap with 100 asleep samples gives addMin 50 and 40 awake minutes;
        // awake is clamped at zero.
        val gapMin = ((wakeMs - sl.end) / 60_000).toInt()

        fun rel(t: Long) = ((t - sl.start) / 60_000).toInt()

        // Découpe de la fin estimée (fin montre → réveil estimé) en segments
        // sommeil (2) / éveil (0).
        val seg = ArrayList<StageSeg>()
        var st = sl.end
        // The first segment starts at the watch end, not at the first phone sample, so no minute
        // is lost between them.
        var stage = if (asleep[0]) 2 else 0
        for (i in 1..endIdx) {
            val s = if (asleep[i]) 2 else 0
            if (s != stage) {
                seg.add(StageSeg(rel(st), rel(gap[i - 1].t), stage))
                st = gap[i - 1].t
                stage = s
            }
        }
        seg.add(StageSeg(rel(st), rel(wakeMs), stage))

        // Example: addMin 50 gives 15 REM and 35 light; REM and light stay null when the watch
        // gave none.
        val addRem = (addMin * REM_SHARE).roundToInt()
        val shift = ((wakeMs - sl.wake) / 60_000).toInt()

        // Segments ajoutés (segments vides écartés) à la suite de ceux de la montre.
        val mergedSegs = sl.segments + seg.filter { it.e > it.s }
        return sl.copy(
            end = wakeMs,
            wake = wakeMs,
            inBedMin = sl.inBedMin + gapMin,
            asleepMin = sl.asleepMin + addMin,
            awakeMin = sl.awakeMin + (gapMin - addMin).coerceAtLeast(0),
            remMin = sl.remMin?.plus(addRem),
            lightMin = sl.lightMin?.plus(addMin - addRem),
            segments = mergedSegs,
            wakeLocalMin = if (sl.wakeLocalMin >= 0) Math.floorMod(sl.wakeLocalMin + shift, 1440) else -1,
            phoneFromMs = sl.end,
            phoneMin = addMin
        )
    }

    /** La tranche téléphone contient-elle un vrai signal (mesures cardiaques ou mouvements) ? */
    fun measured(gap: List<Epoch>): Boolean {
        if (gap.size < 2) return false
        val hours = (gap.last().t - gap.first().t) / 3_600_000.0
        val moved = gap.count { it.activity >= MOVE }
        val withHr = gap.count { it.hr != null }
        // Capteur vivant : assez de mesures cardiaques OU assez de mouvements.
        return withHr >= gap.size / 3 || moved >= maxOf(2, ceil(hours).toInt())
    }

    /** Vrai si aucune mesure montre entre fin + 2 min et min(fin téléphone, fin + 1 h). */
    fun watchStopped(end: Long, phoneEnd: Long, hr: List<HrSample>): Boolean {
        // A two-minute grace follows the watch end, and the check never looks more than one hour
        // past it.
        val until = min(phoneEnd, end + 3_600_000L)
        return !hr.any { it.time in (end + 2 * 60_000L)..until }
    }
}
