package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.ui.components.Atmosphere
import java.time.LocalDate
import kotlin.ranges.ClosedFloatingPointRange

@Composable
private fun LazyItemScope.rangePlateItem(t: Trend, band: ClosedFloatingPointRange<Double>, today: Float, resolved: Pair<Status, String>?, unit: String) {
    Column(Modifier.padding(top = 12.dp)) { RangePlate(t, band, today.toDouble(), resolved, unit) }
}

//  Insight — clé jour+période ; contexte chiffré auto ; ouverture chat = juste
//  pour aller au-delà.

@Composable
private fun LazyItemScope.trendInsightItem(known: List<Double>, resolved: Pair<Status, String>?, t: Trend, date: LocalDate, band: ClosedFloatingPointRange<Double>?, avg: Double?, periodDelegate: MutableState<OrbeTrendPeriod>, container: AppContainer, atm: Atmosphere, orbeAsk: (coach: String, coachNom: String, sujet: String, contexte: String) -> Unit) {
    // Each end averages a third of the values, rounded down: with 9 values, the first 3 and the
    // last 3. With fewer than 3, both lists are empty and the averages are NaN.
    val first = known.take(known.size / 3).average()
    val last = known.takeLast(known.size / 3).average()
    val statut = resolved?.second
    // Callers must pass a non-empty known and a non-null avg, or avg!! and minOrThrow/maxOrThrow
    // throw here. Status and band are optional and simply left out of the text.
    val facts = "Tendance « ${t.title} » au " + date + ", période " + periodDelegate.value.label + " : aujourd'hui " + t.value + (t.unit?.let { " $it" } ?: "") + (statut?.let { ", $it" } ?: "") +
            (if (band != null) ", plage habituelle ${t.format(band.start)}–${t.format(band.endInclusive)}" else "") +
            ", moyenne ${t.format(avg!!)}, min ${t.format(known.minOrThrow())}, max ${t.format(known.maxOrThrow())}, " +
            "début de période ${t.format(first)} → fin ${t.format(last)}. " +
            "Consigne : explique où se situe la valeur du jour et la tendance de fond, avec le levier principal."
    Column(Modifier.padding(top = 14.dp)) {
        // Ouvre le chat du coach lié à l'ambiance, avec le contexte chiffré de la tendance
        val onAllerPlusLoin = remember(atm, orbeAsk, t, facts) {
            { title: String, detail: String? ->
                val (c, n) = when (atm) { Atmosphere.NUIT -> "sommeil" to "Sommeil"; Atmosphere.BRAISE -> "effort" to "Effort"; Atmosphere.AUBE -> "recuperation" to "Récupération"; else -> "accueil" to "Accueil" }
                // A null detail leaves an empty paragraph, and the figures always follow the
                // context marker.
                orbeAsk(c, n, "tendance:${t.title}", "$title\n\n${detail ?: ""}\n\n⟦Contexte pour Halyn⟧\n$facts")
            }
        }
        // The key joins title, period and date, so each day and period keeps its own insight.
        InlineInsight(container, "trend:${t.title}:${periodDelegate.value.name}:$date", "Tendance · ${t.title}",
            facts, t.title, null, onAllerPlusLoin = onAllerPlusLoin)
    }
}
