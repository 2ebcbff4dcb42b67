/*
 * Shows a warning card when the watch sends almost no health data, built from the MissingData
 * summary of the state for the given day. The card hides itself while loading or when
 * WatchCheck.showCard rejects the gap. Otherwise it lists what is missing and a numbered list of
 * fixes. The fixes come from the latest Measures scan, or from a static list for the watch model.
 * It then shows buttons that depend on the watch model, and a switch for sample data that only
 * asks for confirmation before onDemo is called.
 */
package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.onboarding.WatchModel
import com.braretix.coachsante.scoring.Measures
import com.braretix.coachsante.ui.components.BuddyMood
import com.braretix.coachsante.ui.components.OrbeBuddy
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.orbe.OrbeButton
import com.braretix.coachsante.ui.orbe.OrbeDialog
import com.braretix.coachsante.ui.orbe.OrbeGhostButton
import com.braretix.coachsante.ui.orbe.OrbePlate
import com.braretix.coachsante.ui.orbe.OrbeSwitch
import com.braretix.coachsante.ui.theme.Lucide
import java.time.LocalDate

/** Encart affiché quand la montre n'envoie presque aucune donnée. */
@Composable
fun MissingDataCard(
    state: HealthState,
    today: LocalDate,
    watch: WatchModel?,
    onOpenHc: () -> Unit,
    onWatchCheck: () -> Unit,
    onDemo: () -> Unit,
) {
    // The gap is only recomputed when state.updatedAt or today changes; other changes to the state
    // reuse the cached result.
    val gap = remember(state.updatedAt, today) { MissingData.of(state, today) }
    // Rien pendant le chargement, ni quand WatchCheck juge l'encart inutile.
    val confirmed by WatchCheck.confirmed.collectAsState()
    // Returning here also skips the dialog below. Because demoAsk is remembered after this check,
    // it goes back to false each time the card is hidden and then shown again.
    if (state.loading || !WatchCheck.showCard(gap, confirmed)) return
    var demoAsk by remember { mutableStateOf(false) }
    OrbePlate(Modifier.fillMaxWidth(), padding = 24.dp, spacing = 10.dp) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            OrbeBuddy(BuddyMood.WORRIED, size = 40.dp)
            Column(Modifier.weight(1f)) {
                Text("Ta montre m'envoie presque rien", style = OType.bodyStrong)
                // The nights entry is always present. For example, heart = true, nights = 1 and
                // steps = false give "pas de fréquence cardiaque · 1 nuit sur 7", and nights = 3
                // gives "3 nuits sur 7".
                val parts = buildList {
                    if (gap.heart) add("pas de fréquence cardiaque")
                    add(if (gap.nights == 0) "aucune nuit" else "${gap.nights} nuit${if (gap.nights > 1) "s" else ""} sur 7")
                    if (gap.steps) add("pas de pas")
                }.joinToString(" · ")
                // Only the first character is capitalised, so the example becomes "Pas de
                // fréquence cardiaque · 1 nuit sur 7 cette semaine."
                Text("${parts.replaceFirstChar { c -> c.uppercase() }} cette semaine.", style = OType.small)
            }
        }
        Text("Sans ces mesures, pas de score de sommeil ni de récupération. À régler :", style = OType.caption.copy(color = O.textSoft))
        // Conseils du dernier scan Health Connect ; à défaut, la liste
        // statique selon la montre.
        val scan = Measures.scan.collectAsState().value
        // A null scan and a scan with no advice both fall back to the static list.
        val fixes = scan?.advice()?.takeIf { it.isNotEmpty() } ?: MissingData.fixes(watch)
        fixes.forEachIndexed { i, f -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Text("${i + 1}.", style = OType.caption.copy(fontWeight = FontWeight.SemiBold))
            Text(f, style = OType.caption.copy(color = O.text), modifier = Modifier.weight(1f))
        } }
        // A null watch is not equal to NONE, so this button also shows when the model is unknown.
        if (watch != WatchModel.NONE) {
            OrbeButton("Voir ce que ma montre envoie", onWatchCheck, Modifier.fillMaxWidth(), icon = Lucide.watch, height = 44.dp)
        }
        // The Health Connect button is hidden for Apple and NONE, but shown for a null watch.
        if (watch != WatchModel.APPLE && watch != WatchModel.NONE) {
            OrbeGhostButton("Ouvrir Health Connect", onOpenHc, Modifier.fillMaxWidth(), height = 42.dp)
        }
        // Mode découverte : données d'exemple à part, après une modale de
        // confirmation.
        Row(Modifier.padding(top = 2.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Lucide.sparkles, null, tint = O.accent(0xFFFFB066), modifier = Modifier.size(16.dp))
            Column(Modifier.weight(1f)) {
                Text("Données d'exemple", style = OType.small.copy(color = O.text, fontWeight = FontWeight.SemiBold))
                Text("Découvrir Halyn avec des données fictives, à part des tiennes", style = OType.caption.copy(color = O.textSoft))
            }
            // The switch is always drawn off. Turning it on only raises demoAsk, so it springs
            // back off, and turning it off does nothing.
            OrbeSwitch(false, { on -> if (on) demoAsk = true })
        }
    }
    if (demoAsk) {
        // All three exits clear demoAsk. Only the confirm action calls onDemo, after the flag has
        // been cleared.
        OrbeDialog(
            onDismiss = { demoAsk = false },
            title = "Découvrir avec des exemples",
            body = "Halyn s'ouvre avec 120 jours de données fictives, dans un espace à part : rien n'est mélangé avec les tiennes. Pour revenir à tes données : touche « Désactiver » sur le bandeau de l'accueil.",
            confirm = "Découvrir",
            onConfirm = { demoAsk = false; onDemo() },
            dismiss = "Plus tard",
            onDismissAction = { demoAsk = false },
        )
    }
}
