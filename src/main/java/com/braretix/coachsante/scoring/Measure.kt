/*
 * Enumerates health measures that may be missing, each with a display label, a phrase with its
 * article for use inside sentences, an optional manual-entry key and a user-facing explanation;
 * entries with a null key offer no manual entry.
 */
package com.braretix.coachsante.scoring

/** Mesure pouvant manquer : libellé, article, clé de saisie manuelle (ou null), explication. */
enum class Measure(
    val label: String,
    val article: String,
    val manualKey: String?,
    val why: String,
) {
    /**
     * Its explanation says this measure cannot be derived from minute-by-minute heart rate, so
     * manual entry is offered.
     */
    HRV(
        "VFC",
        "la VFC",
        "vfc",
        "La VFC demande l'intervalle exact entre chaque battement. Certaines montres la mesurent " +
            "mais ne la partagent pas (Galaxy Watch, Garmin, Xiaomi) : elle ne peut pas se déduire " +
            "de la fréquence cardiaque minute par minute.",
    ),
    /**
     * When the watch does not send it, it is computed from night heart rate and shown as
     * estimated.
     */
    RESTING_HR(
        "FC au repos",
        "la FC au repos",
        "fc_repos",
        "Si ta montre ne l'envoie pas, Halyn la calcule d'après ta fréquence cardiaque de la nuit " +
            "(marquée « estimée »).",
    ),
    /**
     * Null key: only computed from heart rate during sleep.
     */
    NIGHT_HR(
        "FC nocturne",
        "la FC de nuit",
        null,
        "Calculée par Halyn d'après ta fréquence cardiaque pendant ton sommeil.",
    ),
    RESPIRATION(
        "Respiration",
        "la respiration",
        "frequence_respiratoire",
        "Fréquence respiratoire de la nuit : certaines montres seulement la partagent " +
            "(Apple Watch, Pixel Watch, Fitbit).",
    ),
    TEMPERATURE(
        "Température du poignet",
        "la température",
        "temperature_poignet",
        "Température de la peau la nuit : Apple Watch Series 8 et plus, Pixel Watch 2 et plus. " +
            "La plupart des autres montres ne la partagent pas.",
    ),
    SPO2(
        "SpO2",
        "la SpO2",
        "spo2",
        "Oxygène dans le sang : Apple Watch (Series 6 et plus) et Galaxy Watch la partagent ; " +
            "Pixel, Fitbit, Garmin et Xiaomi non.",
    ),
    /**
     * Null key: without stages, only the duration is shown.
     */
    SLEEP_STAGES(
        "Phases du sommeil",
        "les phases du sommeil",
        null,
        "Sommeil profond, paradoxal, léger : si ta montre envoie seulement la durée, Halyn " +
            "affiche la durée sans les phases.",
    ),
    /**
     * Null key: estimated from resting heart rate and age.
     */
    VO2MAX(
        "VO2 max",
        "la VO2 max",
        null,
        "Si ta montre ne l'envoie pas, Halyn l'estime d'après ta FC au repos et ton âge " +
            "(marquée « estimée »).",
    ),
}
