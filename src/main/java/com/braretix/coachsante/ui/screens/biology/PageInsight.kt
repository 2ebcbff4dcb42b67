package com.braretix.coachsante.ui.screens.biology

import com.braretix.coachsante.ai.PageInsights

/** Titre, détail et état de réflexion d'un aperçu de page. */
class PageInsight(
    val title: String,
    val detail: String?,
    val thinking: Boolean,
    /** Avis structuré, s'il existe. */
    val face: PageInsights.Insight? = null,
)
