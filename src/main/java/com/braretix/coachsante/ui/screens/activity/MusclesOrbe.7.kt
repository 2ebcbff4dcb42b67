package com.braretix.coachsante.ui.screens.activity

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.ui.components.coachClickable
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.theme.Lucide
import java.time.LocalDate
import java.time.format.DateTimeFormatter

// Day picker rows of the muscle groups sheet: one tappable row per day of the last two weeks,
// with a check mark on the selected day. Tapping a row selects that day and closes the picker.
@Composable
private fun ColumnScope.OrbeMuscleGroupsDayRows(today: LocalDate, day: LocalDate, epochState: MutableState<Long>, pickDayState: MutableState<Boolean>, dayFmt: DateTimeFormatter) {
    // 0..13 is inclusive: 14 days, newest first, with today on the top row and 13 days ago at the
    // bottom.
    val days = (0..13).map { today.minusDays(it.toLong()) }
    days.forEach { d ->
        val selected = d == day
        Row(
            Modifier
                .fillMaxWidth()
                .height(46.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(O.w(if (selected) 0x1AFFFFFFL else 0x08FFFFFFL))
                .border(
                    1.dp,
                    O.w(if (selected) 0x29FFFFFFL else 0x0FFFFFFFL),
                    RoundedCornerShape(16.dp)
                )
                .coachClickable {
                    // Stores the day as an epoch day (days since 1970-01-01), so the picked date
                    // survives as a plain Long. The picker is closed in the same tap.
                    epochState.value = d.toEpochDay()
                    pickDayState.value = false
                }
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The match is on date equality, so only today and yesterday get a label. Older days
            // show the formatted date alone.
            val prefix = when (d) {
                today -> "Aujourd'hui, "
                today.minusDays(1) -> "Hier, "
                else -> ""
            }
            // weight(1f) fills the free width and pushes the check mark to the right edge.
            Text(
                prefix + dayFmt.format(d),
                style = OType.body.copy(fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal),
                modifier = Modifier.weight(1f)
            )
            if (selected) Icon(Lucide.check, null, Modifier.size(18.dp), tint = O.effortSoft)
        }
    }
}
