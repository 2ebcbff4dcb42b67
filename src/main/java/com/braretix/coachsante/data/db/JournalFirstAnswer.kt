package com.braretix.coachsante.data.db

/** Date de la première réponse d'un élément du journal. */
data class JournalFirstAnswer(
    val defId: String,
    val date: String,
)
