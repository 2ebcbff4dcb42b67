package com.braretix.coachsante.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale

@Composable
fun OrbeDatePickerSheet(
    title: String,
    initial: LocalDate,
    onPick: (LocalDate) -> Unit,
    onDismiss: () -> Unit,
    min: LocalDate? = null,
    max: LocalDate? = null,
    dayValue: ((LocalDate) -> String)? = null,
    range: Pair<LocalDate, LocalDate>? = null,
    onPickRange: ((LocalDate, LocalDate) -> Unit)? = null
) {
    // Début et fin de la plage en cours de sélection, initialisés depuis `range`.
    val rStart = remember { mutableStateOf<LocalDate?>(range?.first) }
    val rEnd = remember { mutableStateOf<LocalDate?>(range?.second) }
    val dayFmt = remember { DateTimeFormatter.ofPattern("d MMM", Locale.FRENCH) }

    // Jour compris dans les bornes [min ; max].
    fun inBounds(d: LocalDate): Boolean =
        (min == null || !d.isBefore(min))
            && (max == null || !d.isAfter(max))

    // If min is after max, the min check wins, so the start date can fall after max.
    val clampedInitial = when {
        min != null && initial.isBefore(min) -> min
        max != null && initial.isAfter(max) -> max
        else -> initial
    }
    // remember has no key, so later changes to initial or the bounds do not reset the selected day
    // or shown month.
    val selected = remember { mutableStateOf(clampedInitial) }
    val month = remember { mutableStateOf(YearMonth.from(clampedInitial)) }
    // Fixed at first composition, so an open sheet keeps the old day after midnight.
    val today = remember { LocalDate.now() }

    // Compares whole months, so navigation stops at min's month; days before min inside it are
    // left to inBounds.
    val canPrev = min == null || month.value.isAfter(YearMonth.from(min))
    val canNext = max == null || month.value.isBefore(YearMonth.from(max))

    val mode = remember { mutableStateOf(0) }
    // Un mois n'est valide que s'il a au moins un jour dans les bornes.
    fun monthOk(ym: YearMonth): Boolean =
        (min == null || !ym.isBefore(YearMonth.from(min)))
            && (max == null || !ym.isAfter(YearMonth.from(max)))

    // Mode plage uniquement quand l'appelant a fourni onPickRange.
    val rangeMode = onPickRange != null
    PickerSheet(title = title, onDismiss = onDismiss) {
        DatePickerSheetContent(
            max,
            today,
            min,
            rangeMode,
            dayFmt,
            onDismiss,
            onPickRange,
            onPick,
            canPrev,
            canNext,
            mode,
            month,
            rStart,
            rEnd,
            dayValue,
            selected,
        )
    }
}
