package com.braretix.coachsante.notify

/** Un épisode de fréquence cardiaque élevée entre [start] et [end] (en ms). */
data class HeartEpisode(
    val start: Long,
    val end: Long,
    val avgBpm: Int,
    val peakBpm: Int,
    val normalBpm: Int,
) {
    /**
     * Whole minutes, truncated: 150_000 ms gives 2; end before start goes negative.
     */
    val minutes: Int get() = ((end - start) / 60_000L).toInt()
    val delta: Int get() = avgBpm - normalBpm
}
