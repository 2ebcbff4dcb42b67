package com.braretix.coachsante.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.ui.theme.CoachColors
import com.braretix.coachsante.ui.theme.CoachType
import com.braretix.coachsante.ui.theme.Lucide
import java.time.LocalDate
import java.time.Month
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * Monday-first, in the same order as the column offset computed from dayOfWeek.
 */
private val WeekLetters = listOf("L", "M", "M", "J", "V", "S", "D")

private val MonthTitle = DateTimeFormatter.ofPattern("MMMM yyyy", Locale.FRENCH)

/**
 * Sélecteur de date maison en bottom sheet : grille des jours du mois (‹ › pour naviguer) ; toucher le
 * titre bascule vers la grille des années, puis des mois. Les jours hors [min]..[max] sont grisés.
 *
 * Avec [rangeMode], on choisit une période en DEUX temps — touche le premier jour, puis le dernier — les
 * jours entre les deux sont teintés ; « Choisir » valide la plage entière (dans l'ordre, quel que soit le
 * sens du tap). Sans [rangeMode], un tap sélectionne un jour unique.
 */
@Composable
fun OrbeDatePickerSheet(
    visible: Boolean,
    onDismiss: () -> Unit,
    onPick: (LocalDate) -> Unit,
    modifier: Modifier = Modifier,
    initialDate: LocalDate? = null,
    /** Texte affiché sous chaque jour (null = rien). */
    dayValue: ((LocalDate) -> String?)? = null,
    /** Date minimale sélectionnable. */
    min: LocalDate? = null,
    /** Date maximale sélectionnable. */
    max: LocalDate? = null,
    /** Mode plage : choisit une période (premier jour, puis dernier) ; défaut = sélection d'un jour. */
    rangeMode: Boolean = false,
    /** Appelé en mode plage à la validation, dans l'ordre (début ≤ fin). */
    onPickRange: ((LocalDate, LocalDate) -> Unit)? = null,
    inline: Boolean = false,
    fieldTrailing: (@Composable () -> Unit)? = null,
) {
    // Returning before any remember drops month, selection, range and mode from composition, so
    // each time the sheet is shown again it starts fresh.
    if (!visible) return
    val today = LocalDate.now()
    val dayFmt = DateTimeFormatter.ofPattern("EEEE d MMMM yyyy", Locale.FRENCH)

    // Both bounds are inclusive, and a null bound leaves that side open.
    fun inBounds(date: LocalDate): Boolean =
        (min == null || !date.isBefore(min)) && (max == null || !date.isAfter(max))

    // Compares whole months, so a month that is only partly inside min..max still passes. The
    // arrows and the month grid rely on this to stay reachable.
    fun monthOk(ym: YearMonth): Boolean =
        (min == null || !ym.isBefore(YearMonth.from(min))) && (max == null || !ym.isAfter(YearMonth.from(max)))

    // Keyed on initialDate, so a different initialDate from the caller resets the shown month and
    // the single selection.
    var month by remember(initialDate) {
        mutableStateOf(YearMonth.from(initialDate ?: today))
    }
    var selected by remember(initialDate) { mutableStateOf(initialDate) }
    // Mode plage : premier jour puis dernier (null tant qu'ils ne sont pas touchés).
    var rStart by remember(visible) { mutableStateOf<LocalDate?>(null) }
    var rEnd by remember(visible) { mutableStateOf<LocalDate?>(null) }
    // 0 = grille du mois · 1 = grille des années · 2 = grille des mois (toucher le titre pour basculer).
    var mode by remember { mutableStateOf(0) }
    // The arrows are enabled only if the neighbouring month overlaps the bounds.
    val canPrev = monthOk(month.minusMonths(1))
    val canNext = monthOk(month.plusMonths(1))

    OrbeBottomSheet(
        onDismissRequest = onDismiss,
        title = if (rangeMode) "Choisir la période" else "Choisir la date",
        modifier = modifier,
        endContent = null,
        leadingContent = null,
        trailingContent = fieldTrailing,
        hideHeader = inline,
        inline = inline,
        density = OrbeSheetDensity.Compact,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(12.dp))
                    .coachClickable { mode = if (mode == 0) 1 else 0 }
                    .semantics { contentDescription = "Choisir le mois et l'année" }
                    .padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = when (mode) {
                        1 -> "Année"
                        // Other modes show a fixed heading; tapping it from mode 1 or 2 returns to
                        // the day grid.
                        2 -> "${month.year} · mois"
                        else -> MonthTitle.format(month).replaceFirstChar { it.titlecase(Locale.FRENCH) }
                    },
                    color = CoachColors.textPrimary,
                    style = CoachType.cardTitle.copy(fontWeight = FontWeight.SemiBold),
                )
                Spacer(Modifier.width(6.dp))
                Icon(
                    if (mode == 0) Lucide.chevronDown else Lucide.chevronUp,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = CoachColors.textSecondary,
                )
            }
            if (mode == 0) {
                MonthArrow(Lucide.chevronLeft, "Mois précédent", canPrev) { month = month.minusMonths(1) }
                Spacer(Modifier.width(8.dp))
                MonthArrow(Lucide.chevronRight, "Mois suivant", canNext) { month = month.plusMonths(1) }
            }
        }

        if (mode == 1) {
            // Grille des années par rangées de 4 (année affichée sélectionnée) ; autoscroll centré sur celle-ci.
            val maxYear = max?.year ?: (today.year + 5)
            val minYear = min?.year ?: (today.year - 100)
            val years = (maxYear downTo minYear).toList()
            val scroll = rememberScrollState()
            val rowH = 48
            val density = LocalDensity.current
            LaunchedEffect(Unit) {
                val index = years.indexOf(month.year)
                if (index >= 0) {
                    val rowPx = with(density) { rowH.dp.toPx() }
                    val viewportPx = with(density) { 300.dp.toPx() }
                    // Centres the row holding the displayed year in the 300 dp viewport, with the
                    // result clamped at 0. For example, at density 1, index 40 is row 10, so 480 −
                    // (300 − 48) / 2 = 354 px. Index 9 gives 96 − 126, which is clamped to 0. This
                    // runs each time the year grid is entered, because the block leaves
                    // composition when the mode changes.
                    scroll.scrollTo(((index / 4) * rowPx - (viewportPx - rowPx) / 2f).toInt().coerceAtLeast(0))
                }
            }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 300.dp)
                    .verticalScroll(scroll),
            ) {
                years.chunked(4).forEach { row ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(rowH.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        row.forEach { year ->
                            val isSel = year == month.year
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .fillMaxHeight()
                                    .padding(4.dp)
                                    .clip(RoundedCornerShape(50))
                                    .background(if (isSel) CoachColors.accent else Color.Transparent)
                                    .coachClickable(role = Role.RadioButton) {
                                        // Garde le mois affiché, ramené dans les bornes, puis passe à la grille des mois.
                                        var target = YearMonth.of(year, month.monthValue)
                                        // Keeps the displayed month and clamps it into the allowed
                                        // months. Picking 2024 while on March, with min in June
                                        // 2024, lands on June 2024.
                                        if (min != null && target.isBefore(YearMonth.from(min))) target = YearMonth.from(min)
                                        if (max != null && target.isAfter(YearMonth.from(max))) target = YearMonth.from(max)
                                        month = target
                                        mode = 2
                                    },
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    text = "$year",
                                    color = if (isSel) CoachColors.onAccent else CoachColors.textPrimary,
                                    style = CoachType.number.copy(
                                        fontWeight = if (isSel) FontWeight.SemiBold else FontWeight.Normal,
                                    ),
                                )
                            }
                        }
                        // Spacers fill a short last row so its cells keep the same width as the
                        // full rows.
                        repeat(4 - row.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
        } else if (mode == 2) {
            // Grille des mois (1..12) de l'année affichée ; le mois courant surligné.
            val monthNames = Month.entries.map {
                // Short French month names, capitalised like the title.
                it.getDisplayName(TextStyle.SHORT, Locale.FRENCH).replaceFirstChar { c -> c.titlecase(Locale.FRENCH) }
            }
            Column(modifier = Modifier.fillMaxWidth()) {
                (1..12).chunked(3).forEach { row ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(52.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        row.forEach { m ->
                            val cellMonth = YearMonth.of(month.year, m)
                            val isSel = m == month.monthValue
                            // Months outside the bounds are dimmed and can't be tapped.
                            val inRange = monthOk(cellMonth)
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .fillMaxHeight()
                                    .padding(4.dp)
                                    .clip(RoundedCornerShape(50))
                                    .alpha(if (inRange) 1f else 0.3f)
                                    .background(if (isSel) CoachColors.accent else Color.Transparent)
                                    .coachClickable(enabled = inRange, role = Role.RadioButton) {
                                        month = cellMonth
                                        // Picking a month goes straight back to the day grid.
                                        mode = 0
                                    },
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    text = monthNames[m - 1],
                                    color = if (isSel) CoachColors.onAccent else CoachColors.textPrimary,
                                    style = CoachType.number.copy(
                                        fontWeight = if (isSel) FontWeight.SemiBold else FontWeight.Normal,
                                    ),
                                )
                            }
                        }
                    }
                }
            }
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top,
                ) {
                WeekLetters.forEach { d ->
                    Text(
                        text = d,
                        modifier = Modifier.weight(1f),
                        color = CoachColors.textTertiary,
                        style = CoachType.micro,
                        textAlign = TextAlign.Center,
                    )
                }
                }
                val firstOfMonth = month.atDay(1)
                // dayOfWeek.value is 1 for Monday, which matches the Monday-first WeekLetters. A
                // month starting on a Wednesday has 2 blank cells. With 31 days that is 33 cells,
                // so (33 + 6) / 7 = 5 rows.
                val leading = firstOfMonth.dayOfWeek.value - 1 // lundi = 0
                val totalCells = leading + month.lengthOfMonth()
                val rows = (totalCells + 6) / 7
                for (row in 0 until rows) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.Top,
                    ) {
                    for (col in 0 until 7) {
                        // Cells before day 1 or after the last day get null and render as an empty
                        // square Box, which keeps the seven columns aligned.
                        val dayNum = row * 7 + col - leading + 1
                        val day = if (dayNum in 1..month.lengthOfMonth()) {
                            month.atDay(dayNum)
                        } else {
                            null
                        }
                        // Zone de plage entre les extrémités tapées : bande teintée derrière les jours intermédiaires.
                        val a = rStart
                        val b = rEnd
                        val inBetween = rangeMode &&
                                day != null && a != null && b != null && a != b &&
                                !day.isBefore(a) && !day.isAfter(b)
                        val rangeShade = CoachColors.accent.copy(alpha = 0.22f)
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .aspectRatio(1f)
                                .drawBehind {
                                    if (inBetween) {
                                        // The band runs from the start cell's centre to the right
                                        // edge and from the left edge to the end cell's centre, so
                                        // it joins the two selected circles without showing past
                                        // them. It covers the middle 80% of the cell height.
                                        val left = if (day == a) size.width / 2f else 0f
                                        val right = if (day == b) size.width / 2f else size.width
                                        drawRect(
                                            color = rangeShade,
                                            topLeft = Offset(left, size.height * 0.1f),
                                            size = Size(right - left, size.height * 0.8f),
                                        )
                                    }
                                }
                                .padding(3.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            if (day != null) {
                                // In range mode only the two endpoints get the selected circle;
                                // the days between get the band instead.
                                val isSelected = if (rangeMode) {
                                    day == a || day == b
                                } else day == selected
                                val isToday = day == today
                                val dayInBounds = inBounds(day)
                                val dayLabel = dayValue?.invoke(day)
                                DayCell(
                                    date = day,
                                    selected = isSelected,
                                    today = isToday,
                                    inBounds = dayInBounds,
                                    label = dayLabel,
                                    onClick = {
                                        if (rangeMode) {
                                            // A first tap, or any tap after a range is complete,
                                            // starts a new range. A tap before the start makes it
                                            // the new start and the old start the end, so start ≤
                                            // end always holds. Otherwise the tap sets the end.
                                            // Tapping the start again gives a one-day range, which
                                            // gets no band because a == b.
                                            if (a == null || b != null) {
                                                rStart = day
                                                rEnd = null
                                            } else if (day.isBefore(a)) {
                                                rStart = day
                                                rEnd = a
                                            } else {
                                                rEnd = day
                                            }
                                        } else {
                                            selected = day
                                        }
                                    },
                                )
                            }
                        }
                    }
                    }
                }
            }
        }

        // The summary tells the user which tap comes next, and it reads the same rStart and rEnd
        // that the confirm button uses.
        if (rangeMode) {
            val a = rStart
            val b = rEnd
            val summary = when {
                a == null -> "Touche le premier jour."
                b == null -> "Du ${dayFmt.format(a)} : touche maintenant le dernier jour (ou valide pour un seul jour)."
                else -> {
                    // The count is inclusive: from the 3rd to the 5th, between gives 2, so the
                    // result is 3 days.
                    val days = ChronoUnit.DAYS.between(a, b) + 1
                    "Du ${dayFmt.format(a)} au ${dayFmt.format(b)} · $days jours"
                }
            }
            Text(summary, color = CoachColors.textSecondary, style = CoachType.caption)
        }

        SheetActions(
            onDismiss = onDismiss,
            onConfirm = {
                if (rangeMode) {
                    val start = rStart
                    // With no end tapped, the range is the single start day passed as both start
                    // and end.
                    if (start != null) onPickRange?.invoke(start, rEnd ?: start)
                } else {
                    // In single mode the button stays enabled, but with nothing selected
                    // confirming calls nothing.
                    selected?.let(onPick)
                }
            },
            confirmEnabled = !rangeMode || rStart != null,
        )
    }
}

@Composable
private fun MonthArrow(
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    description: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // The tint fades between the enabled and disabled colours instead of switching at once.
    val tint by animateColorAsState(
        if (enabled) CoachColors.textSecondary else CoachColors.textTertiary,
        label = "MonthArrowTint",
    )
    Box(
        modifier = Modifier
            .size(32.dp)
            .clip(CircleShape)
            .coachClickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(14.dp), tint = tint)
    }
}

@Composable
private fun DayCell(
    date: LocalDate,
    selected: Boolean,
    today: Boolean,
    inBounds: Boolean,
    label: String? = null,
    onClick: () -> Unit,
) {
    val bg by animateColorAsState(
        when {
            selected -> CoachColors.accent
            today -> CoachColors.glassTint
            else -> Color.Transparent
        },
        label = "DayBg",
    )
    // The dimmed colour for out-of-bounds days applies only when the day is neither selected nor
    // today.
    val fg = when {
        selected -> CoachColors.onAccent
        today -> CoachColors.accent
        inBounds -> CoachColors.textPrimary
        else -> CoachColors.textTertiary
    }
    // Lecture dédiée de la cellule pour l'accessibilité.
    val weekday = date.format(DateTimeFormatter.ofPattern("EEEE", Locale.FRENCH))
    // The description is built from the same French formatter as the title, e.g. "lundi 3 mars
    // 2025".
    val description = buildString {
        append("$weekday ${date.dayOfMonth} ${MonthTitle.format(date)}")
        if (today) append(", jour actuel")
        if (label != null) append(", réservé")
        if (selected) append(", sélectionné")
        if (inBounds) append(", libre")
    }
    Column(
        modifier = Modifier
            .clip(CoachFormDefaults.RoundedContainerShape)
            .background(bg)
            .coachClickable(enabled = inBounds, role = Role.RadioButton, onClick = onClick)
            .semantics { contentDescription = description }
            .padding(vertical = 3.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = date.dayOfMonth.toString(),
            style = CoachType.number.copy(fontWeight = FontWeight.Medium),
            color = fg,
        )
        // An empty string still takes a line, so cells with and without a label keep the same
        // height.
        Text(
            text = label ?: "",
            style = CoachType.micro,
            color = if (label != null) CoachColors.danger else CoachColors.textTertiary,
            maxLines = 1,
        )
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SheetActions(onDismiss: () -> Unit, onConfirm: () -> Unit, confirmEnabled: Boolean = true) {
    // FlowRow lets the two buttons wrap onto a new line when the width is too narrow.
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.End,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        OutlinedButton(
            onClick = onDismiss,
            shape = CoachFormDefaults.RoundedContainerShape,
            modifier = Modifier.heightIn(min = 48.dp),
        ) { Text("Annuler", style = CoachType.caption) }
        Spacer(Modifier.width(8.dp))
        Button(
            onClick = onConfirm,
            enabled = confirmEnabled,
            shape = CoachFormDefaults.RoundedContainerShape,
            colors = ButtonDefaults.buttonColors(
                containerColor = CoachColors.accent,
                contentColor = CoachColors.onAccent,
            ),
            modifier = Modifier.heightIn(min = 48.dp),
        ) { Text("Choisir", style = CoachType.caption) }
    }
}
