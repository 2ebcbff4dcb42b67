/*
 * Describes two situation categories, love and work, each with a display label and an ordered list
 * pairing an internal value with its French label. label looks a stored value up in that list and
 * returns null when the value is null or not listed. question builds a follow-up prompt from the
 * value.
 */
package com.braretix.coachsante.data.prefs

/** Catégories de situation avec leurs options (valeur interne → label). */
enum class SituationKind(
    val label: String,
    val options: List<Pair<String, String>>,
) {
    LOVE(
        "Vie amoureuse",
        listOf(
            "celibataire" to "Célibataire",
            "rencontre" to "Quelqu'un en vue",
            "couple" to "En couple",
            "complique" to "C'est compliqué",
            "rupture" to "En pleine rupture",
        ),
    ),
    WORK(
        "Situation pro",
        listOf(
            "poste" to "En poste",
            "independant" to "À mon compte",
            "etudes" to "En études",
            "recherche" to "En recherche d'emploi",
            "arret" to "En arrêt de travail",
            "retraite" to "À la retraite",
        ),
    ),
    ;

    /** Label affichable pour une valeur interne donnée. */
    fun label(value: String?): String? = options.find { it.first == value }?.second

    /** Question de relance pour une valeur interne donnée. */
    fun question(value: String): String {
        // The match covers both categories whichever constant it is called on; unknown values give
        // "pareil ?", so "arret" yields "Alors, toujours en arrêt de travail ?" and "xyz" yields
        // "Alors, toujours pareil ?".
        val subject =
            when (value) {
                "celibataire" -> "célibataire ?"
                "rencontre" -> "quelqu'un en vue ?"
                "couple" -> "en couple ?"
                "complique" -> "dans une situation compliquée ?"
                "rupture" -> "en pleine rupture ?"
                "poste" -> "en poste ?"
                "independant" -> "à ton compte ?"
                "etudes" -> "en études ?"
                "recherche" -> "en recherche d'emploi ?"
                "arret" -> "en arrêt de travail ?"
                "retraite" -> "à la retraite ?"
                else -> "pareil ?"
            }
        return "Alors, toujours $subject"
    }
}
