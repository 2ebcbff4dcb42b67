/*
 * Lists the categories a Condition can fall into, each with a display label and example hint text;
 * serialization stores entries by constant name, so renaming one breaks saved data.
 */
package com.braretix.coachsante.bio

import kotlinx.serialization.Serializable

@Serializable
enum class ConditionKind(val label: String, val hint: String) {
    CHRONIC("Maladie chronique", "Diabète, asthme, hypertension, thyroïde, migraine…"),
    ALLERGY("Allergie ou intolérance", "Pénicilline, arachide, lactose, pollens…"),
    MENTAL("Santé mentale", "Anxiété, dépression, TDAH, trouble bipolaire…"),
    SLEEP("Trouble du sommeil", "Insomnie, apnée du sommeil, jambes sans repos…"),
    INJURY("Blessure ou opération", "Ligament croisé opéré, hernie discale, tendinite…"),
    /**
     * Catch-all for entries that fit none of the other kinds.
     */
    OTHER("Autre", "Tout ce que Halyn devrait savoir"),
}
