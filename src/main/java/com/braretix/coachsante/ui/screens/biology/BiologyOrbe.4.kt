package com.braretix.coachsante.ui.screens.biology

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.data.prefs.Profile
import com.braretix.coachsante.data.prefs.Sex
import com.braretix.coachsante.scoring.BioAgeResult
import com.braretix.coachsante.scoring.BioCategory
import com.braretix.coachsante.ui.F
import com.braretix.coachsante.ui.orbe.OrbePlate
import com.braretix.coachsante.ui.orbe.OrbeSays
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.ceil
import kotlin.math.floor

private fun LazyListScope.biologyOrbe(
    profile: Profile,
    container: AppContainer,
    ui: BioUi,
    now: BioSnapshot,
    bio: BioAgeResult?,
    nav: BiologyNav,
    scope: CoroutineScope,
    list: LazyListState,
    hasConfidence: Boolean,
    stateDelegate: State<HealthState>,
) {
    // ── hero : le dial ──
    item {
        val prevAge = ui.prev.result?.age
        // The scroll target is item 2 when hasConfidence is true and item 1 otherwise. It is a
        // remember key so the lambda picks up the right index.
        val onChip = remember(scope, list, hasConfidence) {
            { scope.launch { list.animateScrollToItem(if (hasConfidence) 2 else 1) } }
        }
        BioDial(now, prevAge, nav, onChip)
    }

    // ── mesures quotidiennes ──
    item {
        OrbePlate {
            OtherMarker.entries.forEachIndexed { i, m ->
                if (i > 0) BioDivider()
                // The state is read inside this item, so a health-state change recomposes this
                // item and not the dial.
                val state = stateDelegate.value
                // When the profile has no age, 30 is used.
                val age = profile.age ?: 30
                val female = profile.sex == Sex.FEMALE
                val onClick = remember(nav, m) { { nav.biomarker(m.key) } }
                OtherRowOrbe(m, state, age, female, onClick)
            }
        }
    }

    // ── l'orbe qui commente la page ──
    item {
        val facts = if (bio != null && bio.age != null) buildString {
            append("Âge biologique ${F.n1(bio.age)} ans pour ${bio.realAge} ans réels ")
            append("(confiance ${bio.confidence} %). ")
            ui.prev.result?.age?.let { append("Semaine dernière : ${F.n1(it)} ans. ") }
            BioCategory.entries.forEach { c ->
                bio.byCategory(c)?.let { d -> append("${c.label} : ${BiologyData.deltaText(d)}. ") }
            }
            append("Marqueurs : ")
            append(bio.markers.joinToString("; ") { m ->
                "${m.label} ${m.valueText ?: "—"} (${m.deltaYears?.let(F::n1) ?: "?"} an)"
            })
        } else {
            "Pas encore assez de marqueurs pour estimer l'âge biologique."
        }
        val nudge = bio?.delta?.let { "Âge biologique : ${BiologyData.deltaText(it)}" } ?: "Questions sur ta biologie ?"
        val best = bio?.let { r -> BioCategory.entries.mapNotNull { c -> r.byCategory(c)?.let { c to it } }.minByOrNull { it.second } }
        val worst = bio?.let { r -> BioCategory.entries.mapNotNull { c -> r.byCategory(c)?.let { c to it } }.maxByOrNull { it.second } }
        val inferred = if (bio != null && bio.age != null) buildString {
            append("Tu as ${F.n1(bio.age)} ans d'âge biologique pour ${bio.realAge} ans réels. ")
            if (best != null && best.second < 0) {
                append("${best.first.label} te rajeunit (${BiologyData.deltaText(best.second)}). ")
            }
            if (worst != null && worst.second > 0) {
                append("${worst.first.label} te vieillit (${BiologyData.deltaText(worst.second)}).")
            }
        } else null
        val insight = rememberPageInsight(
            container = container, pageKey = "biologie",
            pageName = "Biologie · âge biologique",
            facts = facts, nudge = nudge, inferred = inferred,
        )
        Column {
            VSpace(22.dp)
            OrbeSays(
                insight.title, insight.detail,
                thinking = insight.thinking,
                onAsk = if (insight.thinking) null else {
                    { nav.nudge("nudge:biologie:${now.monday}", "${insight.title}\n\n${insight.detail ?: ""}" +
                        "\n\n⟦Contexte pour Halyn⟧\n$facts") }
                },
            )
        }
    }
}

private fun confidenceReason(c: Int, ui: BioUi): String {
    val level = confidenceLevel(c)
    // Blood checks come before the score. A score of 80 or more without a recent blood panel still
    // gets the blood reason.
    val why = when {
        ui.latestBlood.isEmpty() -> "sans bilan sanguin"
        ui.missingBlood > 0 -> "bilan sanguin en partie ancien"
        c >= 80 -> "données complètes et récentes"
        else -> "données partielles ou vieillissantes"
    }
    return "$level · $why"
}

/** Repères du dial : âges extrêmes ± 2,5 ans, arrondis à l'année,
 *  sur une largeur d'au moins 4 ans. */
private fun dialScale(a: Double, b: Double): Pair<Double, Double> {
    // The padding puts 2.5 years on each side, so the span is always at least 5 years. For
    // example, ages 38.7 and 41.2 give floor(36.2)=36 to ceil(43.7)=44.
    val lo = floor(minOf(a, b) - 2.5)
    val hi = ceil(maxOf(a, b) + 2.5)
    return lo to maxOf(hi, lo + 4.0)
}
