/*
 * Checks WatchDetect.detect as a pure function. Its inputs are nearby Wear node names, Health
 * Connect sources with their last sample times, companion apps and paired devices. It returns the
 * watch cards in order, each with a kind, a name, an ok flag and the time of its last data.
 */
package com.braretix.coachsante.wear

import org.junit.Assert.assertEquals
import org.junit.Test

/** X3: the watches found from a nearby Wear node, Health Connect sources and companion apps. */
class WatchDetectTest {
    /**
     * A fixed epoch time in milliseconds; hour is 3 600 000 ms.
     */
    private val now = 1_780_000_000_000L
    private val hour = 3_600_000L

    @Test fun nearbyGalaxyTakesItsSamsungDataAndCompanionWatchKeepsItsOwnCard() {
        val found = WatchDetect.detect(
            appleLinked = false, appleLastSample = null,
            nodes = listOf("Galaxy Watch7 (ABCD)"),
            sources = listOf(
                SeenSource("com.sec.android.app.shealth", now - hour),
                SeenSource("com.withings.wiscale2", now - 72 * hour),
                SeenSource("com.fitbit.FitbitMobile", now - 40 * 24 * hour), // older than 30 days: ignored
            ),
            now = now,
            companions = mapOf("com.withings.wiscale2" to "Withings"),
            devices = listOf(SeenDevice("com.withings.wiscale2", "ScanWatch 2", true)),
        )
        // The nearby node's watch comes first, with data one hour old and ok true. The
        // companion-listed device follows as OTHER with ok false, its source last seen 72 hours
        // ago. The 40-day-old source yields no card.
        assertEquals(listOf(WatchKind.GALAXY to true, WatchKind.OTHER to false), found.map { it.kind to it.ok })
        assertEquals(listOf("Galaxy Watch7 (ABCD)", "ScanWatch 2"), found.map { it.name })
        // The first card's last data is the one-hour-old sample from the source matched to the
        // node.
        assertEquals(now - hour, found[0].lastData)
    }
}
