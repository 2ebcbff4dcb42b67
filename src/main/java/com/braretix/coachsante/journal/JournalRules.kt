package com.braretix.coachsante.journal

/**
 * Logique pure des filtres de cohérence entre items du journal — la couche
 * « ça ne s'affiche que si c'est cohérent ». Tenue à l'écart de la DB et de
 * l'UI pour rester testable.
 */
object JournalRules {

    /** Items qui n'ont de sens que dans une relation de couple. */
    private val COUPLE = setOf("partner_time", "couple_tension")
    /**
     * Kept apart from COUPLE because this item is also shown for "rencontre".
     */
    private val PARTNER_NIGHT = setOf("slept_together")

    /** Item intégré « sortie à la lumière du jour ». */
    const val DAYLIGHT = "daylight_out"

    /** Seuil (minutes) sous lequel l'exposition à la lumière du jour est jugée faible. */
    const val LOW_DAYLIGHT_MIN = 15.0

    /**
     * Visibilité d'un item intégré selon les autres valeurs du jour et la relation.
     * Les items non concernés restent toujours affichés.
     */
    fun visible(
        id: String,
        valueOf: (String) -> Int,
        relationship: String?,
        lowDaylight: Boolean = false,
    ): Boolean = when {
        // Affiché si la lumière du jour est faible ou si l'item a déjà une valeur.
        id == DAYLIGHT -> lowDaylight || valueOf(DAYLIGHT) != 0
        // Impliqué par une sortie amis : pas vraiment seul.
        id == "alone_day" -> valueOf("out_friends") <= 0
        // A null relationship, or any value other than these two, hides both couple items.
        id in COUPLE -> relationship == "couple" || relationship == "complique"
        // Dormir accompagné n'a de sens que si un partenaire est présent.
        id in PARTNER_NIGHT -> relationship == "couple" || relationship == "complique" || relationship == "rencontre"
        else -> true
    }

    /**
     * Effets en cascade d'un statut : une sortie avec des amis marque
     * « seul aujourd'hui » à -1.
     */
    fun implied(id: String, value: Int): List<Pair<String, Int>> =
        if (id == "out_friends" && value > 0) listOf("alone_day" to -1) else emptyList()
}
