/*
 * Fixed catalogue of blood markers, each with a lookup key, display texts, unit, reference range,
 * display ceiling, explanation and a transform to another scale. Stored readings keep values under
 * string keys, and of maps such a key back to its entry. status then classifies a value against
 * that entry's reference range.
 */
package com.braretix.coachsante.bio

/**
 * toPheno defaults to the identity, and only CRP overrides it by dividing by 10 and flooring at
 * 0.01. For example, 25 becomes 2.5 and 0.05 becomes 0.01.
 */
enum class BloodMarker(
    val key: String, val label: String, val short: String, val unit: String,
    val refLow: Double, val refHigh: Double, val scaleMax: Double, val about: String,
    val toPheno: (Double) -> Double = { it },
) {
    ALBUMIN("albumin", "Albumine", "Albumine", "g/L", 35.0, 50.0, 60.0,
        "Principale protéine du sang, fabriquée par le foie. Un taux bas reflète inflammation, dénutrition ou atteinte du foie ou des reins."),
    CREATININE("creatinine", "Créatinine", "Créatinine", "µmol/L", 60.0, 110.0, 160.0,
        "Déchet des muscles éliminé par les reins : elle renseigne sur la filtration rénale (et dépend de la masse musculaire)."),
    GLUCOSE("glucose", "Glycémie à jeun", "Glycémie", "mmol/L", 3.9, 5.5, 8.0,
        "Sucre dans le sang à jeun. Une glycémie élevée de façon durable use les vaisseaux et accélère le vieillissement."),
    CRP("crp", "Protéine C-réactive ultrasensible (hs-CRP)", "hs-CRP", "mg/L", 0.0, 1.0, 10.0,
        "Marqueur de l'inflammation de fond. Sous 1 mg/L : faible ; au-dessus de 3 : inflammation à surveiller (hors infection récente).",
        toPheno = { (it / 10.0).coerceAtLeast(0.01) }),
    LYMPHOCYTES("lymph", "Lymphocytes %", "Lymphocytes", "%", 20.0, 40.0, 60.0,
        "Part des globules blancs qui sont des lymphocytes (immunité adaptative). Une part basse est associée à un vieillissement immunitaire."),
    MCV("mcv", "Volume globulaire moyen (VGM)", "VGM", "fL", 80.0, 100.0, 115.0,
        "Taille moyenne des globules rouges. Des globules trop gros peuvent signaler un manque de B12 ou de folates, ou l'alcool."),
    RDW("rdw", "Indice de distribution des globules rouges (IDR)", "IDR", "%", 11.5, 14.5, 18.0,
        "Variabilité de taille des globules rouges. Un IDR élevé est l'un des marqueurs sanguins les plus liés à la mortalité."),
    ALP("alp", "Phosphatase alcaline (PAL)", "PAL", "U/L", 40.0, 130.0, 200.0,
        "Enzyme du foie et des os. Élevée, elle peut refléter une atteinte hépatique ou osseuse."),
    WBC("wbc", "Globules blancs", "Leucocytes", "G/L", 4.0, 10.0, 15.0,
        "Nombre de globules blancs (G/L = milliers par µL). Un taux haut au repos traduit une inflammation de fond.");

    // Both bounds count as Normal. With albumin's 35.0–50.0, the values 35.0 and 50.0 are Normal,
    // 34.9 is Bas and 50.1 is Élevé.
    fun status(v: Double): String = if (v < refLow) "Bas" else if (v > refHigh) "Élevé" else "Normal"

    companion object {
        /**
         * Exact, case-sensitive match on key, returning null for an unknown key. The entries' keys
         * are all distinct, so at most one entry matches.
         */
        fun of(key: String): BloodMarker? = entries.firstOrNull { it.key == key }
    }
}
