/*
 * Two modal dialogs built from a readiness result: OrbeReadinessDialog sets out why rest is
 * advised and lets the user pause or train anyway, and OrbeLightDayDialog shows a greeting for a
 * light day and lets the user confirm or ask a question. Both receive the day's HealthState and
 * LocalDate, and the readiness dialog also takes a Readiness value. Each dialog closes only
 * through its own callbacks. The caller has to stop composing the dialog inside those callbacks,
 * because a Compose Dialog stays on screen for as long as it is composed.
 */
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
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import com.braretix.coachsante.scoring.PlannedToday
import com.braretix.coachsante.scoring.ReadinessLevel
import com.braretix.coachsante.scoring.SleepSummary
import com.braretix.coachsante.ui.components.BuddyMood
import com.braretix.coachsante.ui.components.OrbeBuddy
import com.braretix.coachsante.ui.components.coachClickable
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.orbe.OrbeGhostButton
import com.braretix.coachsante.ui.theme.Inter
import com.braretix.coachsante.ui.theme.Lucide
import com.braretix.coachsante.ui.theme.Sora
import com.braretix.coachsante.ui.theme.sora

// Left out of the build: TodayCoachOrbe.kt keeps the Orbe versions of OrbeReadinessDialog (note,
// state, date, readiness, strength, heavy, onStay, onPause) and OrbeLightDayDialog (one, note, state,
// date, r, onOk, onAsk), drawn with the tree's Orbe kit (tiles, AptTile, OType). These two read names
// that stand nowhere in the tree (Paper, Gold, ApothecaryType, SpaceGrotesk, OrbeReadinessTitle,
// LungOrb, Cure, OrbeParchment, OrbeGold, OrbeTerra, greetingFor, DetailBlock) and Readiness members
// it does not have (fighting, label, headline, findings, overreaching, secondary, composite).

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
    // With back press and outside taps disabled, onPause and onStay are the only ways out. Turning
    // off usePlatformDefaultWidth removes the platform's width cap, so the fillMaxWidth Box below
    // can span the whole window width.
    Dialog(
        onDismissRequest = {}, // la décision reste explicite : pas de fermeture sans choix.
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        // The same 24 dp rounded shape is passed to both background and border, so the fill and
        // the 1 dp outline follow the same corners.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(Paper, RoundedCornerShape(24.dp))
                .border(1.dp, Gold.copy(alpha = 0.35f), RoundedCornerShape(24.dp))
                .padding(20.dp),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // The kicker depends only on r.fighting: when it is true the dialog reads
                // "COMBATTANTE", and otherwise it reads "REPOS RECOMMANDÉ".
                Text(
                    if (r.fighting) "COMBATTANTE" else "REPOS RECOMMANDÉ",
                    color = Gold, style = ApothecaryType.label,
                )
                OrbeReadinessTitle(r.label)
                // The subtitle is computed from the state and date passed in, so the same
                // Readiness value can read differently on another day.
                OrbeReadinessSubtitle(r.headline(state, date))
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The strength flag and the heavy list come straight from this function's
                    // parameters; only the reasons and the overreaching flag come from r.
                    O.findings(state, date, r.reasons, r.overreaching, strength, heavy)
                    // This extra line appears only when r.secondary is non-null, and it is drawn
                    // in the warning colour.
                    r.secondary?.let { Cure(it, O.warn) }
                }
                LungOrb(r.composite, "ALIGNEMENT", modifier = Modifier.fillMaxWidth())
                // A null note, an empty note or a note of spaces alone shows nothing; any other
                // note is wrapped in straight double quotes and set in italics.
                if (!note.isNullOrBlank()) {
                    Text(
                        "\"$note\"",
                        color = Ink, style = ApothecaryType.serif, fontStyle = FontStyle.Italic,
                        modifier = Modifier.padding(bottom = 4.dp),
                    )
                }
                // Pausing is the filled, full-width primary button, so it stands out as the main
                // choice.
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
                // Training anyway is a plain text button below it, in a muted colour and a smaller
                // size.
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

// Dialog that cannot be dismissed by back press or outside tap; the user must
// confirm or ask a question.
@Composable
fun OrbeLightDayDialog(
    state: HealthState,
    date: LocalDate,
    r: Readiness,
    note: String?,
    onOk: () -> Unit,
    onAsk: () -> Unit
) {
    val one = r.level == ReadinessLevel.ONE_ONLY
    // The dialog is locked in the same way as the readiness one: only onOk or onAsk can close it,
    // and the caller must remove it from composition.
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false
        )
    ) {
        // The Surface here has 12 dp corners, whereas the readiness dialog uses 24 dp corners.
        Surface(shape = RoundedCornerShape(12.dp), color = OrbeParchment, modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(18.dp)) {
                Text("🌿 ORBE", color = OrbeGold, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(10.dp))
                // The greeting is built from state alone; neither r nor date changes it.
                Text(
                    greetingFor(state),
                    color = OrbeTerra,
                    fontSize = 14.sp,
                    lineHeight = 20.sp
                )
                // The note follows the same rule as in the readiness dialog: null or blank shows
                // nothing, and any other text appears under a "Pourquoi" block.
                if (!note.isNullOrBlank()) {
                    DetailBlock("Pourquoi") { Text(note, color = OrbeTerra, fontSize = 13.sp) }
                }
                Spacer(Modifier.height(12.dp))
                // Each button gets weight(1f), so the two share the row's width equally, with a 10
                // dp gap between them.
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {
                    OutlinedButton(onClick = onAsk, modifier = Modifier.weight(1f)) { Text("Une question ?") }
                    // The confirm button sets its content description explicitly, so accessibility
                    // services announce "Je comprends" for it.
                    Button(
                        onClick = onOk,
                        modifier = Modifier.weight(1f).semantics { contentDescription = "Je comprends" }
                    ) { Text("Je comprends") }
                }
            }
        }
    }
}
