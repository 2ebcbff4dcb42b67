package com.braretix.coachsante.data.prefs

/** Apparence de l'app : suivre le téléphone, ou forcer clair / sombre. */
enum class Appearance(val label: String) {
    SYSTEM("Comme le téléphone"),
    LIGHT("Clair"),
    DARK("Sombre"),
    /** Clair le jour, sombre la nuit, selon le soleil là où l'on est (AutoAppearance). */
    AUTO("Selon le soleil");

    companion object {
        /** Null or unrecognised names fall back to SYSTEM. */
        fun parse(name: String?): Appearance = entries.find { it.name == name } ?: SYSTEM
    }
}
