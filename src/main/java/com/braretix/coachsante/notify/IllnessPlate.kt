/*
 * Builds an amber Jetpack Compose card from an illness assessment. rememberIllness caches the
 * result of IllnessSignal.assess so it is only recomputed when one of its keys changes.
 * IllnessPlateOrbe shows nothing unless the assessment is active. When it is active, it stacks a
 * mood buddy with the level header and headline, one MarkerLineOrbe row per marker, an optional
 * night count, the advice, the first caveat, and action buttons wired to the caller's callbacks.
 * markerIcon and fmt both choose by marker key, so a new key needs matching cases in both.
 */
package com.braretix.coachsante.notify

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.scoring.IllnessAssessment
import com.braretix.coachsante.scoring.IllnessLevel
import com.braretix.coachsante.scoring.IllnessMarker
import com.braretix.coachsante.scoring.IllnessSignal
import com.braretix.coachsante.ui.components.BuddyMood
import com.braretix.coachsante.ui.components.OrbeBuddy
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OrbeButton
import com.braretix.coachsante.ui.orbe.OrbeGhostButton
import com.braretix.coachsante.ui.orbe.OrbePlate
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.theme.Lucide
import java.time.LocalDate
import java.util.Locale

/**
 * Signal "corps sous pression" : une plaque ambre (effort) + les marqueurs dans de petites lignes
 * verre dépoli avec un delta en puce colorée. Signal prudent (alerte, jamais un diagnostic).
 */

/** État du signal maladie, recalculé quand les jours, les périodes de statut, la mise à jour ou la date changent. */
@Composable
fun rememberIllness(state: HealthState, date: LocalDate): IllnessAssessment =
    remember(state.updatedAt, state.days.size, state.statusPeriods, date) {
        // The assessment reruns only when a key changes. An edit to a day that changes neither the
        // day count nor updatedAt keeps the cached result.
        IllnessSignal.assess(state, date)
    }

/**
 * Declared as a getter, so O.accent is called on every read rather than once at initialisation.
 */
private val Ember get() = O.accent(0xFFFF8A3D)

@Composable
fun IllnessPlateOrbe(
    assessment: IllnessAssessment,
    onSick: () -> Unit,
    onAsk: () -> Unit,
    modifier: Modifier = Modifier,
    /** Vrai si l'utilisateur est déjà en période malade : n'affiche que « Demander à Halyn ». */
    sickAlready: Boolean = false,
) {
    // Returning before any composable is emitted makes an inactive assessment render as nothing at
    // all, so callers need no check of their own.
    if (!assessment.active) return
    // Only PROBABLE switches the buddy to the tired mood; every other level shows it neutral.
    val probable = assessment.level == IllnessLevel.PROBABLE
    val ember = Ember
    OrbePlate(modifier,
        gradient = listOf(O.accent(0x1FFF8A3D), O.accent(0x0AFFC94A), Color.Transparent),
        glow = ember,
        border = O.accent(0x33FF8A3D),
        spacing = 12.dp,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // humeur fatiguée si le signal est probable, neutre sinon
            OrbeBuddy(if (probable) BuddyMood.TIRED else BuddyMood.NEUTRAL, 40.dp)
            Column(Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start) {
                Row(verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Icon(Lucide.thermometer, null, Modifier.size(13.dp), tint = O.effortSoft)
                    // Kotlin's uppercase() ignores the locale, and here it is applied to the whole
                    // string, level label included.
                    Text("Signaux du corps · ${assessment.level.label}".uppercase(),
                        style = OType.tileLabel.copy(color = O.effortSoft))
                }
                Text(assessment.headline, style = OType.section)
            }
        }
        Column(verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start) {
            // Markers are drawn in list order. An empty list leaves this column with no rows.
            assessment.markers.forEach { MarkerLineOrbe(it) }
        }
        // The night count only appears from two nights upward; 3 prints "3 nuits de suite.", while
        // 0 or 1 prints nothing.
        if (assessment.consecutiveNights > 1) {
            Text("${assessment.consecutiveNights} nuits de suite.",
                style = OType.small.copy(color = O.textSoft))
        }
        Text(assessment.advice, style = OType.caption.copy(color = O.textSoft))
        // Only the first caveat is shown, and an empty list adds no line.
        assessment.caveats.firstOrNull()?.let {
            Text(it, style = OType.small)
        }
        // Actions : au repos « Passer en malade » + « Demander à Halyn » ; en période malade, seule Halyn.
        Row(Modifier.fillMaxWidth().padding(top = 2.dp), horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top) {
            // When sickAlready is true, the ghost button is the only weighted child, so it spans
            // the full row width.
            if (!sickAlready) {
                OrbeButton("Passer en malade", onSick, Modifier.weight(1f),
                    leading = Lucide.thermometer, color = O.effort,
                    height = 46.dp)
            }
            OrbeGhostButton("Demander à Halyn", onAsk, Modifier.weight(1f),
                leading = Lucide.sparkles, height = 46.dp)
        }
    }
}

/** Ligne marqueur en verre dépoli : icône colorée, libellé,
 *  « Habituel · cette nuit » et un delta en puce colorée. */
@Composable
private fun MarkerLineOrbe(marker: IllnessMarker) {
    // Strong markers use the ember accent and all others the warning colour; the same colour tints
    // both the icon and the delta chip.
    val color = if (marker.strong) Ember else O.warn
    Row(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(O.w(0x0FFFFFFF))
            .border(1.dp, O.w(0x14FFFFFF), RoundedCornerShape(14.dp))
            .padding(horizontal = 12.dp, vertical = 9.dp)
            .semantics(mergeDescendants = true) { contentDescription = marker.text },
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(markerIcon(marker), null, Modifier.size(16.dp), tint = color)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(marker.label, style = OType.bodyStrong.copy(fontSize = 14.sp))
            // The reference line is shown only when a usual value exists. Both numbers go through
            // fmt and are followed by the unit; for example, an hrv with usual 48.6 and value 31.2
            // reads "Habituel 49… cette nuit 31…" with the unit appended.
            marker.usual?.let {
                Text("Habituel ${fmt(it, marker)}${marker.unit} · cette nuit ${fmt(marker.value, marker)}${marker.unit}",
                    style = OType.small)
            }
        }
        Box(
            Modifier.clip(RoundedCornerShape(50))
                .background(color.copy(alpha = 0.16f))
                .border(1.dp, color.copy(alpha = 0.35f), RoundedCornerShape(50))
                .padding(horizontal = 10.dp, vertical = 4.dp)
        ) {
            Text(marker.deltaText, style = OType.numberSmall.copy(color = O.text, fontSize = 13.sp))
        }
    }
}

/**
 * Any key not listed here, including an empty or misspelled one, falls back to the droplet icon.
 */
private fun markerIcon(m: IllnessMarker): ImageVector = when (m.key) {
    "hrv" -> Lucide.heartPulse
    "rhr" -> Lucide.heart
    "temp" -> Lucide.thermometer
    "resp" -> Lucide.wind
    else -> Lucide.droplet
}

/**
 * hrv and rhr are shown as whole numbers and all other keys with one decimal. Locale.FRENCH uses a
 * comma separator, so 36.84 becomes "36,8".
 */
private fun fmt(v: Double, m: IllnessMarker) =
    if (m.key == "hrv" || m.key == "rhr") String.format(Locale.FRENCH, "%.0f", v)
    else String.format(Locale.FRENCH, "%.1f", v)
