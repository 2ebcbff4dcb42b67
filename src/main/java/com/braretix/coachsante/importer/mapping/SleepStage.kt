package com.braretix.coachsante.importer.mapping

import java.time.Instant

/** Une phase de sommeil. */
data class SleepStage(
    val start: Instant,
    val end: Instant,
    val type: Int,   // 1=awake, 2=asleep, 4=core, 5=deep, 6=rem
)
