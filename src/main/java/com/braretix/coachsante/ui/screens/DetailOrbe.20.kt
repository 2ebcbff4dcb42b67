package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.scoring.SleepSummary
import com.braretix.coachsante.ui.F
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.theme.Lucide

// ---------------- Sous-pages ----------------

// Petit encadré "non mesuré" : générique, utilisé quand une carte (FC, stress, pas) manque.
@Composable
private fun NoMesureNuit(modifier: Modifier = Modifier) {
    // The same shape is passed to clip and border so the background and outline follow the same 18
    // dp corners.
    val shape = RoundedCornerShape(18.dp)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(O.subtle)
            .border(1.dp, O.line, shape)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Text("Non mesuré cette nuit", style = OType.caption.copy(color = O.text2))
        Text("Cette mesure n'a pas été enregistrée.", style = OType.small.copy(color = O.text2))
        Text("Active la mesure continue dans ta montre pour la suivre.", style = OType.small.copy(color = O.text2))
    }
}

// Encadré d'avertissement : cette nuit a été en partie ajoutée à la main. Affiché
// seulement quand une fenêtre manuelle existe (manualFromMs non nul).
@Composable
private fun ManualSleepNote(sl: SleepSummary, modifier: Modifier = Modifier) {
    // Returns before composing anything, so no empty box takes up space when the night has no
    // manual window.
    val from = sl.manualFromMs ?: return
    // A missing end time falls back to the start, so the text then shows the same time twice
    // rather than failing.
    val to = sl.manualToMs ?: from
    // The same shape is used for clipping and the border so their corners line up.
    val shape = RoundedCornerShape(18.dp)
    // The merged semantics make a screen reader read the title and explanation as one
    // announcement.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(O.accent(0x29FF8A3D))
            .border(1.5.dp, O.accent(0x80FF8A3D), shape)
            .padding(horizontal = 14.dp, vertical = 12.dp)
            .semantics(mergeDescendants = true) {}
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // No description because the title next to it already carries the warning.
            Icon(Lucide.triangleAlert, contentDescription = null, modifier = Modifier.size(20.dp),
                tint = O.accent(0xFFFF8A3D))
            Spacer(Modifier.width(9.dp))
            Text("Nuit en partie estimée : beaucoup moins fiable",
                style = OType.bodyStrong.copy(color = O.text(0xFFFFB27A)))
        }
        Text(
            "De ${F.time(from)} à ${F.time(to)}, ${F.hm(sl.manualMin)} de sommeil " +
            "ont été ajoutées à ta demande. Ce n'est pas une mesure : la durée vient de toi, et les phases " +
            "(paradoxal, profond, léger) sont tes moyennes, calculées sur tes vraies nuits. Ces chiffres ne " +
            "sont pas sûrs à 100 % ; le score de sommeil de cette nuit est indicatif.",
            modifier = Modifier.padding(top = 6.dp),
            style = OType.small.copy(color = O.text, lineHeight = 18.sp)
        )
    }
}
