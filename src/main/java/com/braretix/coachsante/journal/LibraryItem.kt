package com.braretix.coachsante.journal

/**
 * Entrée de la bibliothèque d'items du journal.
 */
data class LibraryItem(
    val key: String,
    val label: String,
    val emoji: String,
    /** Section de la journée où vit l'item (voir [JournalSections]). */
    val section: String = "DAY",
)
