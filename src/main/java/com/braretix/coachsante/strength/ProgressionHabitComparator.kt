package com.braretix.coachsante.strength

import kotlin.comparisons.compareValues

/** Trie les séances de la plus récemment démarrée à la plus ancienne. */
class ProgressionHabitComparator : Comparator<WorkoutSession> {
    /**
     * Swapped arguments put the newest first. A null start sorts after every dated session.
     */
    override fun compare(a: WorkoutSession, b: WorkoutSession): Int = compareValues(b.startedAt, a.startedAt)
}
