package com.braretix.coachsante.ui.screens

import androidx.compose.runtime.Composable
import com.braretix.coachsante.scoring.Baselines
import com.braretix.coachsante.scoring.DayMetrics
import com.braretix.coachsante.scoring.RecoveryComponents
import com.braretix.coachsante.scoring.SleepComponents
import com.braretix.coachsante.scoring.SleepSummary
import com.braretix.coachsante.ui.F
import java.util.Locale
import kotlin.math.exp
import kotlin.math.roundToInt

@Composable
private fun QualityDialog(
    components: SleepComponents,
    summary: SleepSummary,
    score: Int,
    dipPct: Double?,
    norm: Double?,
    onDismiss: () -> Unit,
) {
    // With no need known, the duration row drops its "de besoin" part.
    val target = components.needMin
    val items = buildList {
        add(
            NeedLine(
                sign = ' ',
                label = "Durée · 40 %",
                value = "${F.hm(summary.asleepMin)} dormies" +
                    (target?.let { " sur ${F.hm(it)} de besoin" } ?: ""),
                unit = qualityPoints(components.duration),
            ),
        )
        add(
            NeedLine(
                sign = ' ',
                label = "Efficacité · 10 %",
                value = "${(summary.efficiency * 100).roundToInt()} % du temps au lit passé à dormir",
                unit = qualityPoints(components.efficiency),
            ),
        )
        // Rows for optional components are left out when they are null, so the list can be shorter
        // than seven scored rows.
        components.continuity?.let { continuity ->
            val wakes = components.wakeCount
            add(
                NeedLine(
                    sign = ' ',
                    label = "Continuité · 15 %",
                    value = when (wakes) {
                        // Continuity can be scored without a wake count; in that case a generic
                        // text is shown.
                        null -> "minutes éveillé dans la nuit"
                        0 -> "aucun réveil"
                        else -> "$wakes réveil${if (wakes > 1) "s" else ""} de 2 min ou plus"
                    },
                    unit = qualityPoints(continuity),
                ),
            )
        }
        components.stages?.let { stages ->
            // Cibles : 12,5 % du besoin en sommeil profond, 21 % en paradoxal.
            val deepTarget = target?.let { " (cible ${F.hm((it * 0.125).roundToInt())})" }.orEmpty()
            val remTarget = target?.let { " (cible ${F.hm((it * 0.21).roundToInt())})" }.orEmpty()
            add(
                NeedLine(
                    sign = ' ',
                    label = "Phases · 5 %",
                    value = "profond ${F.hm(summary.deepMin ?: 0)}$deepTarget, " +
                        "paradoxal ${F.hm(summary.remMin ?: 0)}$remTarget",
                    unit = qualityPoints(stages),
                ),
            )
        }
        components.hrDip?.let { hrDip ->
            add(
                NeedLine(
                    sign = ' ',
                    label = "Baisse de FC · 5 %",
                    value = dipPct?.let { "FC de nuit ${it.roundToInt()} % sous ta FC de journée" },
                    unit = qualityPoints(hrDip),
                ),
            )
        }
        components.regularity?.let { regularity ->
            add(
                NeedLine(
                    sign = ' ',
                    label = "Horaire · 15 %",
                    value = "endormi à ${F.time(summary.onset)}" +
                        (components.onsetShiftMin?.let { ", ${qualityShift(it)}" }.orEmpty()) +
                        " ; régularité de tes couchers et levers",
                    unit = qualityPoints(regularity),
                ),
            )
        }
        add(
            NeedLine(
                sign = ' ',
                label = "Endormissement · 5 %",
                value = "${summary.latencyMin} min pour t'endormir",
                unit = qualityPoints(components.latency),
            ),
        )
        add(NeedLine(sign = '=', label = "Moyenne pondérée", value = null, unit = qualityPoints(components.weighted)))
        // This row appears only when a short night actually reduced the score; with a multiplier
        // of 1.0 the weighted average is the final quality. For example, a duration of 35 gives
        // 0,5 + 0,5 × 35/70 = 0,75.
        if (components.multiplier < 1.0) {
            add(
                NeedLine(
                    sign = '×',
                    label = "Nuit courte",
                    value = "durée sous 70 : 0,5 + 0,5 × durée / 70",
                    unit = "× ${String.format(Locale.FRENCH, "%.2f", components.multiplier)}",
                ),
            )
        }
        add(NeedLine(sign = '=', label = "Qualité", value = null, unit = score.toString()))
    }
    // Mention si la nuit est partiellement saisie à la main ou si la fin de nuit vient du téléphone.
    val partial = buildString {
        // A partly manual night takes precedence, so only one note is ever appended. It starts
        // with a space so it follows the charter text directly.
        if (summary.manualMin > 0) append(" Nuit en partie ajoutée : phases = tes moyennes, beaucoup moins fiable.")
        else if (summary.phoneFromMs != null) append(" Fin de nuit estimée par le téléphone.")
    }
    NeedDialog(
        title = "Le calcul de ta nuit",
        figure = "Qualité $score",
        subtitle = null,
        items = items,
        charter = "Chaque ligne va de 0 à 100. L'efficacité juge la nuit (part du temps au lit passée à dormir), " +
            "pas ta forme : la récupération, elle, dépend surtout de ta VFC, de ta FC de nuit et de ce score " +
            "de sommeil.$partial",
        viewModel = null,
        onDismiss = onDismiss,
    )
}

/**
 * roundToInt rounds halves up, so 72.5 shows as "73".
 */
private fun qualityPoints(v: Double) = v.roundToInt().toString()

/**
 * A positive shift means later than usual. Under 20 minutes either way counts as usual, so −45
 * reads as 45 minutes earlier than usual.
 */
private fun qualityShift(shift: Int): String =
    when {
        kotlin.math.abs(shift) < 20 -> "à ton heure habituelle"
        else -> "${F.hm(kotlin.math.abs(shift))} plus ${if (shift > 0) "tard" else "tôt"} " +
            "que ton habitude"
    }

/**
 * Uses a true minus sign (U+2212) and French decimals, so −0.456 shows as "−0,46" and 0 shows as
 * "+0,00".
 */
private fun effect(v: Double): String = "${if (v >= 0) "+" else "\u2212"}${String.format(Locale.FRENCH, "%.2f", kotlin.math.abs(v))}"

@Composable
private fun RecoveryDialog(
    metrics: DayMetrics,
    components: RecoveryComponents,
    score: Int,
    sleepScore: Int?,
    baselines: Baselines,
    prevEffort: Int?,
    onDismiss: () -> Unit,
) {
    // Weights are read by the same index as the signed list.
    val w = components.weights
    val zRhr = components.zRhr
    val zResp = components.zResp
    val zTemp = components.zTemp
    // Ligne par signal : signé (effet sur la récupération) + texte explicatif.
    val signed = listOf(
        components.zHrv,
        zRhr?.let { -it },
        components.zSleep,
        zResp?.let { -kotlin.math.abs(it) },
        zTemp?.let { -kotlin.math.abs(it) },
        components.zPrevEffort,
        components.zDebt,
    )
    val items = buildList {
        // Each signal gets a line only when its signed value is present, so index checks must stay
        // aligned with the list above.
        if (signed[0] != null) {
            add(
                NeedLine(
                    sign = ' ',
                    label = "VFC · ${recoveryPct(w, 0)}",
                    value = "${metrics.hrv?.let { F.n0(it) } ?: "—"} ms, " +
                        "habituelle ${baselines.lnHrv?.let { F.n0(exp(it.mean)) } ?: "—"} ms" +
                        if (components.hrvProvisional) " (base provisoire : ${components.hrvBaseNights} nuits)" else "",
                    unit = effect(recoveryEffect(signed, w, 0)!!),
                ),
            )
        }
        if (signed[1] != null) {
            add(
                NeedLine(
                    sign = ' ',
                    label = "${if (components.hrNocturnal) "FC de nuit" else "FC au repos"} · ${recoveryPct(w, 1)}",
                    value = "${(if (components.hrNocturnal) metrics.nightHr else metrics.restingHr)
                        ?.let { F.n1(it) }} bpm, " +
                        "habituelle ${(if (components.hrNocturnal) baselines.nightHr else baselines.restingHr)
                            ?.let { F.n1(it.mean) }} bpm",
                    unit = effect(recoveryEffect(signed, w, 1)!!),
                ),
            )
        }
        if (signed[2] != null) {
            add(
                NeedLine(
                    sign = ' ',
                    label = "Sommeil · ${recoveryPct(w, 2)}",
                    value = "score ${sleepScore ?: "—"}, référence 70",
                    unit = effect(recoveryEffect(signed, w, 2)!!),
                ),
            )
        }
        if (signed[3] != null) {
            add(
                NeedLine(
                    sign = ' ',
                    label = "Respiration · ${recoveryPct(w, 3)}",
                    value = "${metrics.respiratory?.let { F.n1(it) }} /min, " +
                        "habituelle ${baselines.respiratory?.let { F.n1(it.mean) }} " +
                        "(tout écart compte)",
                    unit = effect(recoveryEffect(signed, w, 3)!!),
                ),
            )
        }
        if (signed[4] != null) {
            add(
                NeedLine(
                    sign = ' ',
                    label = "Température · ${recoveryPct(w, 4)}",
                    value = "écart ${metrics.skinTempDelta?.let { F.n1(it) }} °C " +
                        "(tout écart compte)",
                    unit = effect(recoveryEffect(signed, w, 4)!!),
                ),
            )
        }
        if (signed[5] != null) {
            add(
                NeedLine(
                    sign = ' ',
                    label = "Effort d'hier · ${recoveryPct(w, 5)}",
                    value = "effort ${prevEffort ?: "—"}, moyenne visée 40",
                    unit = effect(recoveryEffect(signed, w, 5)!!),
                ),
            )
        }
        if (signed[6] != null) {
            add(
                NeedLine(
                    sign = ' ',
                    label = "Dette de sommeil · ${recoveryPct(w, 6)}",
                    value = "banque de sommeil de tes nuits d'affilée " +
                        "(2 h de dette = \u22121)",
                    unit = effect(recoveryEffect(signed, w, 6)!!),
                ),
            )
        }
        // The sum skips absent signals (they add 0.0), so it matches the lines shown above.
        add(
            NeedLine(
                sign = '=',
                label = "Bilan",
                value = "somme des effets (0 = journée normale pour toi)",
                unit = effect(signed.indices.sumOf { i -> recoveryEffect(signed, w, i) ?: 0.0 }),
            ),
        )
        add(NeedLine(sign = '=', label = "Récupération", value = null, unit = "$score %"))
    }
    NeedDialog(
        title = "Le calcul du jour",
        figure = "Récupération $score %",
        subtitle = null,
        items = items,
        charter =
            "Chaque signal est comparé à ta normale : 1 = un écart habituel. " +
                "Un bilan de 0 donne environ 60 %, \u22121 environ 23 %, +1 environ 88 %. " +
                "Les signaux absents (température, VFC trop récente…) laissent leur poids aux autres.",
        viewModel = null,
        onDismiss = onDismiss,
    )
}

/**
 * A missing weight shows as "0 %" instead of failing; 0.254 shows as "25 %".
 */
private fun recoveryPct(w: List<Double>, i: Int) = "${((w.getOrNull(i) ?: 0.0) * 100).roundToInt()} %"
