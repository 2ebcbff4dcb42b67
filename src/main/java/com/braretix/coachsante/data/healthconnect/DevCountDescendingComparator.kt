/*
 * Orders HcScan.Dev values by descending count by comparing b before a.
 */
package com.braretix.coachsante.data.healthconnect

import java.util.Comparator

private class DevCountDescendingComparator : Comparator<HcScan.Dev> {
    override fun compare(a: HcScan.Dev, b: HcScan.Dev): Int = compareValues(b.count, a.count)
}
