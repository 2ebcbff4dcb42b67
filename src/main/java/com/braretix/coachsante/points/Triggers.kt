/*
 * Runs each point trigger against one context and concatenates their results, so generation
 * requests and stale marks keep the order of the trigger list.
 */
package com.braretix.coachsante.points

/**
 * Ordre d'évaluation des déclencheurs.
 */
object Triggers {
    /**
     * The order of this list sets the order of entries in the merged result of evaluate.
     */
    val ALL: List<PointTrigger> = listOf(
        SleepEndTrigger(),
        WorkoutEndTrigger(),
        ScheduledTrigger(),
        WeeklyTrigger(),
        FollowUpTrigger(),
        MonthlyTrigger(),
    )

    /**
     * Sous-ensemble des déclencheurs : hebdomadaire, suivi et mensuel.
     */
    val ACTIVE: List<PointTrigger> = listOf(WeeklyTrigger(), FollowUpTrigger(), MonthlyTrigger())

    /**
     * Starts from an empty result, so an empty list yields nothing; entries from different
     * triggers are appended, never merged or deduplicated.
     */
    fun evaluate(ctx: TriggerContext, triggers: List<PointTrigger> = ALL): TriggerResult =
        triggers.fold(TriggerResult()) { acc, t -> acc + t.check(ctx) }
}
