package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.scoring.SleepSummary
import com.braretix.coachsante.ui.F
import com.braretix.coachsante.ui.components.BuddyMood
import com.braretix.coachsante.ui.components.OrbeBuddy
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.orbe.OrbeGhostButton
import com.braretix.coachsante.ui.theme.Lucide

// ══════════════════════════════════════════════════════════════════════════
//  Coach « orbe » : composants de l'écran d'accueil.
// ══════════════════════════════════════════════════════════════════════════

// Hauteur de la bulle de Leo, transmise par composition ; null quand la bulle
// est absente.
val LocalOnboardingLeoBubbleHeight = compositionLocalOf<androidx.compose.runtime.MutableState<androidx.compose.ui.unit.Dp?>?> { null }

private data class SiTone(val fg: Color, val bg: Color, val bd: Color)

@Composable
private fun rememberSiTones(): Map<String, SiTone> = remember(O.themeRevision, O.scheme) {
    val s = O.semantic
    mapOf(
        "ok" to SiTone(s.cool, O.accent(0x2E4DADEA), O.accent(0x821E7FBF)),
        "warn" to SiTone(s.warm, O.accent(0x2EF0AC82), O.accent(0x82B86414)),
        "acute" to SiTone(s.acute, O.accent(0x2EE9A8A8), O.accent(0x82A4453C)),
        "chronic" to SiTone(s.diet, O.accent(0x2EA9A4E1), O.accent(0x825C5780)),
        "info" to SiTone(O.text3, O.adaptWhite(0x0EFFFFFFL), O.adaptWhite(0x1FFFFFFFL)),
    )
}

private data class SiLine(val text: String, val tone: String = "neutral", val tip: String? = null)

// ── Rapport « nuit manquée » ──────────────────────────────────────────────
private data class OrbeInsightPiece(val id: String, val tone: String, val text: String)
/**
 * The status, the list and each piece in it may all be null.
 */
private data class OrbeInsightReport(val status: String?, val pieces: List<OrbeInsightPiece?>?)

private val AptTileShape = RoundedCornerShape(14.dp)

// Premier cran (sur 5) dont le plafond de charge 1 − 0,42·amp passe sous le
// poids donné ; 0 si aucun.
private fun ceilingRangForWeight(weight: Double): Int {
    val n = 5
    val g = n - 1
    var tightRang = 0
    for (r in 0 until n) {
        val plat = r.toDouble() / g
        // Ranks up to (n−1)/2 = 2 keep amp 1; above that amp falls as (5−r)/3, so rank 3 gives 2/3
        // and rank 4 gives 1/3.
        val amp = if (r <= (n - 1) / 2) 1.0 else (n - r).toDouble() / (n - (n - 1) / 2)
        // Worked ceilings: 0.58 for ranks 0 to 2, 0.72 for rank 3 and 0.86 for rank 4.
        val c = 1.0 - 0.42 * amp
        // The 1e-6 margin lets a weight equal to a ceiling, up to rounding, still match; the loop
        // stops at the first match.
        if (c <= weight + 1e-6) { tightRang = r; break }
    }
    return tightRang
}

// ── Nouvelle nuit capturée : contenu du dialogue de recalcul du coach ──
@Composable
fun OrbeNewNightDialogContent(still: Boolean, text: String, sl: SleepSummary, onKeep: () -> Unit, onReset: () -> Unit, inapt: Boolean, onPause: () -> Unit, onStayLowered: () -> Unit) {
    // One shape is shared by the shadow, clip and border so their outlines line up.
    val dRadius = RoundedCornerShape(28.dp)
    Column(
        Modifier
            .padding(horizontal = 20.dp, vertical = 24.dp)
            .widthIn(max = 420.dp)
            .fillMaxWidth()
            .shadow(30.dp, dRadius, ambientColor = Color.Black, spotColor = Color.Black)
            .clip(dRadius)
            .background(O.surface(0xF21C1E2AL))
            .drawBehind {
                // The glow is centred 5dp below the top edge. The 240×180 oval spans from 85dp
                // above to 95dp below that point, and the clip hides the part above the card.
                val g = Brush.radialGradient(listOf(O.accent(0x388A98FF), O.accent(0x108A98FF), Color.Transparent), center = Offset(size.width * 0.5f, 5.dp.toPx()), radius = 120.dp.toPx())
                drawOval(g, topLeft = Offset(size.width * 0.5f - 120.dp.toPx(), 5.dp.toPx() - 90.dp.toPx()), size = Size(240.dp.toPx(), 180.dp.toPx()))
            }
            .border(1.dp, O.w(0x1FFFFFFF), dRadius)
            .verticalScroll(androidx.compose.foundation.rememberScrollState())
            .padding(start = 20.dp, top = 20.dp, end = 20.dp, bottom = 18.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            OrbeBuddy(if (still) BuddyMood.TIRED else BuddyMood.HAPPY, size = 56.dp)
        }
        // This is the time the dialog is composed, not a time taken from the night.
        Text("NOUVELLE NUIT · ${F.time(System.currentTimeMillis())}".uppercase(), style = OType.tileLabel.copy(color = O.text2, letterSpacing = 1.2.sp, textAlign = TextAlign.Center), modifier = Modifier.fillMaxWidth().padding(top = 10.dp))
        Text(
            if (still) "Nouvelles données, même avis" else "Nouvelles données : on reprend de zéro",
            style = OType.sheetTitle.copy(letterSpacing = (-0.2).sp, textAlign = TextAlign.Center),
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp).semantics { heading() }
        )

        Row(Modifier.fillMaxWidth().padding(top = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            AptitudeTile(AptTile("Dormi", O.text3, F.hm(sl.asleepMin),
                    sub = if (sl.manualMin > 0) "dont ${F.hm(sl.manualMin)} estimées" else "nuit principale"),
                Modifier.weight(1f))
            // Priority order: a manually given hour comes first, then the phone estimate, then the
            // watch.
            AptitudeTile(AptTile("Réveil", O.text3, F.time(sl.wake),
                    sub = when { sl.manualMin > 0 -> "heure donnée"; sl.phoneFromMs != null -> "fin estimée (téléphone)"; else -> "d'après la montre" }),
                Modifier.weight(1f))
        }

        // Le corps : un paragraphe par bloc séparé d'une ligne vide.
        text.split("\n\n").forEach { p ->
            Text(p, style = OType.body.copy(color = O.w(0xFFE6E5ECL), lineHeight = 21.sp),
                modifier = Modifier.padding(top = 12.dp))
        }

        // Actions : fantôme à gauche (garder mes choix), bouton plein à droite
        // (reprendre de zéro).
        if (!still) {
            Row(Modifier.fillMaxWidth().padding(top = 18.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                OrbeGhostButton("Garder mes choix", onKeep, Modifier.weight(1f), height = 50.dp)
                // The 1.25 : 1 weights make the reset button about 56% of the row width left after
                // the spacing.
                OrbeNewNightDialogPrimary("Reprendre de zéro", Lucide.RotateCcw, onReset, Modifier.weight(1.25f))
            }
        } else if (inapt) {
            // Inapte : la pause en bouton plein, rester actif en fantôme.
            Column(Modifier.fillMaxWidth().padding(top = 18.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                // When inapt, the same two choices appear with their emphasis swapped: the pause
                // becomes the filled button.
                OrbeNewNightDialogPrimary("Passer en pause (pas de salle)", Lucide.Pause, onPause, Modifier.fillMaxWidth())
                OrbeGhostButton("Rester actif, charges baissées", onStayLowered, Modifier.fillMaxWidth(), height = 50.dp)
            }
        } else {
            // Apte : rester actif en bouton plein, la pause en fantôme.
            Column(Modifier.fillMaxWidth().padding(top = 18.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                OrbeNewNightDialogPrimary("Rester actif, charges baissées", Lucide.Dumbbell, onStayLowered, Modifier.fillMaxWidth())
                OrbeGhostButton("Passer en pause (pas de salle)", onPause, Modifier.fillMaxWidth(), height = 50.dp)
            }
        }
    }
}
