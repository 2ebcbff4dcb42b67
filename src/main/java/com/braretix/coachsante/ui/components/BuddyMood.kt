/*
 * Lists the orb's expression states, each with a French display label; the three sick states add
 * illness alone, with tiredness or with sleep.
 */
package com.braretix.coachsante.ui.components

/** États d'expression de l'orbe. */
enum class BuddyMood(val label: String) {
    /**
     * BottomChrome uses NEUTRAL when no mood is passed.
     */
    NEUTRAL("Neutre"),
    HAPPY("Content"),
    EFFORT("Effort · concentré"),
    RECOVERY("Récup · apaisé"),
    SLEEP("Sommeil · endormi"),
    PLAYFUL("Enjoué"),
    EXCITED("Excité"),
    TIRED("Fatigué"),
    THINKING("Réfléchit"),
    WORRIED("Inquiet"),
    DROWSY("Somnolent"),
    NODDING("Lutte contre le sommeil"),
    YAWNING("Bâille"),
    SLEEPY_THINKING("Réfléchit à moitié endormi"),
    SICK("Malade"),
    SICK_TIRED("Malade · fatigué"),
    SICK_SLEEP("Malade · endormi"),
}
