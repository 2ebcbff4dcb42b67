package com.braretix.coachsante.cloud

/**
 * Trie les échantillons Apple par début croissant.
 */
class AppleHcSyncStartComparator : Comparator<AppleLink.Sample> {
    /**
     * Only the start is compared, so samples with equal starts tie.
     */
    override fun compare(a: AppleLink.Sample, b: AppleLink.Sample) =
        compareValues(a.start, b.start)
}
