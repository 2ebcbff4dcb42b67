package com.braretix.coachsante.ui.components

import com.braretix.coachsante.scoring.Anomalies

/** L'Orbe remarque quelque chose dans les tendances. */
class OrbeNotice(
    val trends: List<Anomalies.Trend>,
    val hash: String,
) {
    /**
     * One worrying trend is enough for WORRIED; with no trends the mood stays THINKING.
     */
    val mood: BuddyMood get() = if (trends.any { it.worrying }) BuddyMood.WORRIED else BuddyMood.THINKING

    /**
     * Rebuilt from the current trends on every read.
     */
    val prompt: String get() = buildString {
        // Plural only above one: 2 trends gives "2 tendances inhabituelles", while 0 or 1 stays
        // singular.
        append("J'ai remarqué ${trends.size} tendance${if (trends.size > 1) "s" else ""} inhabituelle${if (trends.size > 1) "s" else ""} dans mes données ces derniers jours :\n")
        trends.forEach { append("- ").append(it.text).append("\n") }
        append("Explique-moi ce que ça peut vouloir dire et ce que je peux faire, sans dramatiser.")
    }
}
