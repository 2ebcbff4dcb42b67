/*
 * Shows the morning dialog and the day-screen reminder for a pending, incomplete watch night.
 * WatchDataDialog keeps no state of its own: it lays out three time tiles, the text from
 * WatchData.popupText and two buttons, and passes every choice back through the caller's
 * onConfirm, onHelp and onLater callbacks. WatchWaitingLine reads the shared MorningPopups.waiting
 * flow and draws only when the pending night's date matches the screen's date. Its link hands the
 * container, the pending item and the LocalOrbeAsk value to WatchData.openHelp.
 */
package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.ui.F
import com.braretix.coachsante.ui.components.BuddyMood
import com.braretix.coachsante.ui.components.OrbeBuddy
import com.braretix.coachsante.ui.components.coachClickable
import com.braretix.coachsante.ui.orbe.OrbeButton
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OrbeGhostButton
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.theme.Lucide

import java.time.LocalDate

/** Popup du matin : les données de la montre sont incomplètes. On montre
 *  l'endormissement, le réveil supposé et la dernière donnée reçue, puis on
 *  demande de confirmer la nuit ou d'ouvrir l'aide « montre allumée ». */
@Composable
fun WatchDataDialog(p: WatchData.Pending, onConfirm: () -> Unit, onHelp: () -> Unit, onLater: () -> Unit) {
    // Dismissing with back or a tap outside the dialog calls onLater, never onConfirm or onHelp.
    // Turning off the platform default width leaves the card's width to widthIn(max = 420.dp)
    // below.
    Dialog(onDismissRequest = onLater,
           properties = DialogProperties(usePlatformDefaultWidth = false)) {
        val shape = RoundedCornerShape(28.dp)
        // Modifier order matters here. The outer padding comes before clip, so the 20dp margin
        // stays outside the rounded card. verticalScroll comes before the inner padding, so that
        // padding scrolls with the content and long text stays reachable on short screens.
        Column(Modifier.padding(horizontal = 20.dp, vertical = 24.dp)
                .widthIn(max = 420.dp).fillMaxWidth()
                .clip(shape).background(O.surface(0xF21C1E2A))
                .border(1.dp, O.w(0x1FFFFFFF), shape)
                .verticalScroll(rememberScrollState()).padding(start = 20.dp, top = 20.dp, end = 20.dp, bottom = 18.dp)) {
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                OrbeBuddy(mood = BuddyMood.THINKING, size = 56.dp) }
            Text("Je n'ai pas encore reçu toutes les données de ta montre",
                Modifier.fillMaxWidth().padding(top = 10.dp).semantics { heading() },
                style = OType.sheetTitle.copy(letterSpacing = (-0.2).sp, textAlign = TextAlign.Center))

            // Each tile takes weight(1f), so the three split the width left after two 8dp gaps
            // equally.
            Row(Modifier.fillMaxWidth().padding(top = 14.dp), horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top) {
                NightTime("Endormi", F.time(p.onset), Modifier.weight(1f))
                NightTime("Réveil supposé", F.time(p.wake), Modifier.weight(1f))
                NightTime("Dernière donnée", F.time(p.lastData), Modifier.weight(1f))
            }

            // The body text is built from the same Pending value as the tiles, so it always
            // describes the night shown above it.
            Text(WatchData.popupText(p), Modifier.padding(top = 12.dp),
                style = OType.body.copy(color = O.textSoft, lineHeight = 21.sp))

            Column(Modifier.fillMaxWidth().padding(top = 18.dp), verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start) {
                // The confirm button is listed first and uses the filled style. The help action
                // uses the ghost style beneath it.
                OrbeButton("C'est bien ma nuit", onClick = onConfirm, modifier = Modifier.fillMaxWidth(), height = 50.dp)
                OrbeGhostButton("Non, ma montre est allumée", onClick = onHelp, modifier = Modifier.fillMaxWidth(), height = 50.dp)
            }
        }
    }
}

@Composable
private fun NightTime(label: String, value: String, modifier: Modifier) {
    val shape = RoundedCornerShape(16.dp)
    // With mergeDescendants, a screen reader reads each label and its time as one node.
    Column(modifier
            .clip(shape)
            .background(O.w(0x0FFFFFFF))
            .border(1.dp, O.w(0x1AFFFFFF), shape)
            .padding(horizontal = 8.dp, vertical = 10.dp)
            .semantics(mergeDescendants = true) {},
            horizontalAlignment = Alignment.CenterHorizontally) {
        // maxLines = 1 keeps a long uppercased label from wrapping, so the three tiles keep an
        // even height.
        Text(label.uppercase(), style = OType.tileLabel.copy(color = O.text3, textAlign = TextAlign.Center),
            maxLines = 1)
        Text(value, Modifier.padding(top = 3.dp), style = OType.numberSmall.copy(fontSize = 17.sp))
    }
}

/** Ligne d'attente des données de la montre pour [date] ; rien si aucune
 *  attente ne concerne ce jour. Le lien ouvre l'aide « montre allumée ». */
@Composable
fun WatchWaitingLine(container: AppContainer, date: LocalDate, modifier: Modifier = Modifier) {
    // Collection pauses while the lifecycle is below STARTED, and each new value recomposes this
    // line.
    val pending by MorningPopups.waiting.collectAsStateWithLifecycle()
    // When nothing is pending, or the pending night has another date, the function returns before
    // emitting anything. For example, a pending night for yesterday shows nothing on today's
    // screen.
    val p = pending?.takeIf { it.date == date } ?: return
    // The local is read here in composable scope, because the click lambda below cannot read a
    // CompositionLocal.
    val ask = LocalOrbeAsk.current
    Row(modifier.fillMaxWidth().padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // The icon has no content description because the text beside it carries the meaning.
        Icon(Lucide.watch, null, Modifier.size(14.dp), tint = O.text3)
        Spacer(Modifier.width(7.dp))
        Text(WatchData.waitingLine(p), Modifier.weight(1f), style = OType.micro.copy(color = O.text3))
        Spacer(Modifier.width(8.dp))
        // Clip comes before coachClickable so the press feedback is pill-shaped. The padding comes
        // after it so it enlarges the touch area.
        Text("Ma montre est allumée",
            Modifier.clip(RoundedCornerShape(50)).coachClickable { WatchData.openHelp(container, p, ask) }
                .padding(horizontal = 6.dp, vertical = 6.dp),
            style = OType.micro.copy(color = O.sleepSoft, fontWeight = FontWeight.SemiBold))
    }
}
