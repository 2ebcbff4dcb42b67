package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.scoring.Readiness
import com.braretix.coachsante.ui.F
import com.braretix.coachsante.ui.orbe.O
import java.time.LocalDate
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.roundToInt

/** Format « 8 h 25 ». */
private fun formatHoursMinutes(min: Int): String =
    "${min / 60} h ${(min % 60).toString().padStart(2, '0')}"

/**
 * The tiles come in a fixed order: sleep, recovery, HRV, resting HR. A tile is left out when its
 * data is missing, so the list can be empty.
 */
private fun tiles(state: HealthState, date: LocalDate): List<AptTile> = buildList {
    val day = state.day(date)
    val scores = state.score(date)
    val sleep = day?.sleep
    val baselines = scores?.baselines
    // The sleep need is read from the previous day's score, not from today's.
    val need = state.score(date.minusDays(1))?.sleepNeed?.totalMin
    if (sleep != null) {
        // Need minus actual sleep, e.g. 500 − 465 = 35 gives "0 h 35 sous ton besoin". Zero or
        // negative counts as covered, and it is null until a need exists.
        val deficit = need?.minus(sleep.asleepMin)
        add(
            AptTile(
                "Sommeil", O.sleepSoft,
                formatHoursMinutes(sleep.asleepMin),
                unit = need?.let { "/ ${formatHoursMinutes(it)}" },
                delta = when {
                    deficit == null -> "besoin en cours d'apprentissage"
                    deficit > 0 -> "${formatHoursMinutes(deficit)} sous ton besoin"
                    else -> "besoin couvert"
                },
            ),
        )
    }
    // Score de récupération du jour, quand il est calculable.
    scores?.recovery?.let { s ->
        val (word, color) = when {
            // The bands are 0–19, 20–33, 34–66 and 67 or more. The two lowest share one color and
            // differ only in wording.
            s < 20 -> "très basse" to O.accent(Color(0xFFFF9A9A))
            s < 34 -> "basse" to O.accent(Color(0xFFFF9A9A))
            s < 67 -> "moyenne" to O.warn
            else -> "bonne" to O.normal
        }
        add(
            AptTile(
                "Récupération", O.recoverySoft, "$s %", valueColor = color,
                delta = word,
            ),
        )
    }
    // VFC : valeur du jour + écart à la normale (baseline ln, moyenne géométrique).
    day?.hrv?.let { value ->
        val normal = baselines?.lnHrv?.takeIf { it.ready }?.let { exp(it.mean) }
        if (normal != null && normal > 0) {
            // Example: 45 ms against a normal of 50 gives (0.9 − 1) × 100 = −10, shown as "−10 %"
            // in the alert color. Small gaps round to 0 and show as "+0 %".
            val pct = ((value / normal - 1.0) * 100).roundToInt()
            add(
                AptTile(
                    "VFC · ${F.n1(value)} ms", O.muted,
                    "${if (pct >= 0) "+" else "−"}${abs(pct)} %",
                    when {
                        // Ten points or more below normal is an alert, any smaller drop is a
                        // warning, and zero or above is normal.
                        pct <= -10 -> O.alert
                        pct < 0 -> O.warn
                        else -> O.normal
                    },
                    delta = if (pct < 0) "sous ta normale" else "au-dessus de ta normale",
                ),
            )
        } else {
            add(AptTile("VFC", O.muted, value.roundToInt().toString(), unit = "ms", delta = "normale en cours d'apprentissage"))
        }
    }
    // FC au repos : valeur + écart à la normale (baseline), sinon valeur brute.
    // Repli sur la FC nocturne.
    (day?.restingHr ?: day?.nightHr)?.let { rhr ->
        val normal = baselines?.restingHr?.takeIf { it.ready }?.mean
        if (normal != null) {
            // A positive value means the heart rate is above usual. For example, 58 against 52
            // gives +6, which is an alert.
            val delta = rhr - normal
            add(
                AptTile(
                    "FC repos · ${F.n1(rhr)}", O.muted,
                    "${F.signed1(delta)} bpm",
                    when {
                        // Above 1 and below 5 bpm is a warning. One bpm or less, including any
                        // drop, is normal.
                        delta >= 5.0 -> O.alert
                        delta > 1.0 -> O.warn
                        else -> O.normal
                    },
                    delta = "vs ${F.n1(normal)} d'habitude",
                ),
            )
        } else {
            add(AptTile("FC repos", O.muted, F.n1(rhr), unit = "bpm", delta = "normale en cours d'apprentissage"))
        }
    }
}

@Composable
fun OrbeReadinessDialog(
    state: HealthState,
    date: LocalDate,
    r: Readiness,
    strength: Boolean,
    heavy: List<String>,
    note: String?,
    onPause: () -> Unit,
    onStay: () -> Unit,
) {
    // With both dismiss flags off and an empty handler, only onPause or onStay can end the dialog.
    // The caller must then stop showing it.
    Dialog(
        onDismissRequest = {}, // la décision reste explicite : pas de fermeture sans choix.
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(Paper, RoundedCornerShape(24.dp))
                .border(1.dp, Gold.copy(alpha = 0.35f), RoundedCornerShape(24.dp))
                .padding(20.dp),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                Text(
                    if (r.fighting) "COMBATTANTE" else "REPOS RECOMMANDÉ",
                    color = Gold, style = ApothecaryType.label,
                )
                OrbeReadinessTitle(r.label)
                OrbeReadinessSubtitle(r.headline(state, date))
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    O.findings(state, date, r.reasons, r.overreaching, strength, heavy)
                    r.secondary?.let { Cure(it, O.warn) }
                }
                LungOrb(r.composite, "ALIGNEMENT", modifier = Modifier.fillMaxWidth())
                // A null or blank note shows nothing.
                if (!note.isNullOrBlank()) {
                    Text(
                        "\"$note\"",
                        color = Ink, style = ApothecaryType.serif, fontStyle = FontStyle.Italic,
                        modifier = Modifier.padding(bottom = 4.dp),
                    )
                }
                Button(
                    onClick = onPause,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = O.accent(Color(0xFFFF9A9A))),
                ) {
                    Text(
                        "POSER LE KIT AU SOL",
                        fontFamily = SpaceGrotesk, fontWeight = FontWeight.Bold,
                        letterSpacing = 1.2.sp, fontSize = 13.sp,
                    )
                }
                TextButton(onClick = onStay, modifier = Modifier.fillMaxWidth()) {
                    Text(
                        "Je m'entraîne quand même",
                        color = O.muted, fontFamily = SpaceGrotesk,
                        letterSpacing = 1.sp, fontSize = 12.sp,
                    )
                }
            }
        }
    }
}
