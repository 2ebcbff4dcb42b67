package com.braretix.coachsante.importer.mapping

import java.time.Duration
import java.time.Instant
import java.util.TreeMap

/**
 * Regroupe les échantillons de fréquence cardiaque en blocs temporels de [window] (1 h par défaut).
 *
 * Tolère le désordre : les échantillons sont classés par fenêtres et un bloc n'est émis qu'une fois
 * [lateness] écoulée après le temps le plus tardif vu sur SA SOURCE. Ce qui reste part au
 * prochain [flushAll].
 *
 * Le regroupement est PAR SOURCE : deux sources ne sont jamais mélangées dans un même bloc.
 */
class HeartRateGrouper(
    private val window: Duration = Duration.ofHours(1),
    private val lateness: Duration = Duration.ofHours(6),
) {
    private class SourceBuffer {
        val windows = TreeMap<Long, MutableList<HrSample>>()
        var maxTime: Instant = Instant.MIN
    }

    private val buffers = HashMap<String, SourceBuffer>()
    /**
     * Only whole seconds are kept, so window must be at least one second or floorDiv divides by
     * zero.
     */
    private val windowSeconds = window.seconds

    /**
     * Intègre un échantillon. Retourne les blocs désormais complets pour cette source (souvent
     * aucun).
     */
    fun add(sourceName: String, sample: HrSample): List<HrChunk> {
        val buffer = buffers.getOrPut(sourceName) { SourceBuffer() }
        // floorDiv, not /, keeps times before 1970 in the right window: with 3600 s, epoch second
        // -1 gets key -1, not 0.
        val key = Math.floorDiv(sample.time.epochSecond, windowSeconds)
        buffer.windows.getOrPut(key) { mutableListOf() }.add(sample)
        if (sample.time.isAfter(buffer.maxTime)) buffer.maxTime = sample.time

        // A window is emitted once its end is at most maxTime minus lateness. With 1 h and 6 h,
        // the 10:00–11:00 block leaves when a sample at 17:00 or later arrives from the same
        // source.
        val horizon = buffer.maxTime.minus(lateness).epochSecond
        val out = mutableListOf<HrChunk>()
        while (buffer.windows.isNotEmpty()) {
            val firstKey = buffer.windows.firstKey()
            val windowEndSeconds = (firstKey + 1) * windowSeconds
            if (windowEndSeconds > horizon) break // le bloc le plus ancien n'est pas encore mûr
            // A sample whose window was already emitted recreates that key, so it leaves at once
            // as an extra chunk for the same window.
            out.add(build(sourceName, buffer.windows.remove(firstKey)!!))
        }
        return out
    }

    /** Vide tout ce qui reste, source après source dans l'ordre des noms. */
    fun flushAll(): List<HrChunk> {
        val out = mutableListOf<HrChunk>()
        // Sorting makes the output order independent of HashMap iteration order.
        for ((source, buffer) in buffers.entries.sortedBy { it.key }) {
            buffer.windows.values.forEach { out.add(build(source, it)) } // déjà trié par clé
            buffer.windows.clear()
        }
        buffers.clear()
        return out
    }

    /** Plus petit ordinal encore détenu en mémoire, ou null si rien n'est en attente. */
    fun minBufferedOrdinal(): Long? =
        buffers.values.flatMap { it.windows.values.flatten() }.minOfOrNull { it.ordinal }

    private fun build(sourceName: String, samples: MutableList<HrSample>): HrChunk {
        // Tri par instant, puis par ordre du fichier pour les égalités.
        samples.sortWith(compareBy({ it.time }, { it.ordinal }))
        // On ne garde que la première mesure de chaque instant ; les autres sont comptées.
        val unique = ArrayList<HrSample>(samples.size)
        var dropped = 0
        for (s in samples) {
            if (unique.isNotEmpty() && unique.last().time == s.time) dropped++ else unique.add(s)
        }
        return HrChunk(sourceName, unique, dropped)
    }
}
