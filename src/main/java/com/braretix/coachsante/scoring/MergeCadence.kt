package com.braretix.coachsante.scoring

/**
 * Prévision de la prochaine synchro de la montre.
 *
 * Les données de la montre arrivent en blocs ; c'est le rythme observé des
 * écritures qui sert de cadence.
 *
 * Pur (sans Android).
 */
object MergeCadence {

    const val PACKAGE = "com.mergecorp.mergeandroid"

    /** Écriture à ≤ 2 min de la précédente => même synchronisation (éclatée). */
    private const val SAME_BATCH_MS = 2 * 60_000L

    data class Estimate(
        /** Dernier envoi (fin de la dernière synchronisation). */
        val last: Long,
        /** Cadence médiane entre synchros, en ms — null si pas assez de données. */
        val intervalMs: Long?,
        /** Prochaine synchro prévue — null si cadence inconnue. */
        val next: Long?,
    )

    /**
     * Regroupe les écritures en « synchros » (épisodes de synchronisation).
     * @param writes horodatages bruts des enregistrements Merge (triés ou non)
     */
    fun batches(writes: List<Long>): List<Long> {
        val out = ArrayList<Long>()
        for (t in writes.sorted()) {
            // Each write is compared with the batch's latest write, so writes under 2 min apart
            // chain: 0, 90 s and 180 s make one batch ending at 180 s.
            if (out.isEmpty() || t - out.last() > SAME_BATCH_MS) out += t
            else out[out.lastIndex] = t // même synchro : on garde la dernière écriture
        }
        return out.takeLast(80) // seules les synchros récentes sont gardées
    }

    /** Cadence + prévision. */
    fun estimate(batches: List<Long>, now: Long): Estimate? {
        val last = batches.filter { it <= now }.maxOrNull() ?: return null
        val gaps = batches.filter { now - it <= 24 * 3_600_000L }.sorted()
            .zipWithNext { a, b -> b - a }
            .filter { it in 3 * 60_000L..3 * 3_600_000L } // écarts plausibles seulement
            .sorted()
        // With fewer than two plausible gaps, only the last send is reported.
        if (gaps.size < 2) return Estimate(last, null, null)
        // Even counts take the upper middle: gaps of 10, 20, 30 and 40 min give 30 min.
        val interval = gaps[gaps.size / 2] // médiane : robuste à une synchro ratée
        var next = last + interval
        // With last 0, interval 30 min and now 70 min, 60 min is over 5 min past, so next becomes
        // 90 min.
        while (next < now - 5 * 60_000L) next += interval // au plus 5 min dans le passé
        return Estimate(last, interval, next)
    }

    /** Ligne lisible pour l'écran, ou null si rien à montrer. */
    fun label(e: Estimate?, now: Long): String? {
        if (e == null) return null
        // A last send after now is shown as just now.
        val ago = ((now - e.last) / 60_000).coerceAtLeast(0)
        val agoTxt = if (ago < 1) "à l'instant" else "il y a ${dur(ago)}"
        val next = e.next
        return if (next != null) {
            val inMin = (next - now) / 60_000
            if (inMin <= 0) "Synchro de la montre imminente · dernier envoi $agoTxt"
            else "Prochaine synchro de la montre dans ~${dur(inMin)} · dernier envoi $agoTxt"
        } else {
            "Dernier envoi de la montre $agoTxt"
        }
    }

    private fun dur(min: Long) = if (min < 60) "$min min"
    else "${min / 60} h ${"%02d".format(min % 60)}"
}
