package com.braretix.coachsante.journal

import java.time.LocalDate

/**
 * Conventions du module « Bruit de fond ». Aucune table : activation = ligne
 * « lib_sounds » du journal, type = préférence en KV, enregistrée par soir
 * (voir [nightKey]).
 */
object SleepSounds {
    /** La ligne du journal à activer pour faire exister le module. */
    const val ID = "lib_sounds"

    /** Item du journal pour la musique. */
    const val MUSIC_ID = "lib_music"

    /** Clé de préférence globale du type de bruit. */
    const val DEFAULT_KEY = "journal.sounds.type"

    /** Clé de préférence du type de bruit pour le soir dont la date est donnée. */
    fun nightKey(date: LocalDate) = "$DEFAULT_KEY.$date"

    /** Types de bruit proposés au choix. */
    val TYPES = listOf(
        "Pluie",
        "Rivière",
        "Océan",
        "Feu de bois",
        "Orage",
        "Forêt et oiseaux",
        "Ventilateur",
        "Frigo ou appareil",
        "Bruit blanc",
        "Bruit rose ou brun",
        "Autre",
    )
}
