package com.braretix.coachsante.data.prefs

/** Les notifications rangées en 6 thèmes lisibles. Juste un regroupement d'affichage. */
enum class NotifTheme(val label: String) {
    MORNING_EVENING("Matin et soir"),
    SLEEP("Sommeil"),
    HEART_HEALTH("Cœur et santé"),
    SESSIONS("Séances"),
    HALYN("Halyn"),
    OTHER("Autres");

    companion object {
        /** Dans quel thème ranger un type de notification. */
        fun of(k: NotifKind): NotifTheme = when (k) {
            NotifKind.MORNING, NotifKind.EVENING, NotifKind.JOURNAL -> MORNING_EVENING
            NotifKind.SLEEP_DEBT, NotifKind.BEDTIME_STREAK, NotifKind.WAKE_GOAL,
            NotifKind.BEST_RECOVERY, NotifKind.LATE_SCREEN, NotifKind.SLEEPLESS,
            NotifKind.LATE_COFFEE -> SLEEP
            NotifKind.ILLNESS, NotifKind.UNUSUAL, NotifKind.NIGHT_HEART,
            NotifKind.ENERGY_LOW, NotifKind.MED_REMINDER -> HEART_HEALTH
            NotifKind.WORKOUT, NotifKind.SESSION_REMINDER, NotifKind.WATCH_DATA -> SESSIONS
            NotifKind.AI_REPLY, NotifKind.MORPHO -> HALYN
            NotifKind.TRAVEL -> OTHER
        }

        /** Les groupes non vides, dans l'ordre des thèmes, chacun avec ses notifications. */
        fun groups(): List<Pair<NotifTheme, List<NotifKind>>> =
            entries.map { t -> t to NotifKind.entries.filter { of(it) == t } }
                .filter { it.second.isNotEmpty() }

        /** Résumé lisible en tête de ligne : « Toutes activées » ou « 18 sur 21 activées ». */
        fun summary(prefs: NotifPrefs): String {
            // With 21 kinds and three of them in off, on is 18, giving "18 sur 21 activées".
            val on = NotifKind.entries.count { prefs.isOn(it) }
            return if (on == NotifKind.entries.size) "Toutes activées"
            else "$on sur ${NotifKind.entries.size} activées"
        }
    }
}
