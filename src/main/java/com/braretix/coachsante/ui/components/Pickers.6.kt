package com.braretix.coachsante.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.ui.theme.CoachColors
import java.time.LocalDate
import java.time.YearMonth

/** Applique la sélection d'une année : garde le mois courant, clampé dans [min, max]. */
private fun selectYearMode(
    y: Int,
    min: LocalDate?,
    max: LocalDate?,
    currentMonth: MutableState<YearMonth>,
    mode: MutableState<Int>,
) {
    // Clamping keeps the chosen month in bounds: with min 2024-03, picking 2024 while on January
    // gives 2024-03.
    var ym = YearMonth.of(y, readMonth(currentMonth).monthValue)
    if (min != null && ym.isBefore(YearMonth.from(min))) ym = YearMonth.from(min)
    if (max != null && ym.isAfter(YearMonth.from(max))) ym = YearMonth.from(max)
    writeMonth(currentMonth, ym)
    writeMode(mode, 2)
}

private fun selectMonthMode(
    targetMonth: YearMonth,
    currentMonth: MutableState<YearMonth>,
    mode: MutableState<Int>,
) {
    writeMonth(currentMonth, targetMonth)
    writeMode(mode, 0)
}

/** Gère un clic sur un jour : simple = jour sélectionné ; plage = début puis fin. */
private fun onDayPicked(
    period: Boolean,
    d: LocalDate,
    rangeStart: LocalDate?,
    rangeEnd: LocalDate?,
    selected: MutableState<LocalDate>,
    pickingStart: MutableState<LocalDate?>,
    pickingEnd: MutableState<LocalDate?>,
) {
    if (!period) {
        writeSelected(selected, d)
        return
    }
    // With no start yet, or a range already complete, this click begins a new range and clears the
    // end.
    if (rangeStart == null || rangeEnd != null) {
        writeRangeStart(pickingStart, d)
        writeRangeEnd(pickingEnd, null)
    } else if (d.isBefore(rangeStart)) {
        writeRangeStart(pickingStart, d)
    } else {
        // A click on the start day itself sets the end, giving a one-day range.
        writeRangeEnd(pickingEnd, d)
    }
}

/** Confirme la sélection : jour simple, ou début/fin pour une plage. */
private fun confirmSelection(
    period: Boolean,
    onDate: (LocalDate) -> Unit,
    onDateRange: ((LocalDate, LocalDate) -> Unit)?,
    selectedOrPendingStart: MutableState<LocalDate?>,
    pendingEnd: MutableState<LocalDate?>,
    selected: MutableState<LocalDate>,
) {
    if (!period) {
        onDate(readSelected(selected))
        return
    }
    val rangeStart = readRangeStart(selectedOrPendingStart)
    if (rangeStart != null && onDateRange != null) {
        // A missing end confirms a one-day range (start, start). Nothing is reported without a
        // start or a callback.
        onDateRange(rangeStart, readRangeEnd(pendingEnd) ?: rangeStart)
    }
}

/** Flèche de navigation mensuelle (grisée si désactivée). */
@Composable
private fun MonthArrow(icon: ImageVector, description: String, enabled: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .size(40.dp)
            .background(Color.White.copy(alpha = 0.07f), CircleShape)
            .alpha(if (enabled) 1f else 0.3f)
            .coachClickable(enabled = enabled, onClick = onClick)
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        // The icon has no description because the Box semantics already carry it.
        Icon(icon, null, tint = CoachColors.textPrimary, modifier = Modifier.size(20.dp))
    }
}
