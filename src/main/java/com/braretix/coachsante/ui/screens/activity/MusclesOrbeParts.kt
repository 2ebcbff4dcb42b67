package com.braretix.coachsante.ui.screens.activity

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.screens.biology.rememberPageInsight
import com.braretix.coachsante.ui.theme.Lucide

// Pieces of the muscle groups screen (MusclesOrbe.kt) that the tree did not hold.

/** Petit pictogramme de muscle des lignes d'aide de la fraîcheur. */
@Composable
internal fun MGlyph(modifier: Modifier = Modifier) {
    Icon(Lucide.dumbbell, contentDescription = null, modifier = modifier, tint = O.text2)
}

/**
 * Courbe de récupération : ordonnée d'une fraîcheur [v] (0 à 1) dans un cadre de 112 unités de
 * haut, [k] pixels par unité ; 100 % en haut (8 unités), 0 % en bas (86 unités), au-dessus des
 * libellés de l'axe des heures (94 unités).
 */
internal fun zY(k: Float, v: Float): Float = (8f + (1f - v) * 78f) * k

/** Courbe de récupération : abscisse de [h] heures après la séance, de [lft] (0 h) à [rgt] (72 h). */
internal fun tX(lft: Float, rgt: Float, h: Float): Float = lft + (rgt - lft) * (h / 72f)

/**
 * Pastille de conseil flottante d'une page : l'aperçu de la page [pageKey] (lecture du coach en
 * cache ou nouvelle, sinon [nudge] et [inferred]) ; un appui pose la question avec son détail et
 * les faits de la page.
 */
@Composable
internal fun OrbeFloatingNudge(
    container: AppContainer,
    pageKey: String,
    pageName: String,
    facts: String,
    nudge: String,
    inferred: String?,
    onSubmit: (String, String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val insight = rememberPageInsight(container, pageKey, pageName, facts, nudge, inferred)
    com.braretix.coachsante.ui.screens.biology.OrbeFloatingNudge(
        insight,
        { title, detail -> onSubmit(title, listOfNotNull(detail, facts).joinToString("\n\n")) },
        modifier,
    )
}
