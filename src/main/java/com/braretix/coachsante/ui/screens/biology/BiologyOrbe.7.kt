package com.braretix.coachsante.ui.screens.biology

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.scoring.BioAgeResult
import com.braretix.coachsante.scoring.BioCategory
import com.braretix.coachsante.scoring.BioMarker
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OrbePlate

// Marqueurs pour lesquels une valeur plus haute est meilleure.
private val betterHigh = setOf(
    "vo2", "hrv", "sleep", "steps",
    "regularity", "strength", "zone23", "zone45", "lean",
    "social", "sauna", "daylight", "relationship", "diet",
)

/** Résumé propre d'une famille de marqueurs (à partir des valeurs affichées, déjà localisées). */
private fun familySummary(markers: List<BioMarker>): String? {
    // Markers with no displayed value are skipped, and at most two entries are kept. For example,
    // "58 bpm" and "42" give "FC au repos 58 · VO₂ max 42".
    val out = markers.mapNotNull { m ->
        val v = m.valueText ?: return@mapNotNull null
        when (m.key) {
            "rhr"        -> "FC au repos ${v.removeSuffix(" bpm")}"
            "vo2"        -> "VO₂ max $v"
            "sleep"      -> v
            "steps"      -> "$v pas"
            "regularity" -> "Régularité $v"
            "strength"   -> "Force ${v.removeSuffix(" / sem.")}"
            "zone23"     -> "${v.removeSuffix(" / sem.")} zones 2–3"
            "zone45"     -> "${v.removeSuffix(" / sem.")} zones 4–5"
            "alcohol"    -> "alcool ${v.replace(" / ", " sur ")}"
            "tobacco"    -> if (v == "Non-fumeur") v else "tabac ${v.replace(" / ", " sur ")}"
            "screen"     -> "écran ${v.removeSuffix(" / jour")}"
            "night_screen" -> "écran la nuit ${v.removeSuffix(" / nuit")}"
            "lean"       -> "Masse maigre $v"
            "social"     -> "proches ${v.replace(" / ", " sur ")}"
            "sauna"      -> "sauna ${v.replace(" / ", " sur ")}"
            "daylight"   -> "lumière du jour ${v.replace(" / ", " sur ")}"
            "stress"     -> "stress ${v.removeSuffix(" / 100")}"
            "relationship" -> v
            "diet"       -> v
            else         -> "${m.label} $v"
        }
    }.take(2).joinToString(" · ")
    // Some entries start in lowercase (for example "alcool …"), so only the first letter of the
    // joined text is capitalised. An empty result becomes null so the caller can fall back to
    // other text.
    return out.replaceFirstChar { it.uppercase() }.ifEmpty { null }
}

@Composable
private fun CategoriesPlate(
    container: AppContainer,
    bio: BioAgeResult, ui: BioUi, snap: BioSnapshot, nav: BiologyNav,
) {
    // Fixed display order. Only these four categories get a row here.
    val ordered = listOf(BioCategory.SLEEP, BioCategory.ACTIVITY, BioCategory.CARDIO, BioCategory.LIFESTYLE)
    OrbePlate(
        modifier = fullBleed(Modifier, vertical = 4.dp),
        radius = 26.dp,
        borderColor = O.accent(Color(0xFFC98BB0)),
        contentAlignment = Alignment.TopStart,
        contentPadding = PaddingValues(vertical = 4.dp),
        spacing = 0.dp,
    ) {
        for ((index, category) in ordered.withIndex()) {
            // Dividers go only between rows, never above the first one.
            if (index > 0) BioDivider(inset = 62.dp, marginTop = 14.dp, color = BioO.divider)
            val family = bio.markers.filter { it.category == category }
            val score = bio.byCategory(category)
            // Used when no marker in the family has a displayed value.
            val sub = familySummary(family) ?: BiologyData.deltaText(bio.byCategory(category))
            CategoryRowOrbe(
                category = category,
                delta = score,
                subtitle = sub,
            ) {
                for (m in family) {
                    // When snap.inputs is null there is no scale. The ticks then fall back to 0..1
                    // with no value, and the empty text is shown.
                    val s = snap.inputs?.let { BiologyData.scale(m.key, it) }
                    // Only these markers open a detail screen, and "fat" and "lean" share the
                    // "fat" screen. Any other key gives a null onClick, so the row is not
                    // clickable.
                    val key = when (m.key) { "rhr" -> "rhr"; "vo2" -> "vo2"; "hrv" -> "hrv"; "fat", "lean" -> "fat"; else -> null }
                    OrbeMarkerTicks(
                        label = m.label,
                        scaleMin = s?.min ?: 0.0,
                        scaleMax = s?.max ?: 1.0,
                        value = s?.value,
                        valueText = m.valueText,
                        labelLo = s?.lo ?: "",
                        labelHi = s?.hi ?: "",
                        betterHigh = m.key in betterHigh,
                        deltaText = m.deltaYears?.let { markerYears(it) } ?: "—",
                        deltaSuffix = "ans",
                        deltaColor = deltaTone(m.deltaYears),
                        emptyText = if (s?.value == null) (if (m.key in LIFESTYLE_INPUT) lifestyleEmpty(m.key) else "Aucune donnée") else null,
                        onClick = key?.let { k -> remember(nav, k) { { nav.biomarker(k) } } },
                        // Saisie intégrée quand aucune valeur n'est encore enregistrée.
                        content = if (s?.value == null && m.key in LIFESTYLE_INPUT) {
                            { LifestyleActions(container, m.key) }
                        } else null,
                    )
                }
            }
        }

        // Analyse sanguine comme un biomarqueur à part entière.
        BioDivider(inset = 62.dp, marginTop = 14.dp, color = BioO.divider)
        // Null when no "blood" marker is present.
        BloodRowOrbe(bio.markers.firstOrNull { it.key == "blood" }, ui, nav)
    }
}
