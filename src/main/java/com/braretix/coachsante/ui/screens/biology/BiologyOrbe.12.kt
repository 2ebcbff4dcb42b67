package com.braretix.coachsante.ui.screens.biology

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.scoring.BioAge
import com.braretix.coachsante.ui.components.coachClickable
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.screens.activity.ActivityMetrics
import com.braretix.coachsante.ui.theme.Lucide
import java.time.LocalDate

@Composable
private fun OtherRowOrbe(marker: OtherMarker, state: HealthState, age: Int, female: Boolean, onClick: () -> Unit) {
    // Recomputed only when the marker or state.updatedAt changes.
    val pts = remember(marker, state.updatedAt) { marker.points(state) }
    // Strictly after the cutoff, so a point exactly 90 days old is excluded.
    val recent = pts.filter { it.first > LocalDate.now().minusDays(90) }
    // Taken from the whole series, so the shown value can be older than 90 days.
    val last = pts.lastOrNull()?.second
    val band = last?.let { marker.bands(age, female)?.let { bands -> ActivityMetrics.band(bands, it) } }
    // Trend needs at least 4 recent points; it compares the mean of the first quarter with the
    // mean of the last, e.g. 10 points give q = 2, so points 1–2 against 9–10. HRV and RHR pass a
    // larger threshold (1.5) than other markers (0.4).
    val trend = if (recent.size >= 4) {
        val q = recent.size / 4
        val first = recent.take(q).map { it.second }.average()
        val lastq = recent.takeLast(q).map { it.second }.average()
        BioAge.trendLabel(first, lastq, if (marker == OtherMarker.HRV || marker == OtherMarker.RHR) 1.5 else 0.4)
    } else null
    val tone = band?.let { orbeTone(it.color) }
    Row(
        Modifier.fillMaxWidth()
            .heightIn(min = 58.dp)
            .coachClickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f)) {
            Text(marker.label, maxLines = 1, style = OType.bodyStrong)
            Row(Modifier.padding(top = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                if (band != null) {
                    // tone is set whenever band is, so the non-null assertion holds here.
                    Text(band.label, style = OType.small.copy(color = orbeSoft(tone!!), fontWeight = FontWeight.SemiBold))
                } else if (trend != null) {
                    // Labels are matched as literal strings; any other label shows as stable.
                    val icon = when (trend) { "En hausse" -> Lucide.circleArrowUp; "En baisse" -> Lucide.circleArrowDown; else -> Lucide.moveRight }
                    Icon(icon, null, Modifier.size(13.dp), tint = O.text2)
                    Spacer(Modifier.width(4.dp))
                    Text(when (trend) { "En hausse" -> "Augmentation"; "En baisse" -> "Diminution"; else -> "Stabilisation" }, style = OType.small)
                } else {
                    Text("Aucune mesure", style = OType.small.copy(color = O.text3))
                }
                if (last != null) {
                    Text(
                        " · ${marker.format(last)}${if (marker.unit.isNotEmpty()) " ${marker.unit}" else ""}",
                        maxLines = 1,
                        style = OType.small.copy(color = O.text),
                    )
                }
                // Marks the latest lean mass value when its date is listed as derived.
                if (marker == OtherMarker.LEAN && state.longTerm.leanMass.lastOrNull()?.first in state.longTerm.leanMassDerived) {
                    Text(" · calculée", style = OType.small.copy(color = O.text3))
                }
            }
        }
        // Last 90 days, or the last 30 points when nothing is that recent.
        OrbeSpark(
            recent.map { it.second.toFloat() }.ifEmpty { pts.takeLast(30).map { it.second.toFloat() } },
            tone ?: BioO.pink,
            Modifier.width(80.dp).height(34.dp),
        )
        Icon(Lucide.chevronRight, null, Modifier.padding(start = 8.dp).size(16.dp), tint = O.text3)
    }
}
