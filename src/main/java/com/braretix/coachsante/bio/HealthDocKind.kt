/*
 * Maps the stored string key of a health document to a fixed category with a display label.
 */
package com.braretix.coachsante.bio

enum class HealthDocKind(val key: String, val label: String) {
    BLOOD("bilan_sanguin", "Bilan sanguin"),
    REPORT("compte_rendu", "Compte rendu"),
    IMAGING("imagerie", "Imagerie (radio, IRM, scanner, échographie)"),
    PRESCRIPTION("ordonnance", "Ordonnance"),
    OTHER("autre", "Autre document");

    companion object {
        /**
         * A null or unknown key falls back to OTHER.
         */
        fun of(key: String?) = entries.firstOrNull { it.key == key } ?: OTHER
    }
}
