/*
 * Declares the wording methods, each turning the facts or counts it is given into a
 * KeyNotify.Message; detectors such as UnusualHeart produce inputs like HeartEpisode, and an
 * implementation only phrases them.
 */
package com.braretix.coachsante.notify

/**
 * The notification wordings, behind an interface. Methods return [KeyNotify.Message].
 */
interface Voice {
    fun bedtimeStreak(nights: Int): KeyNotify.Message
    fun illness(markers: String?): KeyNotify.Message
    fun morning(f: MorningFacts): KeyNotify.Message
    fun evening(f: EveningFacts): KeyNotify.Message
    fun energyLow(f: EnergyFacts): KeyNotify.Message
    fun sessionReminder(f: SessionFacts): KeyNotify.Message
    fun journal(filled: Int): KeyNotify.Message
    fun travelAway(utc: String, shift: String): KeyNotify.Message
    fun travelReturn(city: String): KeyNotify.Message
    fun bestRecovery(f: BestFacts): KeyNotify.Message
    fun morphoReminder(days: Int): KeyNotify.Message
    fun workout(f: WorkoutFacts): KeyNotify.Message
    fun sleepless(): KeyNotify.Message
    fun watchData(session: String): KeyNotify.Message
    fun aiReply(preview: String): KeyNotify.Message
    fun sleepDebt(f: DebtFacts): KeyNotify.Message
    fun wakeGoal(f: WakeGoalFacts): KeyNotify.Message
    fun lateCoffee(f: CoffeeFacts): KeyNotify.Message
    fun lateScreen(f: LateScreenFacts): KeyNotify.Message
    /**
     * Night and day heart episodes arrive as the same HeartEpisode type, so an implementation
     * tells them apart only by which of these two methods is called.
     */
    fun nightHeart(e: HeartEpisode, variant: Int): KeyNotify.Message
    fun unusual(e: HeartEpisode, variant: Int): KeyNotify.Message
}
