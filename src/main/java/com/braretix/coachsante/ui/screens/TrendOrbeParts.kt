package com.braretix.coachsante.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Constraints
import com.braretix.coachsante.ui.orbe.OrbeSegmented
import kotlin.math.roundToInt

/**
 * Période affichée par la page tendance : [label] pour le sélecteur, [days] jours finissant à la
 * date courante. [D] est la vue d'un seul jour, avec son pas à pas.
 */
enum class OrbeTrendPeriod(val label: String, val days: Int) {
    D("Jour", 1),
    M1("30J", 30),
    M3("3M", 90),
    M6("6M", 180),
    Y1("1A", 365),
}

/** Sélecteur de période de la page tendance (une case par [OrbeTrendPeriod]). */
@Composable
internal fun PeriodSwitch(period: OrbeTrendPeriod, modifier: Modifier = Modifier, onPick: (OrbeTrendPeriod) -> Unit) {
    val all = OrbeTrendPeriod.entries
    OrbeSegmented(all.map { it.label }, all.indexOf(period), { onPick(all[it]) }, modifier)
}

/**
 * Place le repère [p] centré sur la fraction [pos] de la largeur (0 = bord gauche, 1 = bord droit),
 * sans le laisser déborder, et centré verticalement dans [c].
 */
internal fun placeMarker(p: Placeable, c: Constraints, pos: Float, scope: Placeable.PlacementScope) {
    val x = (c.maxWidth * pos - p.width / 2f).roundToInt().coerceIn(0, (c.maxWidth - p.width).coerceAtLeast(0))
    with(scope) { p.place(x, (c.maxHeight - p.height) / 2) }
}
