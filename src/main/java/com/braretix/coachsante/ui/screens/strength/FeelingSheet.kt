/*
 * Shows the end-of-set feeling sheet. FeelingSheet only forwards to FeelingSheetOrbe, which lists
 * every Feeling as a row. When onRpe is given, it also adds a bar whose RPE is held in one
 * remembered state that the label, the fill and the validate chip all read. The pointer handlers
 * receive that state, and setFeelingSheetRpe writes into it. feelingSheetRpeAt maps x = 150 on a
 * 300 px bar to 150/300*10 = 5, plus 1 = 6, and maps any width of 0 or less to 1.
 */
package com.braretix.coachsante.ui.screens.strength

import androidx.compose.runtime.Composable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OrbeChip
import com.braretix.coachsante.ui.orbe.OrbeRow
import com.braretix.coachsante.ui.orbe.OrbeSheet

/** Feuille de ressenti. [kicker] libellé optionnel. Le corps réel est [FeelingSheetOrbe]. */
@Composable
fun FeelingSheet(
    onPick: (Feeling) -> Unit,
    onSkip: () -> Unit,
    onContinue: () -> Unit,
    kicker: String? = null,
    onRpe: ((Int) -> Unit)? = null,
) = FeelingSheetOrbe(onPick, onSkip, onContinue, kicker, onRpe = onRpe)

/** RPE (1 à 10) à l'abscisse [x] d'une barre large de [width] px. */
internal fun feelingSheetRpeAt(x: Float, width: Int): Int =
    if (width <= 0) 1 else (x / width * 10).toInt().plus(1).coerceIn(1, 10)

internal fun setFeelingSheetRpe(state: MutableState<Int>, rpe: Int) {
    state.value = rpe
}

/** Ressenti de fin de séance : une émotion, ou un RPE glissé sur la barre. */
@Composable
internal fun FeelingSheetOrbe(
    onPick: (Feeling) -> Unit,
    onSkip: () -> Unit,
    onContinue: () -> Unit,
    kicker: String? = null,
    onRpe: ((Int) -> Unit)? = null,
) {
    // Starts at 6, the same RPE as MODERATE, and survives recomposition.
    val rpe = remember { mutableStateOf(6) }
    // Dismissing the sheet calls onContinue, just like the last chip.
    OrbeSheet(onDismiss = onContinue, title = "Comment c'était ?", subtitle = kicker) {
        // Rows follow enum order, and each one returns its whole Feeling through onPick.
        Feeling.entries.forEach { f -> OrbeRow("${f.emoji}  ${f.label}", value = "RPE ${f.rpe}", onClick = { onPick(f) }) }
        if (onRpe != null) {
            Text("RPE ${rpe.value}", style = muInter(14f, FontWeight.SemiBold))
            // Two pointerInput blocks with distinct keys, Unit and "drag", each get their own
            // handler on the same state.
            Box(
                Modifier.fillMaxWidth().height(28.dp).clip(RoundedCornerShape(14.dp)).background(O.track)
                    .pointerInput(Unit, FeelingSheetTapHandler(rpe))
                    .pointerInput("drag", FeelingSheetDragHandler(rpe)),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The fill covers rpe/10 of the bar, so RPE 6 fills 60%.
                Box(Modifier.fillMaxWidth(rpe.value / 10f).height(28.dp).clip(RoundedCornerShape(14.dp)).background(O.effortSoft))
            }
            // Sends the value held at the moment of the tap.
            OrbeChip("Valider RPE ${rpe.value}", onClick = { onRpe(rpe.value) })
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OrbeChip("Passer", onClick = onSkip)
            OrbeChip("Continuer la séance", onClick = onContinue)
        }
    }
}
