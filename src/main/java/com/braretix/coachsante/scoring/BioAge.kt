package com.braretix.coachsante.scoring

/**
 * Facteur de régularité : `sleepRegularityPct` s'il est fourni,
 * sinon dérivé de l'écart-type en minutes via [BioAge.regularityPct].
 */
fun BioInputs.regularity(): Double? =
    sleepRegularityPct ?: sleepRegularitySdMin?.let { BioAge.regularityPct(it) }
