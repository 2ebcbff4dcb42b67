package com.braretix.coachsante.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Offset
import com.braretix.coachsante.scoring.SleepNeed
import com.braretix.coachsante.scoring.TonightPlan
import com.braretix.coachsante.ui.F
import java.time.LocalDate
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

// Cadran de la nuit : minutes depuis minuit → degrés, minuit en haut (−90°).
private fun tonightDialAngle(m: Int): Float = -90f + (norm1440(m) * 360f / 1440f)
/**
 * Clockwise span from a to b in degrees, e.g. 360 min → 90°.
 */
private fun tonightDialSweep(a: Int, b: Int): Float = norm1440(b - a) * 360f / 1440f
private fun tonightDialPoint(c: Offset, r: Float, m: Int): Offset {
    val rad = Math.toRadians(tonightDialAngle(m).toDouble())
    // Screen y grows downward, so rising angles turn clockwise; 06:00 gives 0°, to the right of
    // the centre.
    return Offset(c.x + cos(rad).toFloat() * r, c.y + sin(rad).toFloat() * r)
}

@Composable
private fun TonightNeedDialog(
    p: TonightPlan.Plan, sn: SleepNeed, effort: Int?, date: LocalDate,
    nav: DetailNav, onDismiss: () -> Unit,
) {
    val n = p.need
    val lines = buildList {
        add(NeedLine(' ', "Objectif de sommeil", baseNote(sn), F.hm(n.goal)))
        // A missing effort value is shown as 0.
        add(NeedLine('+', "Effort du jour", "(effort ${effort ?: 0})", "${n.effort} min"))
        add(NeedLine('+', "Dette de sommeil", debtNote(sn), "${n.debt} min"))
        // The naps line appears only when there are naps to subtract.
        if (n.naps > 0) add(NeedLine('−', "Siestes", null, "${n.naps} min"))
        add(NeedLine('=', "Sommeil nécessaire", null, F.hm(n.sleep)))
        // Efficiency is a fraction shown as a percent, e.g. 0.88 → 88 %.
        add(NeedLine('+', "Éveils", "(efficacité ${(n.efficiency * 100).roundToInt()} %)", "${n.awake} min"))
        add(NeedLine('+', "Temps d'endormissement", null, "${n.latency} min"))
        add(NeedLine('=', "Temps au lit nécessaire", null, F.hm(n.inBed)))
    }
    // Repeats the breakdown lines as one sentence, sent as context with the question.
    val facts = "Sommeil nécessaire ce soir ${F.hm(n.sleep)} = objectif " +
        "${F.hm(n.goal)} + effort récent ${n.effort} min + dette ${n.debt} min − " +
        "siestes ${n.naps} min ; temps au lit ${F.hm(n.inBed)} (efficacité " +
        "${(n.efficiency * 100).roundToInt()} % → ${n.awake} min d'éveils, endormissement ${n.latency} min). " +
        "Au lit ${F.clock(p.bedtime)}, réveil ${F.clock(p.wake)}."
    NeedDialog(
        "Le calcul de ce soir",
        "Sommeil nécessaire ce soir",
        { TonightNeedDialogContent(n, p, this) },
        lines,
        "L'efficacité et l'endormissement viennent de tes 14 dernières nuits ; la dette se " +
            "rembourse par quart (1 h au plus par nuit).",
        {
            // Closes this dialog before asking the question.
            onDismiss()
            // The date in the key keeps each night's question separate.
            nav.ask(
                "nudge:tonight-need:$date",
                "Explique-moi le calcul de mon sommeil nécessaire ce soir.\n\n⟦Contexte pour Halyn⟧\n$facts",
            )
        },
        onDismiss,
    )
}
