package com.braretix.coachsante.ai

import kotlinx.serialization.Serializable

/**
 * Un rapport d'interprétation santé : une synthèse globale + une
 * interprétation par thème + pour chaque thème une question à poser.
 */
@Serializable
data class HealthReport(
    val generatedAt: Long,
    val from: String,              // début de la fenêtre
    val to: String,                // fin de la fenêtre
    val frequency: String,
    val headline: String,          // synthèse globale
    val sections: List<Section>,   // une par thème
    val ai: Boolean = true,
    val period: String = "WEEK",
) {
    /**
     * The defaults on trend and facts let data lacking those fields still decode; section() looks
     * entries up by key, never title.
     */
    @Serializable
    data class Section(
        val key: String,           // ReportSection.key
        val title: String,
        val detail: String,        // interprétation des données
        val question: String,
        val trend: String = TREND_STABLE, // bien | stable | a_surveiller
        val facts: String = "",
    )

    /** Thème par son enum stable, robuste au libellé stocké. */
    fun section(s: ReportSection): Section? = sections.firstOrNull { it.key == s.key }

    /**
     * These strings are the serialized trend values; changing one means reports encoded with the
     * old text no longer equal the constant.
     */
    companion object {
        const val TREND_GOOD = "bien"
        const val TREND_STABLE = "stable"
        const val TREND_WATCH = "a_surveiller"
    }
}
