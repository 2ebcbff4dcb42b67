package com.braretix.coachsante.ui.screens.activity

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType

private val weekLetters = listOf("L", "M", "M", "J", "V", "S", "D")

// Week-day header followed by one row per hour; the rows span the hours that have
// any attendance, padded by one hour on each side.
@Composable
private fun HoursGrid(hours: Array<IntArray>) {
    val track = O.track
    val green = O.normal
    // Every row needs at least 24 entries, because it[h] is read for each hour from 0 to 23.
    val active = (0 until 24).filter { h -> hours.any { it[h] > 0 } }
    // With no attendance the range falls back to 6–21, padded to 5–22; padding never leaves 0–23.
    val h0 = ((active.minOrNull() ?: 6) - 1).coerceAtLeast(0)
    val h1 = ((active.maxOrNull() ?: 21) + 1).coerceAtMost(23)
    // maxOf throws when hours is empty; the floor of 1 still applies when every count is zero.
    val max = hours.maxOf { it.maxOrNull() ?: 0 }.coerceAtLeast(1)
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.Top) {
            // Matches the 38.dp hour labels so the day letters sit above the bars.
            Spacer(Modifier.width(38.dp))
            weekLetters.forEach {
                Text(it, style = OType.micro.copy(color = O.text3), textAlign = TextAlign.Center, modifier = Modifier.weight(1f))
            }
        }
        for (h in h0..h1) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${h} h", style = OType.micro.copy(color = O.text3), modifier = Modifier.width(38.dp))
                Canvas(modifier = Modifier.weight(1f).height(14.dp)) { drawHoursBar(hours, h, track, green, max) }
            }
        }
    }
}
