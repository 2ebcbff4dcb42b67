package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.data.prefs.MonitorStyle
import com.braretix.coachsante.ui.components.Status
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.theme.inter

// The three card styles for the signals block; each draws the same vitals.

private val plateShape = RoundedCornerShape(orbeRadius)

/** Full-width rounded plate with the plate colour and a 1 dp border. */
private fun androidx.compose.ui.Modifier.signalsPlate(): androidx.compose.ui.Modifier {
    // Clip comes before background so the fill follows the rounded corners; the border reuses the
    // same shape to line up with it.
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
    // Keyed on both callbacks, so the tap lambda is rebuilt only when one of them changes and each
    // style receives a stable reference.
    val tap: (Vital) -> Unit = remember(onManual, onTile) {
        { v -> if (v.value == null && v.manual != null) onManual(v.manual) else onTile(v.key) }
    }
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
        // The unit is appended only alongside a value, so an empty tile shows the dash alone.
        if (v.value != null) withStyle(SpanStyle(color = O.text2, fontSize = 11.sp, fontWeight = FontWeight.Medium, fontFamily = inter)) {
            append(" ${v.unit}")
        }
    }
    // Line height stays 4 sp above the font size, e.g. 17 → 21 sp.
    Text(text, maxLines = 1, style = OType.number.copy(color = if (v.value == null) O.text3 else O.text, fontSize = size.sp, lineHeight = (size + 4).sp))
}

private fun Vital.statusLine(): String = when {
    // A missing value outranks any status, and "Saisir" appears exactly when a tap would open the
    // manual entry.
    value == null -> if (manual != null) "Saisir" else "Pas de donnée"
    status == Status.NORMAL -> "normale"
    // Any status not matched here, including ones added later, reads "à surveiller".
    status == Status.GOOD_LOW || status == Status.GOOD_HIGH -> "bon signe"
    status == Status.NEUTRAL -> "—"
    else -> "à surveiller"
}

/**
 * Without a value the status is ignored and the line takes the same dimmed colour as the dash.
 */
private fun Vital.statusColor(): Color =
    if (value == null) O.text3 else orbeStatusColor(status)

@Composable
private fun LabelCell(v: Vital, modifier: androidx.compose.ui.Modifier) {
    Row(modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Icon(v.icon, null, Modifier.size(15.dp), O.text2)
        Spacer(Modifier.width(8.dp))
        Text(v.short, maxLines = 1, style = OType.small.copy(color = O.text, fontWeight = FontWeight.Medium))
    }
}
