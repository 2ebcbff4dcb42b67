package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.braretix.coachsante.scoring.DayMetrics
import com.braretix.coachsante.ui.F
import kotlin.math.max

/**
 * Signed value at [i] weighted by `w[i]` (0.0 when the weight is missing); null where the signed value is null.
 */
private fun recoveryDialogEff(signed: List<Double?>, w: List<Double>, i: Int): Double? =
    signed[i]?.times(w.getOrNull(i) ?: 0.0)

/**
 * Shows how the day's effort score is built. The score and mean are computed by the caller; this
 * dialog only lays them out as lines summing to the day's load.
 */
@Composable
private fun EffortDialog(
    d: DayMetrics,
    score: Int,
    mean: Double?,
    onDismiss: () -> Unit,
) {
    // Fallback used for display when the caller has no mean yet; the "Ta charge moyenne" line
    // labels it as a default.
    val m = mean ?: 60.0
    // The daily part is the larger of heart-rate load and step load, never their sum. This flag
    // only picks which source the note names; on a tie the heart-rate note is shown.
    val stepsWin = d.stepsTrimp > d.dailyHrTrimp
    // Caption figures follow 40 × log2(1 + load / mean): load = mean gives 40 × 1 = 40, double
    // gives 40 × log2(3) ≈ 63, triple gives 40 × 2 = 80.
    NeedDialog(
        kicker = "Le calcul du jour",
        title = "Effort $score %",
        top = null,
        caption = "Une journée égale à ta moyenne donne 40 %, le double environ 63 %, le triple 80 %. " +
            "Le quotidien prend le plus grand de ta FC hors séance et de tes pas (100 pas ≈ 1 min de marche) : les deux ne s'additionnent pas.",
        lines = listOf(
            NeedLine(
                sign = ' ',
                label = "Séances",
                note = if (d.workouts.isEmpty()) "aucune séance"
                else d.workouts.joinToString { it.typeLabel } + " (FC pendant l'effort)",
                value = F.n0(d.workoutTrimp),
            ),
            NeedLine(
                sign = '+',
                label = "Quotidien",
                note = if (stepsWin) F.n0(d.stepsOutside) + " pas hors séance (plus que ta FC n'en a vu)"
                else "FC hors séance (marche, escaliers, journée)",
                value = F.n0(max(d.dailyHrTrimp, d.stepsTrimp)),
            ),
            NeedLine(sign = '=', label = "Charge du jour", note = null, value = F.n0(d.trimp)),
            NeedLine(
                sign = ' ',
                label = "Ta charge moyenne",
                note = if (mean == null) "valeur par défaut (pas encore assez de jours)"
                else "moyenne de tes jours récents",
                value = F.n0(m),
            ),
            NeedLine(
                sign = '=',
                label = "Effort",
                note = "40 × log2(1 + charge / moyenne)",
                value = "$score %",
            ),
        ),
        onAsk = null,
        onDismiss = onDismiss,
    )
}

/**
 * Modal card with a title, an optional custom block, sign/label/value rows, a caption, an optional
 * ask button and a close button.
 */
@Composable
private fun NeedDialog(
    kicker: String,
    title: String,
    top: (@Composable ColumnScope.() -> Unit)?,
    lines: List<NeedLine>,
    caption: String,
    onAsk: (() -> Unit)?,
    onDismiss: () -> Unit,
) {
    // Platform default width is off so the scrim below can cover the whole window; the card's
    // width comes from its 22 dp side padding.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        // Tapping anywhere on the dimmed backdrop dismisses.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Night.copy(alpha = 0.6f))
                .pointerInput(Unit) { detectTapGestures { onDismiss() } },
            contentAlignment = Alignment.Center,
        ) {
            // The empty tap detector consumes taps on the card, so the backdrop's dismiss handler
            // does not fire for them.
            Box(
                modifier = Modifier
                    .padding(horizontal = 22.dp)
                    .clip(RoundedCornerShape(24.dp))
                    .background(PaperLight, RoundedCornerShape(24.dp))
                    .shadow(20.dp, RoundedCornerShape(24.dp))
                    .pointerInput(Unit) { detectTapGestures { } }
                    .padding(22.dp),
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        text = kicker.uppercase(),
                        style = AppText.Eyebrow,
                        color = Graphite,
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(
                        text = title,
                        style = AppText.H2,
                        color = Ink,
                        textAlign = TextAlign.Center,
                    )
                    // The spacer is added only with the block, so a null top leaves no gap; the
                    // block runs in this column's scope.
                    top?.let {
                        Spacer(Modifier.height(12.dp))
                        it(this)
                    }
                    Spacer(Modifier.height(16.dp))
                    // Spacing is inserted only between rows, never before the first.
                    lines.forEachIndexed { i, line ->
                        if (i > 0) Spacer(Modifier.height(5.dp))
                        NeedRow(line)
                    }
                    Spacer(Modifier.height(14.dp))
                    Text(
                        text = caption,
                        style = AppText.Caption,
                        color = Graphite,
                    )
                    Spacer(Modifier.height(18.dp))
                    // EffortDialog passes null here, so its dialog shows only the close button.
                    if (onAsk != null) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .shadow(
                                    elevation = 10.dp,
                                    shape = RoundedCornerShape(14.dp),
                                    ambientColor = Sky,
                                    spotColor = Sky,
                                )
                                .clip(RoundedCornerShape(14.dp))
                                .background(Sky)
                                .clickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = null,
                                    onClick = onAsk,
                                )
                                .heightIn(min = 48.dp)
                                .padding(vertical = 14.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = "Comprendre mon effort",
                                style = AppText.CheckTitle,
                                color = PaperLight,
                            )
                        }
                        Spacer(Modifier.height(8.dp))
                    }
                    // Remembered so the close button keeps one interaction source across
                    // recompositions; indication is null, so there is no ripple.
                    val dismissInteraction = remember { MutableInteractionSource() }
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(40.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .background(PaperLight, RoundedCornerShape(14.dp))
                            .border(BorderStroke(1.dp, RuleHair), RoundedCornerShape(14.dp))
                            .clickable(
                                interactionSource = dismissInteraction,
                                indication = null,
                                onClick = onDismiss,
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = "Fermer",
                            style = AppText.NavLabel,
                            color = Ink,
                        )
                    }
                }
            }
        }
    }
}
