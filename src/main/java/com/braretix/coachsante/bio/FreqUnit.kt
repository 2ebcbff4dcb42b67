package com.braretix.coachsante.bio

import kotlinx.serialization.Serializable

/** Unité de fréquence : par jour, par semaine ou par mois. */
@Serializable
enum class FreqUnit(val label: String) {
    /**
     * Saved under the constant name; labels are display text only.
     */
    DAY("par jour"),
    WEEK("par semaine"),
    MONTH("par mois"),
}
