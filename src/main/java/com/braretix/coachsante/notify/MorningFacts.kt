package com.braretix.coachsante.notify

/**
 * Ce que la notification du matin doit dire.
 */
data class MorningFacts(
    val mood: MorningMood,
    val recovery: Int,
    /** La phrase principale. */
    val line: String,
    /** Ce qu'on ajoute, si quelque chose le mérite. Peut être vide. */
    val extra: String,
) {
    /** La ligne, puis l'extra sur une seconde ligne s'il n'est pas vide. */
    val text: String get() = buildString {
        // Each part gets its own period, so neither should already end with one. An empty extra
        // adds no second line.
        append(line).append('.')
        if (extra.isNotEmpty()) append("\n").append(extra).append('.')
    }
}
