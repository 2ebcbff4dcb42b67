/*
 * Wake-goal message values, with a French remaining-steps phrase.
 */
package com.braretix.coachsante.notify

data class WakeGoalFacts(
    val kind: Kind,
    val time: String,
    val target: String,
    val held: Int,
    val of: Int,
    val moved: Int,
    val step: Int,
    val stepsLeft: Int,
) {
    /**
     * Counts of zero or below also read as the last step.
     */
    val left: String get() = if (stepsLeft <= 1) "une dernière marche" else "$stepsLeft marches"
    enum class Kind { FULL, PARTIAL, KEPT, REACHED }
}
