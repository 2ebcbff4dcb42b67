package com.braretix.coachsante.scoring

/**
 * Un marqueur du modèle « illness score » — les 5 écarts utilisés pour estimer le risque de
 * maladie.
 */
data class IllnessMarker(
    val key: String,
    val label: String,
    val value: Double,
    val usual: Double?,
    // Signe et unité propres au marqueur.
    val delta: Double,
    val unit: String,
    val z: Double?,
    val strong: Boolean,
    val mild: Boolean,
) {
    val deviating: Boolean get() = strong || mild

    /** Décimales d'affichage du marqueur. */
    private val decimals: Int
        get() = when (key) {
            "temp", "resp", "spo2" -> 1
            else -> 0
        }

    /** Suffixe d'unité du delta : "%" pour la VFC (le delta n'est pas en ms). */
    private val unitSuffix: String
        get() = if (key == "hrv") " %" else unit

    /**
     * For "hrv" the delta carries " %" instead of the marker's unit.
     */
    val deltaText: String
        get() = IllnessFormat.signed(delta, decimals) + unitSuffix

    /** Phrase factuelle comparant au niveau maintenu (ce que l'app mesure vraiment). */
    val text: String
        get() = buildString {
            // sign + magnitue + unité : « +0,5 °C au-dessus de ta normale » / « −2,1 %… en dessous ».
            append("$label $deltaText")
            // A delta of exactly zero falls in the "above your normal" branch, since only a
            // negative delta reads as below.
            append(if (delta >= 0) " au-dessus de ta normale" else " en dessous de ta normale")
            // z : trace brute (jamais « sd » dans le texte).
            if (key != "temp" || usual != null) {
                // The bracketed raw values are left out only for temperature with no usual value;
                // every other marker always shows them.
                append(" (${IllnessFormat.num(value, decimals)}$unit")
                // A missing usual value or z drops just that part, and the bracket still closes.
                usual?.let { append(" contre ${IllnessFormat.num(it, decimals)}$unit d'habitude") }
                z?.let { append(", z ${IllnessFormat.signed(it, 1)}") }
                append(")")
            }
        }

    /** Libellé court (vignettes), avec le delta. */
    val short: String
        get() = "$shortLabel $deltaText"

    /** Libellé court SANS le delta (vignette, sous-étiquette). */
    val shortName: String
        get() = shortLabel

    /** Valeur brute AVEC son unité (posée dans la vignette). */
    val valueText: String?
        get() = if (key == "temp" && value < 30) null
        else IllnessFormat.num(value, decimals) + unit

    /** Valeur habituelle AVEC son unité (« vs »). */
    val usualText: String?
        get() = if (key == "temp" && !((usual ?: 0.0) >= 30)) null
        else usual?.let { IllnessFormat.num(it, decimals) + unit }

    /**
     * Any key not listed here, not only "spo2", falls back to "SpO₂".
     */
    private val shortLabel: String
        get() = when (key) {
            "hrv" -> "VFC"
            "rhr" -> if (label.startsWith("FC nocturne")) "FC nocturne" else "FC repos"
            "temp" -> "Température"
            "resp" -> "Respiration"
            else -> "SpO₂"
        }
}
