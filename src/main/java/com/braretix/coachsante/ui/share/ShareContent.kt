package com.braretix.coachsante.ui.share

/**
 * Contenu d'une story de partage.
 */
data class ShareContent(
    val kicker: String,
    val title: String,
    val subtitle: String,
    val metrics: List<ShareMetric>,
    val visual: ShareVisual? = null,
    val note: String? = null,
    val extras: List<ShareMetric> = emptyList()
)
