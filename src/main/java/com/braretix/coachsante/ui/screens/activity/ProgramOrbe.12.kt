package com.braretix.coachsante.ui.screens.activity

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.braretix.coachsante.strength.SportProgram
import com.braretix.coachsante.ui.components.OrbeDatePickerSheet
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.orbe.OrbeCard
import com.braretix.coachsante.ui.orbe.OrbeChip
import com.braretix.coachsante.ui.orbe.OrbeChipRow
import com.braretix.coachsante.ui.orbe.OrbePlate
import com.braretix.coachsante.ui.orbe.OrbeSheet
import com.braretix.coachsante.ui.orbe.Pad
import com.braretix.coachsante.ui.orbe.Sp
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters
import java.util.Locale

// Source text of a program in the program detail list; tapping toggles between a clipped and a full view.
@Composable
private fun LazyItemScope.ProgramSourceText(toggleSource: () -> Unit, showSource: Boolean, src: String) {
    OrbePlate(onClick = toggleSource) {
        Text(
            src,
            overflow = TextOverflow.Ellipsis,
            maxLines = if (showSource) Int.MAX_VALUE else 6,
            style = OType.caption.copy(color = O.text2)
        )
        Text(
            if (showSource) "Réduire" else "Afficher tout",
            style = OType.small.copy(color = O.effortSoft, fontWeight = FontWeight.SemiBold)
        )
    }
}

// Sheet that lets the user pick the period over which a program is applied.
@Composable
private fun UseSheet(
    p: SportProgram,
    today: LocalDate,
    onDismiss: () -> Unit,
    onUse: (LocalDate, LocalDate?) -> Unit
) {
    // These keys are not tied to today or p, so the state survives recompositions with new values.
    var choice by remember { mutableStateOf(UseChoice.REST_OF_WEEK) }
    var from by remember { mutableStateOf(today) }
    // Default custom end is one month on. plusMonths clamps to the month's last day, so 31 January
    // gives 28 or 29 February.
    var to by remember { mutableStateOf(today.plusMonths(1)) }
    var pick by remember { mutableStateOf<String?>(null) }
    // ISO weeks start on Monday, so this is the Sunday on or after today. On a Sunday the range is
    // today alone.
    val sunday = today.with(DayOfWeek.SUNDAY)
    // next() is strictly after today, so on a Monday this is the Monday seven days later, never
    // today.
    val nextMon = today.with(TemporalAdjusters.next(DayOfWeek.MONDAY))
    val range: Pair<LocalDate, LocalDate?> = when (choice) {
        UseChoice.REST_OF_WEEK -> today to sunday
        UseChoice.NEXT_WEEK -> nextMon to nextMon.plusDays(6)
        UseChoice.OPEN -> today to null
        UseChoice.CUSTOM -> from to to
    }
    val day = DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.FRENCH)
    OrbeSheet(onDismiss,
        "Utiliser « ${p.name} »",
        "Pendant cette période, seules ses séances sont prévues. Les jours déjà passés ne changent pas.",
        primary = "Utiliser",
        onPrimary = { onUse(range.first, range.second) },
        primaryEnabled = range.second == null || !range.second!!.isBefore(range.first)) {
        Spacer(Modifier.height(Sp.md))
        OrbeCard(Modifier.fillMaxWidth(), padding = Pad(md = 16, vertical = 12)) {
            Text("Période à planifier", style = OType.metaBold, color = O.text)
            Spacer(Modifier.height(Sp.sm))
            OrbeChipRow {
                OrbeChip("Reste de la semaine", choice == UseChoice.REST_OF_WEEK, { choice = UseChoice.REST_OF_WEEK })
                OrbeChip("Semaine prochaine", choice == UseChoice.NEXT_WEEK, { choice = UseChoice.NEXT_WEEK })
                OrbeChip("Ouvert…", choice == UseChoice.OPEN, { choice = UseChoice.OPEN })
                OrbeChip("Choisir les dates", choice == UseChoice.CUSTOM, { choice = UseChoice.CUSTOM })
            }
            if (choice == UseChoice.CUSTOM) {
                Spacer(Modifier.height(Sp.xs))
                OutlinedButton(onClick = { pick = "from" }, Modifier.fillMaxWidth()) {
                    Text("${from.format(DateTimeFormatter.ofPattern("d MMM"))} → ${to.format(DateTimeFormatter.ofPattern("d MMM"))}")
                }
            }
            Spacer(Modifier.height(Sp.sm))
            val sub = when (choice) {
                // For this choice the end is always the Sunday computed above, so it is never
                // null.
                UseChoice.REST_OF_WEEK -> "Du ${range.first.format(day)} au ${range.second!!.format(day)}"
                // Only the Monday is shown, because the end is always six days later.
                UseChoice.NEXT_WEEK -> "Semaine du ${range.first.format(day)}"
                UseChoice.OPEN -> "À partir du ${range.first.format(day)}, sans limite"
                UseChoice.CUSTOM ->
                    if (range.second != null) "Du ${range.first.format(day)} au ${range.second!!.format(day)}"
                    else "Du ${range.first.format(day)}"
            }
            Text(sub, style = OType.caption, color = O.text2)
        }
    }
    // Date-range picker for the custom period
    if (pick == "from" || pick == "to") {
        OrbeDatePickerSheet("Période", from, {}, { pick = null },
            monthYearMax = today,
            dateRange = from to to,
            onDateRangePick = { a, b -> from = a; to = b; pick = null })
    }
}
