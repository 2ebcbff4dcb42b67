/*
 * Holds the fixed catalogue of proposed experiment templates and the durations offered, with a
 * lookup that turns a stored template key back into its entry.
 */
package com.braretix.coachsante.experiments

/** Gabarits d'expérience proposés de base. */
object ExperimentTemplates {

    /** Durées proposées, en jours. */
    val DURATIONS = listOf(7, 14, 21)

    /**
     * Templates with doneWhen = -1 are abstentions linked to a journal entry; those without
     * journalId keep the defaults null and 1, so no journal is linked. Every key here is distinct,
     * so a key lookup can only ever match one entry.
     */
    val ALL = listOf(
        ExperimentTemplate(
            "no_screen_22", "Pas d'écran après 22 h",
            "Téléphone et ordinateur rangés à 22 h ; lecture ou musique à la place.",
            journalId = "device_bed", doneWhen = -1,
        ),
        ExperimentTemplate(
            "no_caffeine_14", "Pas de caféine après 14 h",
            "Café, thé, sodas et boissons énergisantes seulement avant 14 h.",
            journalId = "caffeine_late", doneWhen = -1,
        ),
        ExperimentTemplate(
            "magnesium", "Magnésium le soir",
            "Une prise de magnésium au dîner ou avant de dormir.",
        ),
        ExperimentTemplate(
            "fixed_bedtime", "Coucher à heure fixe",
            "Se coucher chaque soir à la même heure, week-end compris (± 15 min).",
        ),
        ExperimentTemplate(
            "no_alcohol", "Pas d'alcool",
            "Aucune boisson alcoolisée pendant toute la période.",
            journalId = "alcohol", doneWhen = -1,
        ),
        ExperimentTemplate(
            "walk_after_dinner", "Marche après le dîner",
            "10 à 20 minutes de marche après le repas du soir.",
        ),
        ExperimentTemplate(
            "cold_room", "Chambre fraîche",
            "Chambre à 17–19 °C pour la nuit.",
            journalId = "cold_room", doneWhen = 1,
        ),
        ExperimentTemplate(
            "no_late_meal", "Pas de repas tardif",
            "Dernier repas au moins 3 h avant le coucher.",
            journalId = "late_meal", doneWhen = -1,
        ),
        ExperimentTemplate(
            "morning_light", "Lumière du matin",
            "10 minutes dehors dans l'heure qui suit le réveil.",
        ),
    )

    /**
     * A null or unknown key matches no entry and yields null, since every key in ALL is non-null.
     */
    fun byKey(k: String?) = ALL.firstOrNull { it.key == k }
}
