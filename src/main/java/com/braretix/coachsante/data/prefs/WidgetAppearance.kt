package com.braretix.coachsante.data.prefs

/** Apparence des widgets : suivre le téléphone, ou forcer clair / sombre. */
enum class WidgetAppearance(val label: String) {
    SYSTEM("Comme le téléphone"),
    LIGHT("Clair"),
    DARK("Sombre");

    companion object {
        /**
         * Null or unrecognised names fall back to SYSTEM, following the phone.
         */
        fun parse(name: String?): WidgetAppearance =
            entries.find { it.name == name } ?: SYSTEM
    }
}
