/*
 * Maps persona keys to notification voices. of(mix, seed) takes the primary voice from a
 * PersonaMix and, when the seeded draw gives another persona, wraps both in Drawn. Drawn keeps
 * sick mornings and health alerts in the primary voice and routes its other overrides through the
 * drawn one. mix reads the stored mix and falls back to a FRIEND-only mix on failure; current
 * chains mix, then of.
 */
package com.braretix.coachsante.notify

import com.braretix.coachsante.ai.IntelligenceStore
import com.braretix.coachsante.ai.Persona
import com.braretix.coachsante.ai.PersonaMix
import com.braretix.coachsante.data.db.AppDatabase

/**
 * Table persona → voix des notifications.
 */
object PersonaVoice {

    /**
     * Keys shared with VOICES, which of(p) looks up through the Persona's name.
     */
    const val CHEER = "CHEER"
    const val GHOST_PREVIEW = "Ouvre la conversation pour lire sa réponse."
    const val SAGE = "SAGE"
    const val TEASE = "TEASE"
    const val ZEN = "ZEN"

    /** Les huit voix, par clé de persona. */
    val VOICES: Map<String, Voice> = linkedMapOf(
        "FRIEND" to Compagnon,
        "GUARDIAN" to Protecteur,
        "ANALYST" to Scientifique,
        "COACH" to General,
        TEASE to Taquin,
        ZEN to Zen,
        CHEER to Supporter,
        SAGE to Sage
    )

    /**
     * Any key without an entry falls back to Compagnon, so both lookups always return a voice.
     */
    fun of(p: Persona): Voice = VOICES[p.name] ?: Compagnon
    fun of(key: String): Voice = VOICES[key] ?: Compagnon

    /** La voix primaire, ou une voix composée si le tirage donne une autre persona. */
    fun of(mix: PersonaMix, seed: String): Voice {
        val primary = of(mix.primary)
        val drawn = mix.voiceFor(seed)
        // An equal draw returns the plain primary voice without a wrapper; a FRIEND primary with
        // another drawn persona gives Drawn(Compagnon, that persona's voice).
        return if (drawn == mix.primary) primary else Drawn(primary, of(drawn))
    }

    /**
     * Voix composée : les alertes de santé et le matin malade restent à la
     * primaire, le reste passe par la voix tirée.
     */
    private class Drawn(private val primary: Voice, private val touch: Voice) : Voice {
        override fun morning(f: MorningFacts): KeyNotify.Message =
            // Un matin malade reste dans la voix primaire.
            (if (f.mood == MorningMood.SICK) primary else touch).morning(f)
        /**
         * Sleepless nights go to the drawn voice; only the sick morning, heart episodes and
         * illness stay primary.
         */
        override fun sleepless() = touch.sleepless()
        /**
         * Heart episodes and illness keep the primary voice for any draw.
         */
        override fun nightHeart(e: HeartEpisode, variant: Int) = primary.nightHeart(e, variant)
        override fun unusual(e: HeartEpisode, variant: Int) = primary.unusual(e, variant)
        override fun illness(markers: String?) = primary.illness(markers)
        override fun travelAway(utc: String, shift: String) = touch.travelAway(utc, shift)
        override fun workout(f: WorkoutFacts) = touch.workout(f)
        override fun evening(f: EveningFacts) = touch.evening(f)
        override fun lateCoffee(f: CoffeeFacts) = touch.lateCoffee(f)
        override fun lateScreen(f: LateScreenFacts) = touch.lateScreen(f)
        override fun sleepDebt(f: DebtFacts) = touch.sleepDebt(f)
        override fun watchData(session: String) = touch.watchData(session)
        override fun journal(filled: Int) = touch.journal(filled)
        override fun morphoReminder(days: Int) = touch.morphoReminder(days)
        override fun bestRecovery(f: BestFacts) = touch.bestRecovery(f)
        override fun wakeGoal(f: WakeGoalFacts) = touch.wakeGoal(f)
        override fun sessionReminder(f: SessionFacts) = touch.sessionReminder(f)
        override fun bedtimeStreak(nights: Int) = touch.bedtimeStreak(nights)
        override fun aiReply(preview: String) = touch.aiReply(preview)
        override fun travelReturn(city: String) = touch.travelReturn(city)
        override fun energyLow(f: EnergyFacts) = touch.energyLow(f)
    }

    /**
     * Any exception from IntelligenceStore yields a mix whose primary is FRIEND.
     */
    suspend fun mix(db: AppDatabase) =
        runCatching { IntelligenceStore(db).get().mix }
            .getOrDefault(PersonaMix(Persona.FRIEND))

    /**
     * Each call rereads the database before drawing with seed.
     */
    suspend fun current(db: AppDatabase, seed: String) =
        of(mix(db), seed)

}
