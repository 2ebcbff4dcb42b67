/*
 * Sleep session bounds with an optional score, which SamsungConvert keeps only within 1..100.
 */
package com.braretix.coachsante.data.samsung

data class SamsungSleepPoint(val start: Long, val end: Long, val score: Int?)
