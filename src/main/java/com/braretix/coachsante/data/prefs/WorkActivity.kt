package com.braretix.coachsante.data.prefs

/**
 * Niveau d'activité physique du travail.
 *
 * Un identifiant inconnu ou absent ne correspond à aucune entrée : [of] renvoie alors null.
 */
enum class WorkActivity(val key: String, val label: String, val hint: String) {
    /**
     * key is what of() matches; label and hint are display text.
     */
    SEATED("assis", "Assis la plupart du temps", "bureau, conduite, écran"),
    STANDING("debout", "Debout, peu de déplacements", "accueil, caisse, laboratoire"),
    MOVING("bouge", "Debout et en mouvement", "soins, service, commerce, enseignement"),
    PHYSICAL("physique", "Travail physique", "port de charges, chantier, manutention");

    companion object {
        /**
         * Matches key, not the enum name; null or unknown keys give null.
         */
        fun of(k: String?): WorkActivity? = entries.firstOrNull { it.key == k }
    }
}
