package com.braretix.coachsante.strength

import kotlinx.serialization.Serializable

/** Tous les réglages mémorisés d'un exercice, avec une note. */
@Serializable
data class ExerciseSettings(
    val settings: List<MachineSetting> = emptyList(),
    val note: String = "",
) {
    /**
     * An empty settings list also counts, since all() is true on no elements.
     */
    val isEmpty: Boolean get() = settings.all { it.value.isBlank() } && note.isBlank()

    /** Résumé court des réglages renseignés, suivi de la note si elle n'est pas vide. */
    fun summary(): String {
        val parts = settings.filter { it.value.isNotBlank() }.map { "${it.label} ${it.value}" }
        // A blank note is dropped, so nothing set gives an empty string.
        return (parts + listOfNotNull(note.trim().ifEmpty { null })).joinToString(" · ")
    }
}
