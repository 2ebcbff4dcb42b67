/*
 * Cuts the time series in a RawData down to a time window, using binary search over lists sorted
 * by timestamp. window checks each series and sorts it only if needed. It then takes the slice
 * whose start lies in [from − 24h, to) with two lower-bound searches, and drops entries that ended
 * before from. sortedByTime returns a RawData with every series sorted, so passing assumeSorted =
 * true to window afterwards skips the per-series check. zoneMarks and writes pass through both
 * functions unchanged.
 */
package com.braretix.coachsante.scoring

/** Index of the first element whose time is not less than [x]; the list must be sorted by [time]. */
fun <T> List<T>.lowerBound(x: Long, time: (T) -> Long): Int {
    var lo = 0
    // hi is exclusive, so the result is size when every time is below x, and 0 for an empty list.
    var hi = size
    while (lo < hi) {
        // ushr 1 halves the sum as unsigned, so the midpoint stays non-negative even if lo + hi
        // overflows Int.
        val mid = (lo + hi) ushr 1
        // Elements equal to x go left, so ties give the first match: times [1, 3, 3, 5] with x = 3
        // return 1.
        if (time(this[mid]) < x) lo = mid + 1 else hi = mid
    }
    return lo
}

fun <T> List<T>.sliceSorted(from: Long, to: Long, time: (T) -> Long): List<T> {
    // Both ends use lowerBound, so the slice is half-open [from, to): times [1, 3, 3, 5] with from
    // = 3 and to = 5 give indices 1 until 3. from must not exceed to, or subList throws.
    val lo = lowerBound(from, time); val hi = lowerBound(to, time)
    return subList(lo, hi)
}

fun <T> List<T>.isSortedBy(time: (T) -> Long): Boolean {
    for (i in 1 until size) {
        // Equal neighbours count as sorted, and lists of zero or one element return true.
        if (time(this[i]) < time(this[i - 1])) return false
    }
    return true
}

/** Clips every series to entries starting in [from − 24h, to) whose end is at or after [from]. */
fun RawData.window(from: Long, to: Long, assumeSorted: Boolean = false): RawData {
    fun <T> clip(list: List<T>, time: (T) -> Long, endTime: (T) -> Long = time): List<T> {
        // The sort is skipped when the check passes, and sortedBy is stable for equal times.
        val sorted = if (assumeSorted || list.isSortedBy(time)) list else list.sortedBy(time)
        // The 86_400_000 ms lower bound lets an interval that began up to 24 h before from still
        // count if it ends at or after from. For point series endTime is time, so the filter
        // leaves [from, to). Intervals starting earlier than that are dropped even when they
        // overlap.
        return sorted.sliceSorted(from - 86_400_000L, to, time).filter { endTime(it) >= from }
    }
    // Point series: clip(list) { it.time }, the trailing lambda being the time.
    fun <T> clip(list: List<T>, time: (T) -> Long): List<T> = clip(list, time, time)
    return RawData(
        hr = clip(hr) { it.time },
        restingHr = clip(restingHr) { it.time },
        hrv = clip(hrv) { it.time },
        spo2 = clip(spo2) { it.time },
        respiratory = clip(respiratory) { it.time },
        skinTempDelta = clip(skinTempDelta, { it.start }, { it.end }),
        vo2max = clip(vo2max) { it.time },
        weight = clip(weight) { it.time },
        height = clip(height) { it.time },
        bodyFat = clip(bodyFat) { it.time },
        leanMass = clip(leanMass) { it.time },
        sleeps = clip(sleeps, { it.start }, { it.end }),
        workouts = clip(workouts, { it.start }, { it.end }),
        steps = clip(steps, { it.start }, { it.end }),
        stepsFine = clip(stepsFine, { it.start }, { it.end }),
        activeKcal = clip(activeKcal, { it.start }, { it.end }),
        totalKcal = clip(totalKcal, { it.start }, { it.end }),
        distance = clip(distance, { it.start }, { it.end }),
        floors = clip(floors, { it.start }, { it.end }),
        extras = clip(extras, { it.start }, { it.end }),
        zoneMarks = zoneMarks,
        writes = writes,
    )
}

/** Ensure every time-series field is sorted by its time anchor. */
fun RawData.sortedByTime(): RawData = RawData(
    hr = hr.sortedBy { it.time },
    restingHr = restingHr.sortedBy { it.time },
    hrv = hrv.sortedBy { it.time },
    spo2 = spo2.sortedBy { it.time },
    respiratory = respiratory.sortedBy { it.time },
    skinTempDelta = skinTempDelta.sortedBy { it.start },
    vo2max = vo2max.sortedBy { it.time },
    weight = weight.sortedBy { it.time },
    height = height.sortedBy { it.time },
    bodyFat = bodyFat.sortedBy { it.time },
    leanMass = leanMass.sortedBy { it.time },
    sleeps = sleeps.sortedBy { it.start },
    workouts = workouts.sortedBy { it.start },
    steps = steps.sortedBy { it.start },
    stepsFine = stepsFine.sortedBy { it.start },
    activeKcal = activeKcal.sortedBy { it.start },
    totalKcal = totalKcal.sortedBy { it.start },
    distance = distance.sortedBy { it.start },
    floors = floors.sortedBy { it.start },
    extras = extras.sortedBy { it.start },
    zoneMarks = zoneMarks,
    writes = writes,
)
