/*
 * Builds the home screen's stress card, energy card and manual-entry dialog in Compose, while
 * HomeScreen only forwards its arguments to OrbeHomeScreen. StressDayCard reads the day's stress
 * series in 15-minute slots. It takes the last non-null slot as the current value and its time,
 * shows the day's max, min and average, and draws MiniStressGauge. EnergyBarCard rounds the bank's
 * current level and lights a share of a segmented bar. ManualMetricDialog maps a metric key to a
 * label, unit and accepted range, parses the typed value, and launches saveManualMetric once the
 * value is in range.
 */
package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.scoring.DayMetrics
import com.braretix.coachsante.scoring.EnergyBank
import com.braretix.coachsante.ui.F
import com.braretix.coachsante.ui.components.coachClickable
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.theme.Adapt
import com.braretix.coachsante.ui.theme.CoachColors
import com.braretix.coachsante.ui.theme.CoachType
import com.braretix.coachsante.ui.theme.Ink
import com.braretix.coachsante.ui.theme.Lucide
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.cos
import kotlin.math.round
import kotlin.math.sin
import kotlinx.coroutines.launch

/** Couleur d'un niveau de stress : mêmes seuils que le calendrier. */
private fun stressColor(v: Int): Color = CalendarMetric.STRESS.color(v)

/**
 * Accueil : délègue à OrbeHomeScreen.
 */
@Composable
internal fun HomeScreen(
    container: AppContainer,
    bottomPadding: Dp,
    nav: HomeNav,
    layout: List<Pair<HomeSection, Boolean>>,
    insight: @Composable (Modifier) -> Unit
) {
    // All five parameters are passed through unchanged, so this wrapper adds no state or layout of
    // its own.
    OrbeHomeScreen(container, bottomPadding, nav, layout, insight)
}

/**
 * Carte Stress du jour.
 * Score (dernier échantillon) + mots-clés Haut/Bas/Moyenne + mini-jauge circulaire.
 */
@Composable
fun StressDayCard(d: DayMetrics?, date: LocalDate, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Dernier échantillon non nul = valeur « actuelle » affichée dans la jauge.
    val values = d?.stress ?: emptyList()
    // indexOfLast gives -1 when the list is empty or all null, and getOrNull(-1) then yields null,
    // so the gauge and dot fall back to their "no measure" look.
    val lastIdx = values.indexOfLast { it != null }
    val current = values.getOrNull(lastIdx)
    // Heure de l'échantillon (époch ms, 15 min par index).
    val updated = if (lastIdx >= 0)
        // The time marks the end of the slot, measured from local midnight in the device zone:
        // lastIdx 35 gives 36 × 15 = 540 min, so 09:00.
        date.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() + (lastIdx + 1) * 15L * 60 * 1000
    else null
    // One shape instance serves both background and border so their rounded corners coincide.
    val shape = RoundedCornerShape(26.dp)
    Row(
        modifier
            .background(Ink.raised, shape)
            .border(1.dp, O.w(Color.White.copy(alpha = 0.06f)), shape)
            .coachClickable(onClick = onClick)
            .padding(18.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The dot takes the current stress color, or the tertiary text color when there is
                // no sample.
                Box(
                    Modifier.size(9.dp)
                        .background(current?.let { stressColor(it) } ?: CoachColors.textTertiary, RoundedCornerShape(50))
                )
                Spacer(Modifier.width(8.dp))
                Text("Stress du jour", style = CoachType.bodyStrong.copy(fontSize = 17.sp), color = CoachColors.textPrimary)
            }
            Text(
                updated?.let { "Dernière mise à jour à ${F.time(it)}" } ?: "Pas encore de mesure",
                color = CoachColors.textTertiary, style = CoachType.caption, modifier = Modifier.padding(top = 2.dp)
            )
            // Haut / Bas / Moyenne du jour
            Row(Modifier.padding(top = 12.dp).height(IntrinsicSize.Min), verticalAlignment = Alignment.CenterVertically) {
                // Haut and Bas keep fixed accent colors. Only Moyenne is colored by its own stress
                // level, with a fixed accent when the average is null.
                val stats = listOf(
                    Triple(d?.stressMax, "Haut", O.accent(0xFFFF6B5E)),
                    Triple(d?.stressMin, "Bas", O.accent(0xFF5BC0B4)),
                    Triple(d?.stressAvg, "Moyenne", d?.stressAvg?.let { stressColor(it) } ?: O.accent(0xFFB8D94A))
                )
                // A 1 dp divider precedes every stat but the first, giving two separators for
                // three stats. The parent's IntrinsicSize.Min height lets fillMaxHeight match the
                // tallest column.
                stats.forEachIndexed { idx, (v, label, col) ->
                    if (idx > 0) Box(
                        Modifier.padding(horizontal = 14.dp).width(1.dp).fillMaxHeight()
                            .background(Adapt.w(Color.White.copy(alpha = 0.1f)))
                    )
                    Column(verticalArrangement = Arrangement.Top) {
                        Text(v?.toString() ?: "—", color = col, style = CoachType.tileNumber.copy(fontSize = 28.sp))
                        Text(label, color = CoachColors.textSecondary, style = CoachType.body)
                    }
                }
            }
        }
        // TopEnd alignment overlays the arrow icon on the gauge's top-right corner.
        Box(contentAlignment = Alignment.TopEnd) {
            MiniStressGauge(current, Modifier.size(104.dp))
            Icon(Lucide.arrowUpRight, null, Modifier.size(18.dp), tint = CoachColors.textTertiary)
        }
    }
}

/**
 * Draws a 270° tick arc whose lit part is proportional to a 0–100 value, with the number and a
 * Bas/Moy/Haut label at its center.
 */
@Composable
private fun MiniStressGauge(value: Int?, modifier: Modifier) {
    Box(contentAlignment = Alignment.Center, modifier = modifier) {
        Canvas(Modifier.fillMaxSize()) {
            // The radius is half the smaller side minus a 4 dp margin. In the card's 104 dp box
            // that gives 48 dp.
            val r = (size.minDimension / 2f) - 4.dp.toPx()
            // Cadran intérieur discret
            drawCircle(color = O.surface(0xFF26272D), radius = r, center = center)
            val start = 135.0   // bas gauche
            // Canvas y grows downward, so the arc runs clockwise from 135° to 405° (45°), leaving
            // the 90° gap at the bottom.
            val sweep = 270.0
            // The loop is inclusive, so 49 ticks are drawn, 270/48 = 5.625° apart.
            val n = 48
            // A null value counts as 0 here, but ticks are lit only when value is non-null.
            val v = (value ?: 0) / 100.0
            for (i in 0..n) {
                val t = i / n.toDouble()
                val ang = Math.toRadians(start + sweep * t)
                // Each lit tick is colored by the stress level at its own position, so the arc
                // forms a gradient. With value 50, v = 0.5 and ticks 0..24 are lit (24/48 = 0.5),
                // 25 ticks in all.
                val col = if (value != null && t <= v) stressColor((t * 100).toInt())
                          else O.w(Color.White.copy(alpha = 0.12f))
                // Ticks are radial strokes 6 dp long, from 9 dp to 3 dp inside the radius.
                val ri = r - 9.dp.toPx(); val ro = r - 3.dp.toPx()
                drawLine(
                    col,
                    Offset(center.x + (ri * cos(ang)).toFloat(), center.y + (ri * sin(ang)).toFloat()),
                    Offset(center.x + (ro * cos(ang)).toFloat(), center.y + (ro * sin(ang)).toFloat()),
                    strokeWidth = 2.dp.toPx(),
                    cap = StrokeCap.Round
                )
            }
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(value?.toString() ?: "—", style = CoachType.tileNumber.copy(fontSize = 28.sp), color = CoachColors.textPrimary)
            // Under 30 reads Bas, 30–59 Moy, and 60 or more Haut, in the value's stress color.
            if (value != null) Text(
                if (value < 30) "Bas" else if (value < 60) "Moy" else "Haut",
                style = CoachType.caption.copy(fontWeight = FontWeight.SemiBold),
                color = stressColor(value)
            )
        }
    }
}

/**
 * Carte Batterie d'énergie.
 */
@Composable
fun EnergyBarCard(bank: EnergyBank.Day?, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // kotlin.math.round sends ties to the even integer, so 72.5 shows as 72. A null bank or null
    // current gives a null level and a dash.
    val level = bank?.current?.let { round(it).toInt() }
    val shape = RoundedCornerShape(26.dp)
    Row(
        modifier
            .background(Ink.raised, shape)
            .border(1.dp, O.w(Color.White.copy(alpha = 0.06f)), shape)
            .coachClickable(onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 16.dp)
            .semantics(mergeDescendants = true) {
                // mergeDescendants folds the row into one accessibility node. The icon's null
                // description keeps it silent, so only this percentage is announced.
                contentDescription = "Banque d'énergie ${level?.toString() ?: "inconnue"} %"
            },
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Lucide.zap, null, Modifier.size(22.dp), tint = O.accent(0xFFF5B82E))
        Spacer(Modifier.width(12.dp))
        // Barre segmentée à 0–100 %.
        Canvas(Modifier.weight(1f).height(26.dp)) {
            val segments = 44
            // The width is split into 44 equal cells. Each bar is centered in its cell and stroked
            // at 42 % of the cell width.
            val gap = size.width / segments
            val segW = gap * 0.42f
            // Truncation sets the lit count: 50 % → 22 segments, 99 % → 43.56 → 43. Any level of
            // 100 or more lights all 44.
            val on = ((level ?: 0) / 100f * segments).toInt()
            for (i in 0 until segments) {
                val cx = i * gap + gap / 2f
                val col = if (i < on) O.accent(0xFFF5C33B) else O.w(Color.White.copy(alpha = 0.1f))
                drawLine(
                    col,
                    start = Offset(cx, 2f), end = Offset(cx, size.height - 2f),
                    strokeWidth = segW,
                    cap = StrokeCap.Round
                )
            }
        }
        Spacer(Modifier.width(14.dp))
        // Niveau courant de la banque.
        Text(level?.let { "$it%" } ?: "—", style = CoachType.bodyStrong.copy(fontSize = 19.sp), color = CoachColors.textPrimary)
    }
}

/**
 * Saisie manuelle d'une métrique absente du jour.
 * Valide si la saisie est dans la plage plausible ; bouton grisé sinon.
 */
@Composable
fun ManualMetricDialog(
    container: AppContainer,
    date: LocalDate,
    metric: String,
    onDismiss: () -> Unit
) {
    // Any unrecognized metric key falls into the last branch and is treated as respiratory rate.
    data class Spec(val title: String, val unit: String, val range: ClosedFloatingPointRange<Double>, val hint: String)
    val spec = when (metric) {
        "fc_repos" -> Spec("FC au repos", "bpm", 30.0..120.0, "Ex. 58")
        "vfc" -> Spec("VFC", "ms", 5.0..250.0, "Ex. 65")
        "spo2" -> Spec("SpO2", "%", 80.0..100.0, "Ex. 97")
        "temperature_poignet" -> Spec("Température du poignet", "°C", 34.0..39.5, "Ex. 36,4")
        else -> Spec("Fréquence respiratoire", "/min", 6.0..35.0, "Ex. 15")
    }
    var text by remember { mutableStateOf("") }
    // Commas become dots so French input like "36,4" parses. An empty string or "1.2.3" gives
    // null.
    val value = text.replace(',', '.').toDoubleOrNull()
    // The range includes both ends, so 80 and 100 are both accepted for SpO2.
    val valid = value != null && value in spec.range
    val scope = rememberCoroutineScope()
    // The field turns red only when non-empty and invalid, so an empty field shows no error while
    // Enregistrer stays disabled. On confirm, the value is checked again and the save runs in the
    // remembered scope. onDismiss is handed to saveManualMetric rather than called by the button.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = CoachColors.cardRaised,
        title = { Text("Saisir : ${spec.title}", style = CoachType.section) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The date is formatted in French without a year, for example "3 mars".
                Text(
                    "Aucune mesure reçue pour le ${date.format(DateTimeFormatter.ofPattern("d MMMM", Locale.FRENCH))}. " +
                        "Ta saisie est utilisée dans les scores du jour ; Health Connect n'est pas modifié.",
                    color = CoachColors.textSecondary, style = CoachType.caption
                )
                OutlinedTextField(
                    value = text,
                    onValueChange = { v -> text = v.filter { it.isDigit() || it == ',' || it == '.' }.take(6) },
                    singleLine = true,
                    placeholder = { Text(spec.hint) },
                    suffix = { Text(spec.unit) },
                    isError = text.isNotEmpty() && !valid,
                    supportingText = {
                        if (text.isNotEmpty() && !valid) Text(
                            "Entre ${F.n1(spec.range.start)} et ${F.n1(spec.range.endInclusive)} ${spec.unit}"
                        )
                    },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Decimal
                    )
                )
            }
        },
        confirmButton = {
            TextButton(
                enabled = valid,
                onClick = {
                    val v = value ?: return@TextButton
                    // Stored as a correction of the day, then the day is rescored.
                    scope.launch { saveManualMetric(container, date, metric, v, onDismiss) }
                }
            ) { Text("Enregistrer", color = if (valid) CoachColors.textPrimary else CoachColors.textTertiary) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Annuler") } }
    )
}
