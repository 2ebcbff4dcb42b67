package com.braretix.coachsante.alarm

/**
 * Les motifs de vibration ; [Haptics] fournit l'effet correspondant.
 */
enum class Haptic(val label: String) {
    /**
     * Each constant needs a branch in Haptics.effect, whose when must be exhaustive.
     */
    PROGRESSIVE("Progressive"), SOFT("Douce"), MEDIUM("Moyenne"), INTENSE("Intense"),
}
