package com.braretix.coachsante.journal

/**
 * Valeurs de la colonne `JournalDefEntity.section` — où un item « vit » dans la
 * journée. Constantes plutôt qu'un enum : la colonne est en texte libre en base.
 */
object JournalSections {
    /** Vécu dans la journée. */
    const val DAY = "DAY"
    /** Vécu la nuit. */
    const val NIGHT = "NIGHT"
    /** Section déduite automatiquement. */
    const val AUTO = "AUTO"
}
