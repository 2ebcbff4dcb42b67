package com.braretix.coachsante.ui.screens.biology

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.theme.sora
import java.time.LocalDate

// ─── Tendances ────────────────────────────────────────────────────────────────────

@Composable
private fun LazyItemScope.biomarkerDetailOrbeItem(series: List<OtherMarkerPt>, m: OtherMarker) {
    // Rebuilt only when m changes, so OrbeTrends gets the same formatter across recompositions.
    val format = remember(m) { m::format }
    // Une unité vide n'est pas affichée.
    OrbeTrends(series, format, if (m.unit.isEmpty()) null else m.unit, Modifier.padding(top = 18.dp))
}

private fun biomarkerDetailOrbeNudge(
    onNudge: (id: String, prompt: String) -> Unit,
    m: OtherMarker,
    end: LocalDate,
    facts: String,
    t: String,
    d: String?,
) {
    // The id combines the marker key and end date, so each marker gets a separate nudge per
    // period. The prompt is the title, a blank line, the detail (empty when null), then the
    // context header and the facts. For example, t = "A" and d = null gives "A", four newlines,
    // then the header.
    onNudge(
        "nudge:bio:${m.key}:$end",
        t + "\n\n" + (d ?: "") + "\n\n\u27e6Contexte pour Halyn\u27e7\n" + facts,
    )
}

// ─── Ligne à deux cellules séparées par un trait ──────────────────────────────────

@Composable
private fun TwoCells(a: Cell, b: Cell) {
    val shape = RoundedCornerShape(22.dp)
    // Clipping before the background makes the fill follow the rounded corners; the border reuses
    // the same shape.
    Row(
        Modifier
            .fullBleed(4.dp)
            .fillMaxWidth()
            .heightIn(min = 66.dp)
            .clip(shape)
            .background(O.surface(0x99161222))
            .border(1.dp, O.w(0x1AFFFFFF), shape),
    ) {
        // The divider goes only between cells, never before the first one.
        listOf(a, b).forEachIndexed { i, c ->
            if (i > 0) Box(Modifier.width(1.dp).height(66.dp).background(O.w(0x14FFFFFF)))
            Column(
                Modifier.weight(1f).padding(horizontal = 16.dp, vertical = 11.dp),
                verticalArrangement = Arrangement.Top,
            ) {
                Text(c.label, style = OType.small.copy(color = O.muted), maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Both texts align by baseline, so the 22sp value and the smaller note share a
                // text line.
                Row(modifier = Modifier.padding(top = 2.dp)) {
                    Text(
                        c.value,
                        style = TextStyle(color = c.valueColor, fontSize = 22.sp, fontWeight = FontWeight.SemiBold, fontFamily = sora),
                        maxLines = 1,
                        modifier = Modifier.alignByBaseline(),
                    )
                    if (c.note != null) {
                        Text(c.note, style = OType.caption.copy(color = c.noteColor), maxLines = 1,
                            overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(start = 6.dp).alignByBaseline())
                    }
                }
            }
        }
    }
}
