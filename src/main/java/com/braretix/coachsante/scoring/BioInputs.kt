package com.braretix.coachsante.scoring

/**
 * Mesures et habitudes alimentant le Bio Score.
 * Les champs absents restent à null.
 */
data class BioInputs(
    // --- mesures ---
    val vo2max: Double? = null,          // ml/kg/min
    val restingHr: Double? = null,       // fréquence cardiaque au repos (bpm)
    val hrv: Double? = null,             // variabilité cardiaque (ms)
    val sleepMinutes: Double? = null,    // durée de sommeil moyenne (min/nuit)
    val sleepRegularitySdMin: Double? = null, // régularité du sommeil (écart-type, min)
    val sleepRegularityPct: Double? = null,   // régularité du sommeil (%)
    val steps: Double? = null,           // pas / jour
    val bodyFatPct: Double? = null,      // % masse grasse
    // Fraîcheur des mesures ponctuelles (VO2max / % masse grasse)
    val vo2Fresh: Boolean = true,
    val bodyFatFresh: Boolean = true,
    val bloodAge: Double? = null,   // âge biologique (années)
    val bloodFresh: Boolean = false, // fraîcheur de l'âge biologique
    // --- habitudes ---
    val alcoholDays30: Int? = null,      // jours avec alcool, 30 derniers
    val tobaccoDays30: Int? = null,      // jours avec tabac, 30 derniers
    val socialDays30: Int? = null,       // jours de vie sociale / 30
    val vegDays30: Int? = null,          // jours avec végétaux / 30
    val processedDays30: Int? = null,    // jours avec repas ultra-transformé / 30
    val relationship: String? = null,    // statut relationnel
    val relationshipDifficulty: Int? = null, // difficulté relationnelle
    // --- médiateurs ---
    val stressAvg: Double? = null,       // niveau de stress moyen
    val stressDays: Int = 0,             // jours avec relevé de stress
    val screenMinDay: Double? = null,    // temps d'écran par jour (min)
    val screenNightMin: Double? = null,  // temps d'écran la nuit (min)
    val screenDays: Int = 0,             // jours de données d'écran
    // --- facteurs complémentaires ---
    val saunaDays30: Int? = null,        // jours avec sauna / 30
    val daylightDays30: Int? = null,     // jours avec lumière naturelle / 30
    val journalSpan: Map<String, Int> = emptyMap(), // entrées du journal par clé
    val strengthMinWeek: Double? = null, // min/sem de renforcement musculaire
    val zone23MinWeek: Double? = null,   // min/sem en zone 2-3
    val zone45MinWeek: Double? = null,   // min/sem en zone 4-5
    val leanPct: Double? = null,         // % masse maigre
    // --- densité de suivi (jours avec données) ---
    val sleepDays: Int = 28,
    val stepDays: Int = 28,
    val rhrDays: Int = 28,
    val activityDays: Int = 28
)
