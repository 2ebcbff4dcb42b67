package com.braretix.coachsante.bio

/**
 * Épisodes aigus pour lesquels on sélectionne, parmi les médicaments déjà
 * connus, ceux qui se prennent à la demande.
 *
 * [keywords] est un filet de secours (texte libre) pour les médicaments pas
 * encore rangés dans une [MedCategory] ; la catégorie, quand elle existe
 * (hors [MedCategory.OTHER]), fait foi.
 */
enum class MedEpisode(
    val label: String,
    val categories: Set<MedCategory>,
    val keywords: List<String>,
) {
    INSOMNIA(
        "Insomnie",
        setOf(MedCategory.SLEEP),
        listOf("sommeil", "dormir", "endorm", "insomni", "nuit"),
    ),

    /**
     * Both spellings of "cœur" are listed because matching is a plain substring search.
     */
    RACING_HEART(
        "Cœur qui s'emballe au repos",
        setOf(MedCategory.HEART, MedCategory.MOOD),
        listOf("palpit", "cœur", "coeur", "tachycard", "rythme", "anxi", "angoiss", "panique", "stress"),
    ),

    HIGH_BLOOD_PRESSURE(
        "Tension haute",
        setOf(MedCategory.BLOOD_PRESSURE),
        listOf("tension", "hypertens"),
    );

    companion object {
        /** Marqueurs de "prise à la demande" dans la raison d'une prescription. */
        val SITUATION = listOf("en cas de", "si besoin", "au besoin", "en cas d", "quand ", "lors de", "crise")

        fun matches(m: Medication, e: MedEpisode): Boolean {
            // A real category decides alone; keywords are never consulted then, even when they
            // would match.
            if (m.category != null && m.category != MedCategory.OTHER) {
                return m.category in e.categories
            }
            // Plain substring search on lowercase text, so "endorm" also catches "endormissement".
            val text = (m.reason + " " + m.name).lowercase()
            return e.keywords.any { text.contains(it) }
        }

        /** Un SOS est administré si besoin, pas quotidiennement. */
        fun situational(m: Medication): Boolean =
            m.asNeeded || SITUATION.any { m.reason.lowercase().contains(it) }

        /** Traitements connus utiles pour cet épisode, prises à la demande en tête. */
        fun eligible(meds: List<Medication>, e: MedEpisode): List<Medication> =
            meds.filter { matches(it, e) && situational(it) }
                .sortedByDescending { it.asNeeded }
    }
}
