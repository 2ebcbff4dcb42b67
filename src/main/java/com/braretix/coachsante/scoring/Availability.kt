package com.braretix.coachsante.scoring

/** Statut d'une métrique : reçue, calculée, refusée ou manquante (pourquoi quelque chose ne s'affiche pas). */
enum class Availability(val label: String) {
    /**
     * The labels are user-facing text explaining why a metric shows or not.
     */
    RECEIVED("Reçue de ta montre"),
    DERIVED("Calculée par Halyn"),
    NOT_ALLOWED("Pas autorisée dans Health Connect"),
    MISSING("Pas envoyée par ta montre"),
}
