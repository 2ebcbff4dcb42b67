package com.braretix.coachsante.ui.screens.biology

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.ai.PageInsights

/** Titre, détail et état de réflexion d'un aperçu de page. */
class PageInsight(
    val title: String,
    val detail: String?,
    val thinking: Boolean,
    /** Avis structuré, s'il existe. */
    val face: PageInsights.Insight? = null,
)

/**
 * Aperçu de la page [pageKey] : la lecture en cache tant que les faits sont les mêmes, sinon une
 * nouvelle ; en attendant ou sans lecture, [nudge] et [inferred].
 */
@Composable
fun rememberPageInsight(
    container: AppContainer, pageKey: String, pageName: String,
    facts: String, nudge: String, inferred: String?,
): PageInsight {
    val insights = remember(container.space) { PageInsights(container) }
    var face by remember(pageKey) { mutableStateOf<PageInsights.Insight?>(null) }
    var thinking by remember(pageKey) { mutableStateOf(false) }
    LaunchedEffect(pageKey, facts) {
        val cached = insights.cached(pageKey)
        face = cached
        if (cached != null && cached.hash == insights.hash(facts)) return@LaunchedEffect
        if (container.demo || container.apiKeys.get() == null) return@LaunchedEffect
        thinking = true
        try {
            face = insights.get(pageKey, pageName, facts) ?: cached
        } finally {
            thinking = false
        }
    }
    return face?.let { PageInsight(it.title, it.detail, thinking, it) } ?: PageInsight(nudge, inferred, thinking)
}
