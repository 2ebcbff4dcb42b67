package com.braretix.coachsante.ui.screens.activity

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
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
import com.braretix.coachsante.ui.orbe.OrbeChip
import com.braretix.coachsante.ui.theme.Ink
import com.braretix.coachsante.ui.theme.Lucide
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * The confirmation text comes from range, not from choiceState, so the caller must recompute range
 * whenever the choice or the custom dates change.
 */
@Composable
private fun ColumnScope.useSheetContent(
    day: DateTimeFormatter,
    range: Pair<LocalDate, LocalDate?>,
    today: LocalDate,
    sunday: LocalDate,
    nextMon: LocalDate,
    choiceState: MutableState<UseChoice>,
    fromState: MutableState<LocalDate>,
    pickState: MutableState<String?>,
    toState: MutableState<LocalDate>,
) {
    // The `when` has no else branch, so adding a UseChoice entry will not compile until it is
    // given a subtitle here.
    UseChoice.entries.forEach { c ->
        val sub = when (c) {
            // On a Sunday the rest of the week is only today, so the subtitle changes to say so.
            UseChoice.REST_OF_WEEK -> if (today == sunday) "Aujourd'hui seulement" else "Jusqu'à dimanche"
            // The week runs from nextMon to nextMon + 6, and each end takes its own month, so a
            // Monday of 28/4 reads "Du 28/4 au 4/5".
            UseChoice.NEXT_WEEK -> "Du ${nextMon.dayOfMonth}/${nextMon.monthValue} au ${nextMon.plusDays(6).dayOfMonth}/${nextMon.plusDays(6).monthValue}"
            UseChoice.OPEN -> "Jusqu'à ce que tu en choisisses un autre"
            UseChoice.CUSTOM -> "Par exemple d'aujourd'hui à dans un mois"
        }
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Ink.field)
                .border(1.dp, if (choiceState.value == c) O.effortSoft else O.w(0x1AFFFFFF), RoundedCornerShape(16.dp))
                .coachClickable { choiceState.value = c }.padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) { Text(c.label, style = OType.bodyStrong); Text(sub, style = OType.caption.copy(color = O.text2)) }
            if (choiceState.value == c) Icon(Lucide.check, null, Modifier.size(18.dp), tint = O.effortSoft)
        }
    }
    // The date chips appear only for CUSTOM.
    if (choiceState.value == UseChoice.CUSTOM) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // A tap only records which end is being picked in pickState. fromState and toState are
            // not changed here.
            OrbeChip("Du ${fromState.value.dayOfMonth}/${fromState.value.monthValue}", active = true, onClick = { pickState.value = "from" }, leadingIcon = Lucide.calendar)
            OrbeChip("Au ${toState.value.dayOfMonth}/${toState.value.monthValue}", active = true, onClick = { pickState.value = "to" }, leadingIcon = Lucide.calendar)
        }
    }
    // Confirmation line
    Text(
        "Du ${day.format(range.first)}${if (range.second == null) ", sans date de fin" else " au ${day.format(range.second!!)}"}.",
        style = OType.small.copy(color = O.text, fontWeight = FontWeight.SemiBold),
    )
}
