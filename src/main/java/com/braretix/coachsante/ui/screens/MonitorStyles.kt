/*
 * Builds the home-screen block of overnight vital signs and the sheet that picks how it is drawn.
 * allVitals turns the HealthState day and its score baselines into six Vital rows, each with a
 * formatted value, a status, a reference range and a seven-day series. vitals then drops the rows
 * whose measure Measures.visible rejects. SignalsBlock sends the rows to one of three renderers
 * chosen by MonitorStyle (trend rows, gap tracks or a three-column ring grid). All three share one
 * tap rule and the same status wording and colour helpers. SignalsSettingsSheet reports the chosen
 * style through onPick; smaller helpers draw the missing-measures line, trend notes and sensor
 * metadata rows.
 */
package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.scoring.DayMetrics
import com.braretix.coachsante.scoring.Measure
import com.braretix.coachsante.scoring.Measures
import com.braretix.coachsante.ui.Better
import com.braretix.coachsante.ui.F
import com.braretix.coachsante.ui.expRangeF
import com.braretix.coachsante.ui.rangeF
import com.braretix.coachsante.ui.statusFor
import com.braretix.coachsante.ui.statusForLog
import com.braretix.coachsante.ui.components.coachClickable
import com.braretix.coachsante.ui.components.Sparkline
import com.braretix.coachsante.ui.orbe.InfoDot
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.theme.Lucide
import java.time.LocalDate
import androidx.annotation.StringRes
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.remember
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import com.braretix.coachsante.data.prefs.MonitorStyle
import com.braretix.coachsante.ui.components.Status
import com.braretix.coachsante.ui.orbe.OrbeColors
import com.braretix.coachsante.ui.orbe.OrbeGhostButton
import com.braretix.coachsante.ui.orbe.OrbeSheet
import com.braretix.coachsante.ui.theme.inter
import kotlin.math.cos
import kotlin.math.sin

/** Titre de la section des signaux. */
internal const val SIGNALS_TITLE = "Tes signaux"

/**
 * Shared by signalsPlate for both the clip and the border, so the 1 dp outline follows exactly the
 * same rounded corners as the clipped background.
 */
private val plateShape = RoundedCornerShape(24.dp)

/** Mesure affichée par une tuile de signe vital (clé stable), si elle en est une. */
fun vitalMeasure(key: String): Measure? = when (key) {
    "hrv" -> Measure.HRV
    "rhr" -> Measure.RESTING_HR
    "resp" -> Measure.RESPIRATION
    "spo2" -> Measure.SPO2
    "temp" -> Measure.TEMPERATURE
    "night_hr" -> Measure.NIGHT_HR
    else -> null
}

/**
 * Signes vitaux qu'on doit afficher, ordre stable : ceux que [Measures.visible] laisse passer
 * (les tuiles sans mesure associée restent toujours). ([allVitals] = liste complète.)
 */
internal fun vitals(state: HealthState, date: LocalDate): List<Vital> =
    allVitals(state, date).filter { vital -> vitalMeasure(vital.key)?.let { Measures.visible(state, it) } ?: true }

/**
 * Les six signes vitaux du corps. Ranges selon la forme de la baseline (log pour la VFC).
 */
fun allVitals(state: HealthState, date: LocalDate): List<Vital> {
    // Null when the date has no metrics; every field below is read through safe calls, so a
    // missing day yields null values (rendered as "—") rather than a crash.
    val d = state.day(date)
    // Null when the date has no score; statuses are then computed against a null baseline and
    // every range is null, which hides the normal band in Sparkline and Ring.
    val b = state.score(date)?.baselines
    // Valeurs des 7 derniers jours, du plus ancien au jour affiché.
    fun week(f: (DayMetrics) -> Double?): List<Float?> =
        (6 downTo 0).map { back -> state.day(date.minusDays(back.toLong()))?.let(f)?.toFloat() }
    // Only the temperature tile takes its display text from SkinTempTile instead of formatting a
    // DayMetrics field; its status, raw value and weekly series still come from skinTempDelta.
    val skinTemp = SkinTempTile.of(state, date)
    // List order is display order. Each key must match a case in vitalMeasure, otherwise the tile
    // can never be hidden by vitals. The week helper maps 6 downTo 0 to seven entries, with index
    // 0 six days back and index 6 the shown date; absent days stay null so positions line up with
    // Sparkline's x(i). HRV alone uses the log baseline (statusForLog, expRangeF) and whole-number
    // formatting (n0). The night heart-rate tile passes a null manual key, so tapping it when
    // empty goes to onTile.
    return listOf(
        Vital("Respiration", "Resp.", Lucide.wind,
            d?.respiratory?.let(F::n1), "/min",
            statusFor(d?.respiratory, b?.respiratory), b?.respiratory?.let { rangeF(it) },
            d?.respiratory?.toFloat(), week { it.respiratory }, "resp", "frequence_respiratoire"),
        Vital(
            if (d?.restingHrEstimated == true) "FC au repos (estimée)" else "FC au repos",
            "FC repos", Lucide.heartPulse, d?.restingHr?.let(F::n1), "bpm",
            statusFor(d?.restingHr, b?.restingHr, better = Better.LOWER), b?.restingHr?.let { rangeF(it) },
            d?.restingHr?.toFloat(), week { it.restingHr }, "rhr", "fc_repos",
        ),
        Vital("VFC", "VFC", Lucide.activity, d?.hrv?.let(F::n0), "ms", statusForLog(d?.hrv, b?.lnHrv),
            b?.lnHrv?.let { expRangeF(it) }, d?.hrv?.toFloat(), week { it.hrv }, "hrv", "vfc"),
        Vital("SpO2", "SpO2", Lucide.droplet, d?.spo2?.let(F::n1), "%",
            statusFor(d?.spo2, b?.spo2, better = Better.HIGHER), b?.spo2?.let { rangeF(it) },
            d?.spo2?.toFloat(), week { it.spo2 }, "spo2", "spo2"),
        Vital("FC nocturne", "FC nuit", Lucide.moon, d?.nightHr?.let(F::n1), "bpm",
            statusFor(d?.nightHr, b?.nightHr, better = Better.LOWER), b?.nightHr?.let { rangeF(it) },
            d?.nightHr?.toFloat(), week { it.nightHr }, "night_hr", null),
        Vital("Temp. poignet", "Temp.", Lucide.thermometer,
            skinTemp.value,
            "°C", statusFor(d?.skinTempDelta, b?.skinTemp), b?.skinTemp?.let { rangeF(it) },
            d?.skinTempDelta?.toFloat(), week { it.skinTempDelta }, "temp", "temperature_poignet"),
    )
}

/**
 * Ligne discrète sous « Tes signaux » : ce que la montre n'envoie pas, avec ℹ donnant le
 * pourquoi de chaque mesure. Rien si tout est disponible.
 * [onManage] est appelé au clic sur « Gérer ».
 */
@Composable
internal fun MissingMeasuresLine(missing: List<Measure>, onManage: () -> Unit) {
    // Returning before any layout means no empty row and no spacing at all when every measure is
    // sent.
    if (missing.isEmpty()) return
    Row(Modifier.fillMaxWidth().padding(horizontal = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the sentence only the width left after the info dot and the "Gérer"
        // link, so those two stay fully visible when the sentence is long.
        Text("Ta montre n'envoie pas ${Measures.list(missing)}.", Modifier.weight(1f), style = OType.micro)
        // One paragraph per missing measure, joined by blank lines, then a closing hint. For two
        // measures A and B the text is "A : whyA\n\nB : whyB\n\nTu peux…".
        InfoDot(missing.joinToString("\n\n") { "${it.label} : ${it.why}" } +
            "\n\nTu peux quand même afficher une mesure pour la saisir à la main : Réglages › Données de ta montre.")
        // padding comes after coachClickable, so the 6 dp around the word is part of the touch
        // target.
        Text(
            "Gérer",
            Modifier.coachClickable(onClick = onManage).padding(6.dp),
            style = OType.micro.copy(color = O.text, fontWeight = FontWeight.SemiBold),
        )
    }
}

/** Courbe de tendance perso + note d'interprétation. */
@Composable
private fun TrendNote(title: String, points: List<Float?>) {
    // When observe returns null the function returns before composing anything, so the title,
    // spacers and sparkline are all omitted along with the note.
    val obs = CoachReading.observe(points) ?: return
    Spacer(Modifier.height(10.dp))
    Text(title, style = OType.micro.copy(color = O.textFaint))
    Spacer(Modifier.height(4.dp))
    // Named values/color arguments resolve to the components Sparkline taking a list, not the
    // private Vital overload defined below.
    Sparkline(values = points, color = O.text, modifier = Modifier.fillMaxWidth().height(72.dp))
    Spacer(Modifier.height(6.dp))
    Text(obs.text, style = OType.label.copy(color = O.text))
}

/** Rangée de métadonnées d'une fiche capteur (Nuit, Sommeil, Muscle, Batterie). Omise si aucune info. */
@Composable
private fun SheetSub(n: String, v: String, h: String, runtime: String?) {
    // The row appears if any one of the three texts is non-blank or runtime has content; the blank
    // fields still render as empty cells next to the filled ones.
    val hasMeta = listOf(n, v, h).any { it.isNotBlank() } || !runtime.isNullOrBlank()
    if (!hasMeta) return
    Spacer(Modifier.height(10.dp))
    Row(Modifier.fillMaxWidth().background(O.surfaceChip, RoundedCornerShape(10.dp)).padding(10.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // Inside this loop v is the pair's value and shadows the parameter v, which is only read
        // through the pair list.
        listOf("Nuit" to n, "Sommeil" to v, "Muscle" to h).forEach { (k, v) ->
            Column(Modifier.weight(1f)) {
                Text(k, style = OType.micro.copy(color = O.textFaint))
                Text(v, style = OType.value.copy(fontSize = 14.sp))
            }
        }
        Column(verticalArrangement = Arrangement.Center) {
            Text("Batterie", style = OType.micro.copy(color = O.textFaint))
            // A null runtime still shows the battery column with "non mesurée", so the row keeps
            // four columns.
            Text(runtime ?: "non mesurée", style = OType.value.copy(fontSize = 14.sp))
        }
    }
}

/** Anneau de progression orange (0..1). */
@Composable
private fun Ring(progress: Float?, size: Dp, stroke: Dp) {
    // A null progress draws only the grey track. Otherwise the arc starts at -90° (12 o'clock) and
    // sweeps clockwise by 360 × the clamped progress. For example, 0.25 gives a 90° arc to 3
    // o'clock, and 1.4 is clamped to a full circle.
    val p = progress
    Box(Modifier.size(size), contentAlignment = Alignment.Center) {
        androidx.compose.foundation.Canvas(Modifier.fillMaxSize()) {
            drawArc(O.line, -90f, 360f, false, style = androidx.compose.ui.graphics.drawscope.Stroke(stroke.toPx()))
            p?.let {
                drawArc(
                    O.coral, -90f, 360f * it.coerceIn(0f, 1f), false,
                    style = androidx.compose.ui.graphics.drawscope.Stroke(stroke.toPx()),
                )
            }
        }
        // The icon is half the ring's size and centred by the Box, so it sits inside the stroke
        // for any size.
        Icon(Lucide.bluetooth, null, Modifier.size(size * 0.5f), tint = O.textSoft)
    }
}

// The three card styles for the signals block; each draws the same vitals.

/** Full-width rounded plate with the plate colour and a 1 dp border. */
private fun androidx.compose.ui.Modifier.signalsPlate(): androidx.compose.ui.Modifier {
    // Clipping before the background makes the fill follow the 24 dp corners; the border is drawn
    // separately with the same shape.
    return this.fillMaxWidth().clip(plateShape)
        .background(O.plate)
        .border(1.dp, O.border, plateShape)
}

/** Draws the vitals in the chosen style; a tap on a tile with no value but a manual entry opens that entry, else the tile. */
@Composable
fun SignalsBlock(
    style: MonitorStyle,
    rows: List<Vital>,
    onManual: (String) -> Unit,
    onTile: (String) -> Unit,
) {
    // Remembered on both callbacks, so the renderers receive the same lambda until a callback
    // changes. A tile with no value but a manual key opens manual entry; every other tap opens the
    // tile. For example, an empty Respiration tile calls onManual("frequence_respiratoire"), while
    // a filled one calls onTile("resp").
    val tap: (Vital) -> Unit = remember(onManual, onTile) {
        { v -> if (v.value == null && v.manual != null) onManual(v.manual) else onTile(v.key) }
    }
    // Each MonitorStyle entry maps to exactly one renderer, and all of them receive the same rows
    // and tap handler.
    when (style) {
        MonitorStyle.TREND -> SignalsTrend(rows, tap)
        MonitorStyle.GAP -> SignalsGap(rows, tap)
        MonitorStyle.RINGS -> SignalsRings(rows, tap)
    }
}

@Composable
private fun ValueText(v: Vital, size: Int = 17) {
    val text = buildAnnotatedString {
        append(v.value ?: "—")
        if (v.value != null) withStyle(SpanStyle(color = O.text2, fontSize = 11.sp, fontWeight = FontWeight.Medium, fontFamily = inter)) {
            append(" ${v.unit}")
        }
    }
    // lineHeight is the font size plus 4. The default 17 gives 21 sp, and SignalsGap's 15 gives 19
    // sp.
    Text(text, maxLines = 1, style = OType.number.copy(color = if (v.value == null) O.text3 else O.text, fontSize = size.sp, lineHeight = (size + 4).sp))
}

/**
 * Branch order matters: a missing value wins over any status. Both GOOD_LOW and GOOD_HIGH read as
 * "bon signe", and any status not listed falls to "à surveiller".
 */
private fun Vital.statusLine(): String = when {
    value == null -> if (manual != null) "Saisir" else "Pas de donnée"
    status == Status.NORMAL -> "normale"
    status == Status.GOOD_LOW || status == Status.GOOD_HIGH -> "bon signe"
    status == Status.NEUTRAL -> "—"
    else -> "à surveiller"
}

/**
 * A missing value is always grey whatever its status, matching the "Saisir" / "Pas de donnée"
 * wording.
 */
private fun Vital.statusColor(): Color =
    if (value == null) O.text3 else orbeStatusColor(status)

@Composable
private fun LabelCell(v: Vital, modifier: androidx.compose.ui.Modifier) {
    // The caller fixes the width (92 dp in both list styles), so icons and labels form one column
    // across rows.
    Row(modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Icon(v.icon, null, Modifier.size(15.dp), O.text2)
        Spacer(Modifier.width(8.dp))
        Text(v.short, maxLines = 1, style = OType.small.copy(color = O.text, fontWeight = FontWeight.Medium))
    }
}

// Draws the vital rows (label, trend line, value and status), separated by thin dividers.
@Composable
private fun SignalsTrend(rows: List<Vital>, tap: (Vital) -> Unit) {
    Column(
        modifier = Modifier.signalsPlate().padding(vertical = 4.dp),
    ) {
        // A divider is drawn only before rows after the first, so there is none at the top or
        // bottom. It is inset 16 dp to match the row padding.
        rows.forEachIndexed { i, v ->
            if (i > 0) {
                Box(
                    Modifier
                        .padding(horizontal = 16.dp)
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(O.border),
                )
            }
            Row(
                Modifier
                    .fillMaxWidth()
                    .coachClickable { tap(v) }
                    .padding(horizontal = 16.dp, vertical = 11.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Fixed 92 dp label and 86 dp value columns leave the weighted sparkline whatever
                // width remains, keeping every row's chart the same width.
                LabelCell(v, Modifier.width(92.dp))
                Sparkline(v, Modifier.weight(1f).height(30.dp).padding(horizontal = 8.dp))
                Column(Modifier.width(86.dp), horizontalAlignment = Alignment.End) {
                    ValueText(v)
                    Text(
                        v.statusLine(),
                        style = OType.micro.copy(color = v.statusColor(), fontWeight = FontWeight.SemiBold),
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

// Weekly sparkline: seven points spread across the width, the reference range drawn as a band
// behind the line and the latest value marked with a ringed dot.
@Composable
private fun Sparkline(v: Vital, modifier: Modifier) {
    // The band colour is the normal-status colour at 16 % alpha, and the end-point marker takes
    // the tile's status colour.
    val band = OrbeColors.Normal.copy(alpha = 0.16f)
    val line = OrbeColors.Text3
    val dot = v.statusColor()
    val ring = OrbeColors.Plate
    Canvas(modifier) {
        val pts = v.week
        // Range bounds join the data points so the scale always contains the normal band, even
        // when every reading lies outside it.
        val vals = pts.filterNotNull() + listOfNotNull(v.range?.start, v.range?.endInclusive)
        // Empty only when every day is null and there is no range.
        if (vals.isEmpty()) {
            // No data at all: draw a flat placeholder line across the middle.
            drawLine(
                line.copy(alpha = 0.4f),
                Offset(0f, size.height / 2f),
                Offset(size.width, size.height / 2f),
                strokeWidth = 2f,
                cap = StrokeCap.Round,
            )
            return@Canvas
        }
        // Example: readings 50..60 with range 45..55 give lo 45 and hi 60, then pad = 15 × 0.12 =
        // 1.8, for a scale of 43.2..61.8.
        var lo = vals.min()
        var hi = vals.max()
        // Equal values would make hi - lo zero and divide by zero in y(). Values all at 70 become
        // 69..71, then with padding 68.76..71.24, so the line sits mid-height.
        if (hi - lo < 0.001f) {
            lo -= 1f
            hi += 1f
        }
        val pad = (hi - lo) * 0.12f
        lo -= pad
        hi += pad

        // The argument is a data value, not a coordinate. The subtraction from height puts larger
        // values higher on screen.
        fun y(x: Float): Float = size.height - (x - lo) / (hi - lo) * size.height
        // Index 6 maps to the right edge, matching the seven-entry series from allVitals.
        fun x(i: Int): Float = size.width * i / 6f

        // The band spans from y(end) at the top to y(start) below it; with no range nothing is
        // drawn.
        v.range?.let { r ->
            drawRoundRect(
                band,
                topLeft = Offset(0f, y(r.endInclusive)),
                size = Size(size.width, y(r.start) - y(r.endInclusive)),
                cornerRadius = CornerRadius(6f, 6f),
            )
        }

        val path = Path()
        var started = false
        // Null days are skipped without breaking the path, so the line joins straight across gaps
        // from the previous known day.
        pts.forEachIndexed { i, f ->
            if (f != null) {
                if (!started) {
                    path.moveTo(x(i), y(f))
                    started = true
                } else {
                    path.lineTo(x(i), y(f))
                }
            }
        }
        drawPath(path, line, style = Stroke(width = 1.6.dp.toPx(), cap = StrokeCap.Round))

        // Small dots mark only indices 0..5; the last slot gets the larger ringed marker below
        // instead.
        pts.forEachIndexed { i, f ->
            if (f != null && i < 6) {
                drawCircle(line, radius = 1.6.dp.toPx(), center = Offset(x(i), y(f)))
            }
        }

        // If the shown day itself is null, no end marker is drawn even when earlier days have
        // values.
        pts.last()?.let { last ->
            drawCircle(ring, radius = 5.dp.toPx(), center = Offset(x(6), y(last)))
            drawCircle(dot, radius = 3.6.dp.toPx(), center = Offset(x(6), y(last)))
        }
    }
}

@Composable
private fun SignalsGap(rows: List<Vital>, tap: (Vital) -> Unit) {
    // The header reuses the rows' fixed widths (92 dp, weighted track with 8 dp padding, 70 dp),
    // so its three equal-weight captions sit over the track's thirds.
    Column(Modifier.signalsPlate().padding(top = 12.dp, bottom = 6.dp)) {
        // Mêmes largeurs fixes que les lignes (LabelCell 92 / GapTrack / ValueText 70)
        // pour que les légendes du haut s'alignent sur la piste.
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.Top) {
            Spacer(Modifier.width(92.dp))
            Row(Modifier.weight(1f).padding(horizontal = 8.dp)) {
                Text("plus bas", Modifier.weight(1f), style = OType.micro)
                Text("normale", Modifier.weight(1f), textAlign = TextAlign.Center,
                    style = OType.micro.copy(color = O.normal, fontWeight = FontWeight.SemiBold))
                Text("plus haut", Modifier.weight(1f), textAlign = TextAlign.End, style = OType.micro)
            }
            Spacer(Modifier.width(70.dp))
        }
        rows.forEach { v ->
            val onClick = remember(tap, v) { { tap(v) } }
            Row(
                Modifier.fillMaxWidth().coachClickable(onClick = onClick)
                    .padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically
            ) {
                LabelCell(v, Modifier.width(92.dp))
                GapTrack(v, Modifier.weight(1f).height(18.dp).padding(horizontal = 8.dp))
                Box(Modifier.width(70.dp), contentAlignment = Alignment.CenterEnd) { ValueText(v, 15) }
            }
        }
    }
}

// Draws the gap track with its band, midline and status dot.
@Composable
private fun GapTrack(v: Vital, modifier: Modifier) {
    // The normal band is always drawn over the middle third, whether or not the vital has a range.
    val track  = O.border
    val band   = O.normal.copy(alpha = 0.22f)
    val mid    = O.normal.copy(alpha = 0.55f)
    val dot    = v.statusColor()
    val ring   = O.plate

    Canvas(modifier = modifier) {
        val h = 6.dp.toPx()
        val cy = size.height / 2f
        // piste
        drawRoundRect(track, topLeft = Offset(0f, cy - h / 2f),
            size = Size(size.width, h), cornerRadius = CornerRadius(h / 2f))
        // bande normale (tiers central) + ligne médiane
        drawRoundRect(band, topLeft = Offset(size.width / 3f, cy - h / 2f),
            size = Size(size.width / 3f, h), cornerRadius = CornerRadius(h / 2f))
        // The midline extends h beyond the track on each side (twice the track height in total),
        // so it shows above and below the band.
        drawLine(mid, Offset(size.width / 2f, cy - h), Offset(size.width / 2f, cy + h),
            strokeWidth = 1.dp.toPx())
        // position courante
        val p = v.pos() ?: return@Canvas
        val x = p * size.width
        // The plate-coloured circle, 2 dp larger than the dot, cuts a halo through the track so
        // the dot stays legible over the band.
        drawCircle(ring, radius = 7.dp.toPx(), center = Offset(x, cy))
        drawCircle(dot, radius = 5.dp.toPx(), center = Offset(x, cy))
    }
}

// Vital signal rings laid out three per row; each cell shows its ring, value, unit,
// short label and status line. Short rows are padded with empty weighted spacers.
@Composable
private fun SignalsRings(rows: List<Vital>, tap: (Vital) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Six vitals give two full rows. Five give a row of three and a row of two.
        rows.chunked(3).forEach { three ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                three.forEach { v ->
                    Column(
                        Modifier.weight(1f)
                            .clip(RoundedCornerShape(22.dp))
                            .background(O.plate)
                            .border(1.dp, O.border, RoundedCornerShape(22.dp))
                            .coachClickable { tap(v) }
                            .padding(horizontal = 6.dp, vertical = 12.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The value and unit are stacked inside the 78 dp ring box, so long values
                        // are kept to one line.
                        Box(Modifier.size(78.dp), contentAlignment = Alignment.Center) {
                            Ring(v, Modifier.size(78.dp))
                            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                                Text(v.value ?: "—", maxLines = 1, style = OType.number.copy(color = if (v.value == null) O.text3 else O.text, fontSize = 17.sp, lineHeight = 20.sp))
                                Text(v.unit, style = OType.micro.copy(fontSize = 10.sp, lineHeight = 12.sp))
                            }
                        }
                        Spacer(Modifier.height(6.dp))
                        Text(v.short, maxLines = 1, style = OType.small.copy(color = O.text, fontWeight = FontWeight.Medium))
                        Text(v.statusLine(), maxLines = 1, style = OType.micro.copy(color = v.statusColor(), fontWeight = FontWeight.SemiBold))
                    }
                }
                // Fills the missing cells with weighted spacers, so a two-tile row keeps each tile
                // at one third of the width instead of stretching to halves.
                repeat(3 - three.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/* ---------- Fenêtres temporelles (typage & durée) ---------- */

@Composable
private fun TypeSeg(@StringRes labelRes: Int, state: String, flex: androidx.compose.ui.Modifier, onClick: () -> Unit) = Box(
    flex
        .clip(RoundedCornerShape(8.dp))
        .background(if (state == "on") O.teal else O.bg2)
        .border(
            1.dp,
            when (state) { "on" -> O.border; "na" -> Color.Transparent; else -> O.border },
            RoundedCornerShape(8.dp),
        )
        .coachClickable(enabled = state != "na") { onClick() }
        .padding(vertical = 5.dp),
    contentAlignment = Alignment.Center,
) { Text(stringResource(labelRes), style = OType.micro.copy(color = if (state == "on") O.onTeal else if (state == "can") O.text else O.text3, fontWeight = FontWeight.SemiBold)) }

/**
 * active switches the background, border and text colours together. The segment is always
 * clickable, and it is the caller that decides which one is active.
 */
@Composable
private fun DurSeg(label: String, active: Boolean, flex: androidx.compose.ui.Modifier, onClick: () -> Unit) = Box(
    flex
        .clip(RoundedCornerShape(8.dp))
        .background(if (active) O.tealBg else O.bg2)
        .border(1.dp, if (active) O.tealBorder else O.border, RoundedCornerShape(8.dp))
        .coachClickable { onClick() }
        .padding(vertical = 5.dp),
    contentAlignment = Alignment.Center,
) { Text(label, style = OType.micro.copy(color = if (active) O.teal else O.text2, fontWeight = FontWeight.SemiBold)) }

/** Anneau avec point : piste, arc de la plage normale et marqueur coloré selon le statut. */
@Composable
private fun Ring(v: Vital, modifier: Modifier) {
    // The band is drawn only when a range exists, unlike GapTrack. The marker colour follows
    // statusColor.
    val track = O.border
    val band = O.normal.copy(alpha = 0.55f)
    val dot = v.statusColor()
    val ring = O.plate
    Canvas(modifier) {
        val sw = 5.dp.toPx()
        // Subtracting the stroke width keeps the round-capped stroke inside the canvas. For a 78
        // dp box: r = 39 − 5 = 34 dp.
        val r = size.minDimension / 2f - sw
        val tl = Offset(center.x - r, center.y - r)
        val sz = Size(2f * r, 2f * r)
        // Open ring: 270° sweep starting bottom-left, gap at the bottom.
        val start = 135f
        // Canvas angles start at 3 o'clock and run clockwise, so 135° is bottom-left and the 270°
        // sweep ends at 45° (bottom-right), leaving the gap at the bottom.
        val sweep = 270f
        drawArc(
            track, start, sweep, useCenter = false, topLeft = tl, size = sz,
            style = Stroke(sw, cap = StrokeCap.Round),
        )
        // The middle third runs from 225° to 315°, centred on 270°, the top of the ring.
        if (v.range != null) {
            // Normal band occupies the middle third of the ring.
            drawArc(
                band, start + sweep / 3f, sweep / 3f, useCenter = false, topLeft = tl, size = sz,
                style = Stroke(sw, cap = StrokeCap.Round),
            )
        }
        // The marker angle is start + 270 × p. For p = 0.5 it is 270°, and cos 0 and sin −1 put it
        // at (cx, cy − r), the top of the band.
        v.pos()?.let { p ->
            val angle = Math.toRadians((start + sweep * p).toDouble())
            val c = Offset(
                center.x + cos(angle).toFloat() * r,
                center.y + sin(angle).toFloat() * r,
            )
            // A plate-coloured disc slightly wider than the stroke (1.15 × sw) under a 0.85 × sw
            // status dot carves a gap in the arc around the marker.
            drawCircle(ring, sw * 1.15f, c)
            drawCircle(dot, sw * 0.85f, c)
        }
    }
}

@Composable
fun SignalsSettingsSheet(
    current: MonitorStyle,
    onPick: (MonitorStyle) -> Unit,
    onEditHome: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The sheet holds no selection of its own: the filled circle follows current, so a pick shows
    // only once the caller passes the new style back.
    OrbeSheet(
        onDismiss = onDismiss,
        title = "Tes signaux",
        subtitle = "Choisis comment tes mesures de la nuit s'affichent sur l'accueil.",
    ) {
        Text(
            "Forme",
            style = OType.eyebrow,
            color = O.muted,
            modifier = Modifier.padding(bottom = 8.dp),
        )
        // One row per MonitorStyle entry in declaration order; tapping anywhere on the row calls
        // onPick with that style, including the one already selected.
        MonitorStyle.entries.forEach { s ->
            val selected = current == s
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onPick(s) }
                    .padding(horizontal = 4.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Selection is shown by filling and outlining the 18 dp circle in the sos colour;
                // unselected rows get a plate fill with the neutral border.
                Box(
                    modifier = Modifier
                        .size(18.dp)
                        .clip(CircleShape)
                        .background(if (selected) O.sos else O.plate)
                        .border(1.dp, if (selected) O.sos else O.border, CircleShape),
                )
                Spacer(Modifier.width(14.dp))
                Text(
                    s.label,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    color = O.ink,
                    modifier = Modifier.weight(1f),
                )
            }
        }

        Spacer(Modifier.height(14.dp))
        Text(
            "Plus de 3 signaux ? Dans « Accueil », touche « Afficher tous les signaux » (ou Modifier l'accueil), coche toutes les mesures — elles se rangent en 2 colonnes —, descends jusqu'à « = Afficher tous les signaux » et valide. Au-delà de 3, utilise la forme « Compacte (grille 3×3) ».",
            fontSize = 12.sp,
            lineHeight = 17.sp,
            color = O.muted,
        )
        Spacer(Modifier.height(12.dp))
        // The button only calls onEditHome; it does not call onDismiss itself.
        Button(
            onClick = { onEditHome() },
            modifier = Modifier.fillMaxWidth().height(46.dp),
            shape = ButtonShape,
            colors = ButtonDefaults.buttonColors(
                containerColor = O.onsurface,
                contentColor = O.text,
            ),
        ) {
            Text("Modifier l'accueil", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

// Content of the settings sheet shown by SignalsSettingsSheet: one selectable row per monitor style.
@Composable
private fun ColumnScope.SignalsSettingsSheetContent(
    current: MonitorStyle,
    onPick: (MonitorStyle) -> Unit,
    onEditHome: () -> Unit,
) {
    // The ColumnScope receiver means this must be called inside a Column; the rows are stacked
    // with no spacing between them.
    MonitorStyle.entries.forEach { s ->
        val selected = s == current
        // The selected row gets a thicker 1.5 dp border in the normal colour; the others get the 1
        // dp neutral border.
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp))
                .background(O.plate)
                .border(if (selected) 1.5.dp else 1.dp, if (selected) O.normal else O.border, RoundedCornerShape(20.dp))
                .coachClickable { onPick(s) }.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(s.label, style = OType.body.copy(fontWeight = FontWeight.SemiBold))
                Text(s.desc, style = OType.small)
            }
            Spacer(Modifier.width(10.dp))
            Box(
                Modifier.size(22.dp).clip(CircleShape)
                    .background(if (selected) O.normal else Color.Transparent)
                    .border(1.5.dp, if (selected) O.normal else O.line, CircleShape),
                contentAlignment = Alignment.Center) {
                // The check mark appears only on the selected row, white on the filled
                // normal-colour circle.
                if (selected) Icon(Lucide.check, null, Modifier.size(14.dp), tint = Color.White)
            }
        }
    }

    // Point d'entrée de la configuration de l'accueil.
    OrbeGhostButton("Choisir les sections de l'accueil", onEditHome, Modifier.fillMaxWidth(), height = 44.dp)
}
