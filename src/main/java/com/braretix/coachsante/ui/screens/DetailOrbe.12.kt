package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.scoring.DayScores
import com.braretix.coachsante.scoring.SleepSummary
import com.braretix.coachsante.ui.components.coachClickable
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * French month names, and the day is not zero-padded.
 */
private val dayMonth = DateTimeFormatter.ofPattern("d MMMM", Locale.FRENCH)

@Composable
// Rendered as one item inside the parent LazyColumn.
private fun LazyItemScope.sleepRegularityRow(date: LocalDate, nav: DetailNav, s: DayScores?, stateDelegate: State<HealthState>) {
    // Null when there are no scores for the day, and BankTile then receives null.
    val bank = s?.sleepBankMin
    Row(Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        val state = stateDelegate.value
        RegularityTile(state, date, Modifier.weight(1f).clip(RoundedCornerShape(22.dp)).coachClickable { nav.metric("sleep_reg", date) })
        BankTile(bank, Modifier.weight(1f).clip(RoundedCornerShape(22.dp)).coachClickable { nav.metric("sleep_bank", date) })
    }
}

@Composable
// Rendered as one item inside the parent LazyColumn.
private fun LazyItemScope.sleepTonightItem(date: LocalDate, alarmLabel: String, nav: DetailNav, stateDelegate: State<HealthState>, explainDelegate: MutableState<Boolean>) {
    Box(Modifier.padding(top = 12.dp), contentAlignment = Alignment.TopStart) {
        val state = stateDelegate.value
        // This only sets the explain flag to true; nothing here resets it.
        TonightCard(state, date, alarmLabel, nav.alarm) { explainDelegate.value = true }
    }
}

/**
 * Lower bounds are inclusive: 85 is "Excellente", 84 "Bonne", 50 "moyenne", 49 "difficile". Any
 * value below 50, including negatives, falls to "difficile".
 */
private fun sleepPhrase(v: Int): String = when {
    v >= 85 -> "Excellente nuit"; v >= 70 -> "Bonne nuit"; v >= 50 -> "Nuit moyenne"; else -> "Nuit difficile" }

/**
 * Titles the night that ends on date. When both days share a month, the start shows only its day
 * number: 2 March gives "Nuit du 1 au 2 mars", while 1 March gives "Nuit du 28 février au 1 mars"
 * in a non-leap year.
 */
private fun nightTitle(sl: SleepSummary, date: LocalDate): String =
    if (date.minusDays(1).month == date.month)
        "Nuit du ${date.minusDays(1).dayOfMonth} au ${dayMonth.format(date)}"
    else "Nuit du ${dayMonth.format(date.minusDays(1))} au ${dayMonth.format(date)}"
