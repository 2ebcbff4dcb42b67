/*
 * Builds the bottom-sheet pickers of the Orbe screens: a time of day on scrolling wheels, a
 * calendar date or a date range, and an alarm tone taken from the phone's sounds. Each sheet goes
 * through the private PickerSheet shell or OrbeBottomSheet and ends with the SheetActions row,
 * whose confirm button hands the result to the caller's callback. The wheels are LazyColumns with
 * snap flinging; each reads its centred index through derivedStateOf and pushes changes out with
 * snapshotFlow. Both date sheets share one state machine (mode 0 is the day grid, 1 the years, 2
 * the months) and the same two-tap range rule. The first date sheet keeps its state in
 * MutableState holders passed to DatePickerSheetContent and the top-level helpers, while the
 * second keeps it in local delegated variables. The tone sheet loads tones off the main thread and
 * keeps one Ringtone handle, which is stopped before each new preview and whenever the sheet
 * closes.
 */
package com.braretix.coachsante.ui.components

import android.content.Context
import android.media.Ringtone
import android.media.RingtoneManager
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.theme.CoachColors
import com.braretix.coachsante.ui.theme.CoachTokens
import com.braretix.coachsante.ui.theme.CoachType
import com.braretix.coachsante.ui.theme.Lucide
import com.braretix.coachsante.ui.theme.Radius
import java.time.LocalDate
import java.time.Month
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.roundToInt
import kotlin.text.substringBefore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Coquille commune des pickers : sheet modal (token `cardRaised`) portée par [CoachSheet],
 * insets de navigation. Le titre est en [com.braretix.coachsante.ui.theme.CoachType.section] ;
 * le contenu et la rangée « Annuler · Valider » sont fournis par l'appelant.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PickerSheet(
    title: String,
    onDismiss: () -> Unit,
    content: @Composable () -> Unit,
) {
    // With skipPartiallyExpanded the sheet opens straight to its full height, so the wheels, grids
    // and action row are never hidden behind a half-open state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    CoachSheet(onDismissRequest = onDismiss, sheetState = sheetState, containerColor = CoachColors.cardRaised) {
        // The bottom 16dp padding comes after navigationBarsPadding, so it is added inside the
        // system-bar inset and the action row keeps a gap above the navigation bar.
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp)
                .navigationBarsPadding().padding(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(
                title,
                style = CoachType.section,
                color = CoachColors.textPrimary,
            )
            // The caller's content emits straight into this Column, so spacedBy(16.dp) also
            // separates each child the caller adds, such as the two wheels and the action row.
            content()
        }
    }
}

/**
 * Picker d'heure bas de l'Orbe : colonnes heures / minutes en roulettes
 * scrollables ([TimeWheel]). [initialMinute] est le moment en minutes depuis minuit
 * (ex. 180 = 03:00), ramené dans la journée ; [onPick] reçoit le moment choisi en minutes.
 */
@Composable
fun OrbeTimePickerSheet(
    title: String,
    initialMinute: Int,
    onPick: (Int) -> Unit,
    onDismiss: () -> Unit,
) {
    // Double modulo brings any integer into 0..1439: 180 gives 180 (03:00), and -30 gives (-30 +
    // 1440) % 1440 = 1410, which is 23:30.
    val start = ((initialMinute % 1440) + 1440) % 1440
    // Hour and minute are held apart and are only combined on confirm; the wheels write into them
    // through their onChange callbacks.
    var hour by remember { mutableIntStateOf(start / 60) }
    // The minute keeps the exact start % 60 until the minute wheel reports a change. With 187 it
    // stays 7 while the wheel shows "05", because the wheel's start index is 7 / 5 = 1.
    var minute by remember { mutableIntStateOf(start % 60) }

    PickerSheet(title = title, onDismiss = onDismiss) {
        // The hour wheel has 24 two-digit labels, and its index is the hour itself.
        TimeWheel(
            items = (0..23).map { "%02d".format(it) },
            initial = start / 60,
            onChange = { hour = it },
        )
        // The minute wheel offers 12 labels in 5-minute steps; an index maps back by multiplying
        // by 5, so index 7 shows "35" and sets minute to 35.
        TimeWheel(
            items = (0..11).map { "%02d".format(it * 5) },
            initial = start % 60 / 5,
            onChange = { minute = it * 5 },
        )
        // The result is minutes since midnight: hour 3 and minute 0 give 180.
        SheetActions(onCancel = onDismiss, onConfirm = { onPick(hour * 60 + minute) })
    }
}

/** Roulette verticale : des items atténués de part et d'autre d'un item central. */
@Composable
private fun TimeWheel(
    items: List<String>,
    initial: Int,
    onChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val count = items.size
    // With 5 visible rows, half is 2. That is how many rows sit above and below the centre, and it
    // is also the largest distance used for styling.
    val half = WheelVisible / 2
    // Liste répétée pour un défilement quasi infini.
    val infinite = count * 100000
    // infinite / 2 equals count × 50000, which is a multiple of count, so the modulo term is 0 and
    // the start lands mid-list on a slot whose label is initial % count. For 24 hours and initial
    // 3 this gives 1,200,000 + 3 = 1,200,003.
    val start = infinite / 2 - (infinite / 2 % count) + (initial % count)
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = start)
    val snap = rememberSnapFlingBehavior(lazyListState = listState)
    // The top content padding is two rows tall, so the first visible item sits in the middle row,
    // and its index is treated as the centred value.
    val center by remember { derivedStateOf { listState.firstVisibleItemIndex } }
    // Le premier relevé ne notifie pas : la sélection initiale est déjà connue.
    var firstSample by remember { mutableStateOf(true) }
    // Keyed on listState, the collector starts once per wheel. snapshotFlow emits the current
    // index first, which the flag swallows, and then emits each new distinct index.
    LaunchedEffect(listState) {
        snapshotFlow { center }.collect {
            // The absolute index folds back into the label range: 1,200,027 % 24 = 3.
            if (firstSample) firstSample = false else onChange(it % count)
        }
    }
    // The wheel is WheelVisible rows tall, 5 × 44dp = 220dp.
    Row(
        modifier
            .fillMaxWidth()
            .height(WheelItemHeight * WheelVisible),
    ) {
        Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.Center) {
            LazyColumn(
                state = listState,
                flingBehavior = snap,
                contentPadding = PaddingValues(vertical = WheelItemHeight * half),
                modifier = Modifier.fillMaxWidth(),
            ) {
                // Only the items on screen are composed, so the huge item count costs no memory.
                // Labels repeat through i % count.
                items(infinite) { i ->
                    val distance =
                        (i - listState.firstVisibleItemIndex).absoluteValue.coerceAtMost(half)
                    Box(
                        Modifier.fillMaxWidth().height(WheelItemHeight),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            items[i % count],
                            style = if (distance == 0) CoachType.valueSmall
                            else CoachType.body,
                            color = when (distance) {
                                // The centre row is primary colour and large style, the rows just
                                // above and below are secondary, and the outer rows are a faded
                                // border colour.
                                0 -> CoachColors.textPrimary
                                1 -> CoachColors.textSecondary
                                else -> CoachColors.borderStrong.copy(alpha = 0.6f)
                            },
                        )
                    }
                }
            }
        }
    }
}

/**
 * These are the rows shown by TimeWheel; its height and padding derive from this count.
 */
private const val WheelVisible = 5
/**
 * This is the number of empty spacer rows WheelColumn puts before and after its values, so the
 * first and last values can reach the middle row.
 */
private const val WheelPad = 2
/**
 * This is the height of one wheel row. Every wheel height and scroll-offset calculation here
 * multiplies it.
 */
private val WheelItemHeight = 44.dp

// Feuille temporelle : deux roues (heures / minutes). `start` fournit l'heure initiale, en minutes depuis minuit.
@Composable
internal fun OrbeTimePickerSheetContent(
    onDismiss: () -> Unit,
    onPick: (minutesOfDay: Int) -> Unit,
    hourDelegate: MutableIntState,
    minuteDelegate: MutableIntState,
    start: Int,
) {
    // Reads and writes pass through the caller's MutableIntState, so the caller sees each wheel
    // change immediately, before confirm.
    var hour by hourDelegate
    var minute by minuteDelegate

    // Aperçu de l'heure choisie, en gros chiffres.
    Text(
        text = "%02d:%02d".format(hour, minute),
        color = CoachColors.textPrimary,
        style = CoachType.hero,
        modifier = Modifier.fillMaxWidth(),
        textAlign = TextAlign.Center,
    )

    // The 220dp box holds five wheel rows. The 44dp band is drawn first so it lies behind the
    // centred row of both wheels.
    Box(
        modifier = Modifier.fillMaxWidth().height(WheelItemHeight * 5),
        contentAlignment = Alignment.Center,
    ) {
        // Bandeau de sélection centré.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(WheelItemHeight)
                .background(Color.White.copy(alpha = 0.07f), Radius.small),
        )
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // start / 60 seeds the hour wheel; with start 615 it starts on 10, and the minute
            // wheel below starts on 615 % 60 = 15. The label becomes the wheel's content
            // description.
            WheelColumn(count = 24, initial = start / 60, onSelected = { hour = it }, modifier = Modifier.weight(1f), label = "heures")
            Text(":", color = CoachColors.textSecondary, style = CoachType.tileNumber)
            // The minute wheel runs over 0..59 with one-minute steps, unlike the 5-minute
            // TimeWheel.
            WheelColumn(count = 60, initial = start % 60, onSelected = { minute = it }, modifier = Modifier.weight(1f), label = "minutes")
        }
    }

    // The result is minutes since midnight: 10:15 gives 615.
    SheetActions(
        onCancel = onDismiss,
        onConfirm = {
            onPick(hour * 60 + minute)
        },
    )
}

/**
 * This is the window of WheelColumn in rows: 2 spacer rows, the centred value, and 2 more rows.
 */
private const val VisibleItems = 5

/**
 * Sélecteur chiffres 2×2 : deux grandes roues inertes (heures,
 * minutes). Tap sur une valeur = la sélectionner. Défilement avec inertie +
 * calage doux (snap) au numéro le plus proche ; les valeurs hors-centre se
 * voient se réduire en opacité et légèrement en échelle.
 */
@Composable
fun NumberPicker(
    hour: Int,
    minute: Int,
    onHourChange: (Int) -> Unit,
    onMinuteChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
    hourLabel: String,
    minuteLabel: String,
) {
    // The two wheels feed the caller's callbacks directly. hour and minute only seed the
    // remembered list state, so values passed later do not scroll the wheels.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(CoachTokens.Space2),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Pas de `weight(1f)` ici : chaque colonne garde sa largeur naturelle.
        WheelColumn(
            count = 24, initial = hour, onSelected = onHourChange,
            modifier = Modifier, label = hourLabel
        )
        // The separator sits between the two wheels and is vertically centred by the row.
        Text(
            text = ":",
            style = CoachType.heroNumber,
            color = CoachColors.textPrimary
        )
        // The minute column has 60 values, one per minute, with its own accessibility label.
        WheelColumn(
            count = 60, initial = minute, onSelected = onMinuteChange,
            modifier = Modifier, label = minuteLabel
        )
    }
}

/**
 * This is a finite snapping wheel over the values 0 until count, shown as two-digit text. It
 * reports the centred value to onSelected and scrolls to a value when it is tapped. count must be
 * at least 1, because coerceIn(0, count - 1) needs a non-empty range.
 */
@Composable
private fun WheelColumn(
    count: Int,
    initial: Int,
    onSelected: (Int) -> Unit,
    modifier: Modifier,
    label: String
) {
    // Les `count` valeurs sont encadrées de 2 espaceurs d'une ligne chacun, donc
    // l'index du premier élément visible est celui du chiffre centré.
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = initial.coerceIn(0, count - 1))
    // The snap fling settles on a whole row, so after a fling the offset returns to 0 and the
    // fractional centre becomes an integer.
    val flingBehavior = rememberSnapFlingBehavior(listState)
    val scope = rememberCoroutineScope()
    // One row is measured in pixels so that the scroll offset, which is in pixels, can be turned
    // into a fraction of a row.
    val itemPx = with(LocalDensity.current) { WheelItemHeight.toPx() }

    // Position centrale « fractionnaire » : sert à calculer l'opacité/échelle
    // selon la distance au centre visuel de la fenêtre.
    val centerIndex by remember {
        // The first index plus the row fraction gives the centre. For example, index 5 scrolled
        // 22px into a 44px row gives 5.5.
        derivedStateOf { listState.firstVisibleItemIndex + listState.firstVisibleItemScrollOffset / itemPx }
    }
    // Chiffre actuellement centré.
    val selected by remember { derivedStateOf { centerIndex.roundToInt().coerceIn(0, count - 1) } }

    // Notifie le parent à chaque changement de sélection.
    LaunchedEffect(listState) {
        // snapshotFlow emits the current value first, so onSelected also receives the initial
        // value as soon as the wheel appears, followed by each later distinct value.
        snapshotFlow { selected }.collect { onSelected(it) }
    }

    // The height shows VisibleItems rows, 5 × 44dp = 220dp. With WheelPad spacers on top, list
    // item k + 2 fills the middle row when item k is first.
    LazyColumn(
        state = listState,
        flingBehavior = flingBehavior,
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = modifier
            .height(WheelItemHeight * VisibleItems)
            .semantics { contentDescription = label }
    ) {
        // The two leading spacers shift the digits by two list positions, so digit 0 can reach the
        // middle row.
        items(WheelPad) { Spacer(Modifier.height(WheelItemHeight)) }
        // The digit index is its list index minus WheelPad. Tapping animates the list so that list
        // item `index` is first, which puts digit `index` in the middle row.
        items(count) { index ->
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(WheelItemHeight)
                    .graphicsLayer {
                        // The distance is read inside graphicsLayer, so scrolling only redraws the
                        // layer. Alpha drops 0.32 per row: 1.0, 0.68, 0.36, then 0.04 floored to
                        // 0.12. Scale drops 0.08 per row: 1.0, 0.92, 0.84, then 0.76 raised to
                        // 0.80.
                        val distance = abs(index - centerIndex)
                        // Opacité décroissante quand on s'éloigne du centre.
                        alpha = (1f - 0.32f * distance).coerceIn(0.12f, 1f)
                        val s = (1f - 0.08f * distance).coerceIn(0.80f, 1f)
                        scaleX = s
                        scaleY = s
                    }
                    .coachClickable(haptic = false) { scope.launch { listState.animateScrollToItem(index) } },
                contentAlignment = Alignment.Center
            ) {
                // The value is zero-padded to two digits, so 7 shows as "07".
                Text(
                    text = String.format("%02d", index),
                    // Le chiffre centré prend la couleur principale, les autres
                    // la couleur secondaire, en plus de l'estompage par
                    // graphicsLayer.alpha.
                    color = if (index == selected) CoachColors.textPrimary else CoachColors.textSecondary,
                    style = CoachType.tileNumber
                )
            }
        }
        // The trailing spacers let the last value, count - 1, scroll up to the middle row.
        items(WheelPad) { Spacer(Modifier.height(WheelItemHeight)) }
    }
}

/**
 * This is the date sheet in PickerSheet form. It accepts two names for most parameters, resolves
 * them, clamps the start date into min..max, and hands its remembered states to
 * DatePickerSheetContent. Range mode is on only when a range callback is supplied, and the range
 * ends are seeded from range or dateRange.
 */
@Composable
fun OrbeDatePickerSheet(
    title: String,
    initial: LocalDate = LocalDate.now(),
    onPick: (LocalDate) -> Unit = {},
    onDismiss: () -> Unit,
    min: LocalDate? = null,
    max: LocalDate? = null,
    dayValue: ((LocalDate) -> String?)? = null,
    range: Pair<LocalDate, LocalDate>? = null,
    onPickRange: ((LocalDate, LocalDate) -> Unit)? = null,
    // Autres noms des appelants : selected pour initial, onSelect pour onPick, maxDate/monthYearMax
    // pour max, valueLabel pour dayValue, dateRange pour range, onDateRangePick pour onPickRange.
    selected: LocalDate? = null,
    onSelect: ((LocalDate) -> Unit)? = null,
    maxDate: LocalDate? = null,
    monthYearMax: LocalDate? = null,
    valueLabel: ((LocalDate) -> String?)? = null,
    dateRange: Pair<LocalDate, LocalDate>? = null,
    onDateRangePick: ((LocalDate, LocalDate) -> Unit)? = null,
) {
    // Each alternative name wins over the main one when it is non-null. For max the order is max,
    // then maxDate, then monthYearMax.
    val initial = selected ?: initial
    val onPick = onSelect ?: onPick
    val max = max ?: maxDate ?: monthYearMax
    val dayValue = dayValue ?: valueLabel
    val range = range ?: dateRange
    val onPickRange = onPickRange ?: onDateRangePick
    // Début et fin de la plage en cours de sélection, initialisés depuis `range`.
    val rStart = remember { mutableStateOf<LocalDate?>(range?.first) }
    val rEnd = remember { mutableStateOf<LocalDate?>(range?.second) }
    // This short French format is used only in the range summary and gives a day number plus an
    // abbreviated month.
    val dayFmt = remember { DateTimeFormatter.ofPattern("d MMM", Locale.FRENCH) }

    // Jour compris dans les bornes [min ; max].
    fun inBounds(d: LocalDate): Boolean =
        (min == null || !d.isBefore(min))
            && (max == null || !d.isAfter(max))

    // min is tested first: a start before min becomes min, a start after max becomes max, and
    // otherwise the start is kept.
    val clampedInitial = when {
        min != null && initial.isBefore(min) -> min
        max != null && initial.isAfter(max) -> max
        else -> initial
    }
    // This is remembered without keys, so later changes to initial or the bounds do not reset the
    // selection while the sheet stays composed.
    val selected = remember { mutableStateOf(clampedInitial) }
    val month = remember { mutableStateOf(YearMonth.from(clampedInitial)) }
    // Today is fixed at the first composition; it drives the today highlight and the default year
    // span.
    val today = remember { LocalDate.now() }

    // The previous arrow is enabled while the shown month is after min's month, and the next arrow
    // while it is before max's month.
    val canPrev = min == null || month.value.isAfter(YearMonth.from(min))
    val canNext = max == null || month.value.isBefore(YearMonth.from(max))

    // 0 shows the day grid, 1 the year grid and 2 the month grid; a tap on the title toggles
    // between 0 and 1.
    val mode = remember { mutableStateOf(0) }
    // Un mois n'est valide que s'il a au moins un jour dans les bornes.
    fun monthOk(ym: YearMonth): Boolean =
        (min == null || !ym.isBefore(YearMonth.from(min)))
            && (max == null || !ym.isAfter(YearMonth.from(max)))

    // Mode plage uniquement quand l'appelant a fourni onPickRange.
    val rangeMode = onPickRange != null
    // The mutable holders are passed down rather than their values, so DatePickerSheetContent and
    // the helper functions can write them back.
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

/**
 * Corps du sélecteur de date à titre : en-tête du mois (toucher = années, puis mois), grille du mois,
 * résumé de la plage et boutons. Les états sont ceux de l'appelant ; les jours hors [min]..[max]
 * sont grisés.
 */
@Composable
private fun DatePickerSheetContent(
    max: LocalDate?,
    today: LocalDate,
    min: LocalDate?,
    rangeMode: Boolean,
    dayFmt: DateTimeFormatter,
    onDismiss: () -> Unit,
    onPickRange: ((LocalDate, LocalDate) -> Unit)?,
    onPick: (LocalDate) -> Unit,
    canPrev: Boolean,
    canNext: Boolean,
    mode: MutableState<Int>,
    month: MutableState<YearMonth>,
    rStart: MutableState<LocalDate?>,
    rEnd: MutableState<LocalDate?>,
    dayValue: ((LocalDate) -> String?)?,
    selected: MutableState<LocalDate>,
) {
    // The shown month is read once per recomposition. The arrow lambdas use this copy to step one
    // month back or forward.
    val ym = month.value
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The title tap goes to the year grid from the day grid, and from either grid back to the
        // day grid.
        Text(
            text = when (mode.value) {
                1 -> "Année"
                2 -> "${ym.year} · mois"
                else -> MonthTitle.format(ym).replaceFirstChar { it.titlecase(Locale.FRENCH) }
            },
            color = CoachColors.textPrimary,
            style = CoachType.cardTitle.copy(fontWeight = FontWeight.SemiBold),
            modifier = Modifier.weight(1f).clip(RoundedCornerShape(12.dp))
                .coachClickable { mode.value = if (mode.value == 0) 1 else 0 }
                .semantics { contentDescription = "Choisir le mois et l'année" }
                .padding(vertical = 6.dp),
        )
        // The month arrows appear only on the day grid.
        if (mode.value == 0) {
            MonthArrow(Lucide.chevronLeft, "Mois précédent", canPrev) { month.value = ym.minusMonths(1) }
            Spacer(Modifier.width(8.dp))
            MonthArrow(Lucide.chevronRight, "Mois suivant", canNext) { month.value = ym.plusMonths(1) }
        }
    }
    when (mode.value) {
        1 -> {
            // The years run downward from max's year, or today + 5, to min's year, or today - 100.
            // With no bounds this is 106 years.
            val years = ((max?.year ?: (today.year + 5)) downTo (min?.year ?: (today.year - 100))).toList()
            Column(Modifier.fillMaxWidth().heightIn(max = 300.dp).verticalScroll(rememberScrollState())) {
                // Rows of four: 106 years make 26 full rows plus a row of two, which is filled
                // with two empty weighted spacers.
                years.chunked(4).forEach { row ->
                    Row(Modifier.fillMaxWidth()) {
                        row.forEach { y ->
                            PeriodCell("$y", y == ym.year, true, Modifier.weight(1f)) { selectYearMode(y, min, max, month, mode) }
                        }
                        // The spacers keep cells in a short last row at a quarter width each
                        // instead of stretching.
                        repeat(4 - row.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
        }
        // The month grid is four rows of three for the shown year.
        2 -> Column(Modifier.fillMaxWidth()) {
            (1..12).chunked(3).forEach { row ->
                Row(Modifier.fillMaxWidth()) {
                    row.forEach { m ->
                        val cell = YearMonth.of(ym.year, m)
                        // A month is enabled when it lies within min's month and max's month
                        // inclusive.
                        val ok = (min == null || !cell.isBefore(YearMonth.from(min))) &&
                            (max == null || !cell.isAfter(YearMonth.from(max)))
                        val name = Month.of(m).getDisplayName(TextStyle.SHORT, Locale.FRENCH)
                            .replaceFirstChar { it.titlecase(Locale.FRENCH) }
                        // Picking a month shows it and returns to the day grid through
                        // selectMonthMode.
                        PeriodCell(name, m == ym.monthValue, ok, Modifier.weight(1f)) { selectMonthMode(cell, month, mode) }
                    }
                }
            }
        }
        else -> Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // The weekday letters start on Monday to match the leading blank count below.
            Row(Modifier.fillMaxWidth()) {
                WeekLetters.forEach {
                    Text(it, Modifier.weight(1f), color = CoachColors.textTertiary, style = CoachType.micro, textAlign = TextAlign.Center)
                }
            }
            // Monday-first: a month starting on a Wednesday leaves 2 blank cells.
            val leading = ym.atDay(1).dayOfWeek.value - 1
            // The rows are the ceiling of (blank cells + days) / 7: a 31-day month starting on a
            // Sunday has 6 blanks, and (6 + 31 + 6) / 7 gives 6 rows.
            for (row in 0 until (leading + ym.lengthOfMonth() + 6) / 7) {
                Row(Modifier.fillMaxWidth()) {
                    for (col in 0 until 7) {
                        // The cell holds day number n; with 2 leading blanks, row 0 col 2 is day
                        // 1, and cells outside 1..length stay empty.
                        val n = row * 7 + col - leading + 1
                        val day = if (n in 1..ym.lengthOfMonth()) ym.atDay(n) else null
                        // These are the current range ends; a is null until the first tap and b
                        // stays null until a second tap.
                        val a = rStart.value
                        val b = rEnd.value
                        // Band behind the days between the two ends of a range, as in the other sheet.
                        val inBetween = rangeMode && day != null && a != null && b != null && a != b &&
                            !day.isBefore(a) && !day.isAfter(b)
                        // The range band uses the accent colour at 22% opacity.
                        val shade = CoachColors.accent.copy(alpha = 0.22f)
                        Box(
                            Modifier.weight(1f).drawBehind {
                                if (inBetween) {
                                    val left = if (day == a) size.width / 2f else 0f
                                    val right = if (day == b) size.width / 2f else size.width
                                    drawRect(shade, Offset(left, size.height * 0.1f), Size(right - left, size.height * 0.8f))
                                }
                            }.padding(3.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            if (day != null) {
                                // In range mode both ends show as selected; otherwise only the
                                // single selected day does.
                                DayCell(
                                    date = day,
                                    selected = if (rangeMode) day == a || day == b else day == selected.value,
                                    today = day == today,
                                    inBounds = (min == null || !day.isBefore(min)) && (max == null || !day.isAfter(max)),
                                    label = dayValue?.invoke(day),
                                    onClick = { onDayPicked(rangeMode, day, a, b, selected, rStart, rEnd) },
                                )
                            }
                        }
                    }
                }
            }
        }
    }
    // The summary tracks the two-tap progress: no start yet, a start only, or both ends.
    if (rangeMode) {
        val a = rStart.value
        val b = rEnd.value
        // The day count is inclusive: from the 3rd to the 9th, DAYS.between gives 6, and adding 1
        // gives 7.
        val summary = when {
            a == null -> "Touche le premier jour."
            b == null -> "Du ${dayFmt.format(a)} : touche maintenant le dernier jour (ou valide pour un seul jour)."
            else -> "Du ${dayFmt.format(a)} au ${dayFmt.format(b)} · ${ChronoUnit.DAYS.between(a, b) + 1} jours"
        }
        Text(summary, color = CoachColors.textSecondary, style = CoachType.caption)
    }
    // In range mode, confirm stays disabled until a first day is tapped. A lone start is confirmed
    // as a one-day range.
    SheetActions(
        onCancel = onDismiss,
        onConfirm = { confirmSelection(rangeMode, onPick, onPickRange, rStart, rEnd, selected) },
        confirmEnabled = !rangeMode || rStart.value != null,
    )
}

/** Case d'année ou de mois : pastille accent si sélectionnée, atténuée hors bornes. */
@Composable
private fun PeriodCell(text: String, selected: Boolean, enabled: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // The clip comes before alpha and background, so the rounded pill and its 0.3 fading both
    // apply to the background too.
    Box(
        modifier.height(48.dp).padding(4.dp).clip(RoundedCornerShape(50))
            .alpha(if (enabled) 1f else 0.3f)
            .background(if (selected) CoachColors.accent else Color.Transparent)
            .coachClickable(enabled = enabled, role = Role.RadioButton, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            color = if (selected) CoachColors.onAccent else CoachColors.textPrimary,
            style = CoachType.number.copy(fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal),
        )
    }
}

/**
 * These are the weekday initials from Monday to Sunday, matching dayOfWeek.value - 1 as the column
 * index.
 */
private val WeekLetters = listOf("L", "M", "M", "J", "V", "S", "D")

/**
 * The French month name comes out in lowercase, so callers titlecase its first character.
 */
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
    // When hidden, the sheet composes nothing, so its remembered range ends and mode start fresh
    // on the next show.
    if (!visible) return
    val today = LocalDate.now()
    // The long French format gives weekday, day, month and year in the range summary.
    val dayFmt = DateTimeFormatter.ofPattern("EEEE d MMMM yyyy", Locale.FRENCH)

    fun inBounds(date: LocalDate): Boolean =
        (min == null || !date.isBefore(min)) && (max == null || !date.isAfter(max))

    fun monthOk(ym: YearMonth): Boolean =
        (min == null || !ym.isBefore(YearMonth.from(min))) && (max == null || !ym.isAfter(YearMonth.from(max)))

    // The shown month starts at initialDate's month, or today's, and resets when initialDate
    // changes.
    var month by remember(initialDate) {
        mutableStateOf(YearMonth.from(initialDate ?: today))
    }
    // The selection may be null when no initialDate is given; confirm then calls nothing.
    var selected by remember(initialDate) { mutableStateOf(initialDate) }
    // Mode plage : premier jour puis dernier (null tant qu'ils ne sont pas touchés).
    var rStart by remember(visible) { mutableStateOf<LocalDate?>(null) }
    // Both range ends start null each time the sheet is shown.
    var rEnd by remember(visible) { mutableStateOf<LocalDate?>(null) }
    // 0 = grille du mois · 1 = grille des années · 2 = grille des mois (toucher le titre pour basculer).
    var mode by remember { mutableStateOf(0) }
    // An arrow is enabled only when the neighbouring month still overlaps min..max according to
    // monthOk.
    val canPrev = monthOk(month.minusMonths(1))
    val canNext = monthOk(month.plusMonths(1))

    // In inline mode the header is hidden and the content is laid out in place; fieldTrailing goes
    // to the sheet's trailing slot.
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
            // The whole title row is one tap target that toggles between the day grid and the year
            // grid, with a chevron showing the direction.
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

        // This year grid matches the other date sheet, but it uses fixed 48dp rows so the scroll
        // position of the current year can be computed.
        if (mode == 1) {
            // Grille des années par rangées de 4 (année affichée sélectionnée) ; autoscroll centré sur celle-ci.
            val maxYear = max?.year ?: (today.year + 5)
            val minYear = min?.year ?: (today.year - 100)
            // The years run from max's year, or today + 5, down to min's year, or today - 100.
            val years = (maxYear downTo minYear).toList()
            val scroll = rememberScrollState()
            val rowH = 48
            val density = LocalDensity.current
            // The Unit key runs this once each time the year grid enters composition, that is,
            // each time mode becomes 1.
            LaunchedEffect(Unit) {
                val index = years.indexOf(month.year)
                if (index >= 0) {
                    val rowPx = with(density) { rowH.dp.toPx() }
                    val viewportPx = with(density) { 300.dp.toPx() }
                    // The row top is row × rowPx. Subtracting half the leftover viewport centres
                    // the row: at index 50 the row is 12, 12 × 48 = 576dp, minus (300 - 48) / 2 =
                    // 126dp, gives 450dp. The result is floored at 0 for the first rows.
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
                                        // If the shown month of the tapped year falls before min's
                                        // month, it moves up to min's month.
                                        if (min != null && target.isBefore(YearMonth.from(min))) target = YearMonth.from(min)
                                        // If it falls after max's month, it moves down to max's
                                        // month.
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
                        repeat(4 - row.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
        } else if (mode == 2) {
            // Grille des mois (1..12) de l'année affichée ; le mois courant surligné.
            val monthNames = Month.entries.map {
                // The twelve short French month names are titlecased and indexed by m - 1.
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
                            // Months outside the bounds are faded to 0.3 and cannot be tapped.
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
                // The grid starts on Monday: dayOfWeek.value runs from 1 for Monday to 7 for
                // Sunday, so a Wednesday start gives 2 blank cells.
                val firstOfMonth = month.atDay(1)
                val leading = firstOfMonth.dayOfWeek.value - 1 // lundi = 0
                val totalCells = leading + month.lengthOfMonth()
                // This rounds up to whole weeks: 2 blanks plus 30 days gives 32 cells and (32 + 6)
                // / 7 = 5 rows.
                val rows = (totalCells + 6) / 7
                for (row in 0 until rows) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.Top,
                    ) {
                    for (col in 0 until 7) {
                        val dayNum = row * 7 + col - leading + 1
                        val day = if (dayNum in 1..month.lengthOfMonth()) {
                            month.atDay(dayNum)
                        } else {
                            null
                        }
                        // Zone de plage entre les extrémités tapées : bande teintée derrière les jours intermédiaires.
                        val a = rStart
                        val b = rEnd
                        // The band is shown only for a two-day-or-longer range, because a == b is
                        // excluded; ends are inclusive.
                        val inBetween = rangeMode &&
                                day != null && a != null && b != null && a != b &&
                                !day.isBefore(a) && !day.isAfter(b)
                        val rangeShade = CoachColors.accent.copy(alpha = 0.22f)
                        // aspectRatio(1f) makes each cell square, so the band's 10% to 90% height
                        // follows the cell width.
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .aspectRatio(1f)
                                .drawBehind {
                                    if (inBetween) {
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
                                            // With no start yet, or with a finished range, a tap
                                            // begins a new range at that day and clears the end.
                                            if (a == null || b != null) {
                                                rStart = day
                                                rEnd = null
                                            } else if (day.isBefore(a)) {
                                                // A second tap before the start swaps the roles: if
                                                // the start is the 10th and the 5th is tapped, the
                                                // range becomes the 5th to the 10th.
                                                rStart = day
                                                rEnd = a
                                            } else {
                                                // Otherwise the tapped day becomes the end; tapping
                                                // the start again gives a one-day range with a == b.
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

        // The summary tracks the two-tap progress and uses the long date format.
        if (rangeMode) {
            val a = rStart
            val b = rEnd
            val summary = when {
                a == null -> "Touche le premier jour."
                b == null -> "Du ${dayFmt.format(a)} : touche maintenant le dernier jour (ou valide pour un seul jour)."
                else -> {
                    // The count is inclusive of both ends, so the same day twice gives 1.
                    val days = ChronoUnit.DAYS.between(a, b) + 1
                    "Du ${dayFmt.format(a)} au ${dayFmt.format(b)} · $days jours"
                }
            }
            Text(summary, color = CoachColors.textSecondary, style = CoachType.caption)
        }

        SheetActions(
            onCancel = onDismiss,
            onConfirm = {
                if (rangeMode) {
                    val start = rStart
                    // Without a second tap the end falls back to the start and a one-day range is
                    // sent. Nothing is sent when onPickRange is null.
                    if (start != null) onPickRange?.invoke(start, rEnd ?: start)
                } else {
                    // A null selection sends nothing and leaves the sheet open.
                    selected?.let(onPick)
                }
            },
            confirmEnabled = !rangeMode || rStart != null,
        )
    }
}

/**
 * This is a round 32dp arrow button. Its tint animates between secondary and tertiary as it is
 * enabled or disabled, and its description goes to accessibility semantics.
 */
@Composable
private fun MonthArrow(
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    description: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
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

/**
 * This is one calendar day: the number, an optional caption below it, and a background and text
 * colour chosen by state. It can be tapped only when inBounds is true, which keeps both range ends
 * inside min..max.
 */
@Composable
private fun DayCell(
    date: LocalDate,
    selected: Boolean,
    today: Boolean,
    inBounds: Boolean,
    label: String? = null,
    onClick: () -> Unit,
) {
    // The background gives selection priority over today, and it animates when either changes.
    val bg by animateColorAsState(
        when {
            selected -> CoachColors.accent
            today -> CoachColors.glassTint
            else -> Color.Transparent
        },
        label = "DayBg",
    )
    // The text colour checks selected, then today, then bounds; days out of bounds use the
    // tertiary colour.
    val fg = when {
        selected -> CoachColors.onAccent
        today -> CoachColors.accent
        inBounds -> CoachColors.textPrimary
        else -> CoachColors.textTertiary
    }
    // Lecture dédiée de la cellule pour l'accessibilité.
    val weekday = date.format(DateTimeFormatter.ofPattern("EEEE", Locale.FRENCH))
    // The spoken label is the weekday, day number, month and year. It then adds today, a caption's
    // presence as "réservé", selection, and "libre" for any in-bounds day.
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
        // When there is no caption an empty line is still laid out, so cells with and without
        // captions keep the same height.
        Text(
            text = label ?: "",
            style = CoachType.micro,
            color = if (label != null) CoachColors.danger else CoachColors.textTertiary,
            maxLines = 1,
        )
    }
}

/**
 * This is the closing row shared by every sheet: "Annuler" calls onCancel and "Choisir" calls
 * onConfirm when confirmEnabled is true. The row is right-aligned, and FlowRow moves the buttons
 * onto a second line, 8dp apart, when the width runs short.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SheetActions(onCancel: () -> Unit, onConfirm: () -> Unit, confirmEnabled: Boolean = true) {
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.End,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        OutlinedButton(
            onClick = onCancel,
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

/** Applique la sélection d'une année : garde le mois courant, clampé dans [min, max]. */
private fun selectYearMode(
    y: Int,
    min: LocalDate?,
    max: LocalDate?,
    currentMonth: MutableState<YearMonth>,
    mode: MutableState<Int>,
) {
    // This keeps the shown month number in the new year, then pulls it up to min's month or down
    // to max's month.
    var ym = YearMonth.of(y, currentMonth.value.monthValue)
    if (min != null && ym.isBefore(YearMonth.from(min))) ym = YearMonth.from(min)
    if (max != null && ym.isAfter(YearMonth.from(max))) ym = YearMonth.from(max)
    currentMonth.value = ym
    // After a year is picked, the month grid of that year opens.
    mode.value = 2
}

/**
 * This shows the picked month and returns to the day grid.
 */
private fun selectMonthMode(
    targetMonth: YearMonth,
    currentMonth: MutableState<YearMonth>,
    mode: MutableState<Int>,
) {
    currentMonth.value = targetMonth
    mode.value = 0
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
    // In single mode a tap just replaces the selected day.
    if (!period) {
        selected.value = d
        return
    }
    // With no start, or with both ends already set, the tap starts a new range and clears the end.
    if (rangeStart == null || rangeEnd != null) {
        pickingStart.value = d
        pickingEnd.value = null
    } else if (d.isBefore(rangeStart)) {
        // A day before the start becomes the new start, and the old start becomes the end.
        pickingStart.value = d
        pickingEnd.value = rangeStart
    } else {
        // A day on or after the start closes the range; tapping the start itself gives a one-day
        // range.
        pickingEnd.value = d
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
        // In single mode the current day is always sent, because selected is non-null here.
        onDate(selected.value)
        return
    }
    val rangeStart = selectedOrPendingStart.value
    if (rangeStart != null && onDateRange != null) {
        // A missing end makes a one-day range. Nothing is sent when no start exists or no range
        // callback is given.
        onDateRange(rangeStart, pendingEnd.value ?: rangeStart)
    }
}

/**
 * This lists the alarm tones from RingtoneManager's cursor, skipping rows with no title or no URI,
 * and keeps the first entry of each URI. Any exception gives an empty list.
 */
private fun loadAlarmTones(context: Context): List<AlarmTone> = runCatching {
    val manager = RingtoneManager(context).apply { setType(RingtoneManager.TYPE_ALARM) }
    val cursor = manager.cursor
    buildList {
        while (cursor.moveToNext()) {
            // continue skips only this row and leaves the cursor loop running.
            val title = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX) ?: continue
            val uri = manager.getRingtoneUri(cursor.position) ?: continue
            // The URI is stored as text so that it can be compared and passed to callers as a
            // string.
            add(AlarmTone(title, uri.toString()))
        }
    }.distinctBy { it.uri }
}.getOrDefault(emptyList())

// Compares tone URIs while ignoring any query part
private fun sameTone(a: String?, b: String?): Boolean =
    a?.substringBefore('?') == b?.substringBefore('?')

/**
 * Sélecteur de sonnerie à partir des sonneries du téléphone
 * (`ALARM` puis `RINGTONE`), dédupliquées par URI. `current` est l'URI de la
 * sonnerie déjà choisie. Un tap joue l'aperçu ; la validation retourne l'URI.
 */
@Composable
fun RingtoneListSheet(
    current: String?,
    onPick: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // This context is used to load tone titles, resolve the current tone and play previews.
    val context = LocalContext.current
    // The value stays null while loading, which shows the loading row. The tone list is built on
    // Dispatchers.IO.
    val tones by produceState<List<AlarmTone>?>(null) {
        value = withContext(Dispatchers.IO) { loadTones(context) }
    }
    // null stands for the phone's default tone; otherwise this is the URI string of the chosen
    // tone.
    var selected by remember { mutableStateOf(current) }
    // Une seule sonnerie joue à la fois : on réutilise ce handle pour bien
    // arrêter la précédente avant d'en lancer une autre (évite l'enchevêtrement).
    val playing = remember { mutableStateOf<Ringtone?>(null) }
    // Coupe l'aperçu quand la feuille quitte la composition.
    DisposableEffect(Unit) { onDispose { playing.value?.stop() } }

    // Si la sonnerie actuelle ne fait pas partie de la liste, on l'ajoute
    // explicitement pour qu'elle reste visible.
    val extra = remember(tones) {
        // This is null while loading, when there is no current tone, or when a listed tone matches
        // it ignoring the query part. Otherwise it builds an extra row whose title is looked up
        // from the URI, with a fixed fallback.
        if (tones == null || current == null || tones!!.any { sameTone(it.uri, current) }) null
        else {
            val title = runCatching {
                android.media.RingtoneManager
                    .getRingtone(context, android.net.Uri.parse(current))
                    ?.getTitle(context)
            }.getOrNull()
            AlarmTone(title ?: "Sonnerie actuelle", current)
        }
    }

    // This stops the running preview first, so two tones never play over each other.
    fun preview(uri: String?) {
        playing.value?.stop()
        // A null URI previews the system default alarm tone.
        val target = uri?.let { android.net.Uri.parse(it) }
            ?: android.media.RingtoneManager.getDefaultUri(
                android.media.RingtoneManager.TYPE_ALARM
            )
        // The handle is replaced even when lookup fails, and then holds null. Alarm usage routes
        // the preview through the alarm audio stream, and a failed play() is ignored.
        playing.value = target?.let {
            runCatching {
                android.media.RingtoneManager.getRingtone(context, it)
            }.getOrNull()?.apply {
                audioAttributes = android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_ALARM)
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
                runCatching { play() }
            }
        }
    }

    // Dismissing by swipe or a tap outside also stops the preview before the caller is told.
    PickerSheet(title = "Sonnerie", onDismiss = { playing.value?.stop(); onDismiss() }) {
        LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 420.dp)) {
            // The default row is checked when nothing specific is selected.
            item {
                ToneRow(
                    title = "Sonnerie par défaut du téléphone",
                    checked = selected == null,
                    onClick = { selected = null; preview(null) },
                )
            }
            // The current tone appears only when it is missing from the loaded list, so it stays
            // selectable.
            if (extra != null) {
                item {
                    ToneRow(
                        title = "${extra.title} (actuelle)",
                        checked = sameTone(selected, extra.uri),
                        onClick = { selected = extra.uri; preview(extra.uri) },
                    )
                }
            }
            // While tones is null a single loading row replaces the list.
            if (tones == null) {
                item {
                    Text(
                        "Chargement des sonneries…",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(16.dp),
                    )
                }
            } else {
                // Keys are the tone URIs, which loadTones makes unique; the extra row has no key
                // and is never one of these tones.
                items(tones!!.size, key = { i -> tones!![i].uri }) { i ->
                    val tone = tones!![i]
                    ToneRow(
                        title = tone.title,
                        checked = sameTone(selected, tone.uri),
                        onClick = { selected = tone.uri; preview(tone.uri) },
                    )
                }
            }
        }
        // Cancel and confirm both stop the preview. A null selection, the default row, reaches
        // onPick as an empty string.
        SheetActions(onCancel = { playing.value?.stop(); onDismiss() }, onConfirm = {
            // null = sonnerie par défaut.
            playing.value?.stop()
            onPick(selected ?: "")
        })
    }
}

/** Charge les sonneries ALARM puis RINGTONE, sans doublon d'URI. */
private fun loadTones(context: android.content.Context): List<AlarmTone> {
    // Tones are gathered in order, alarms first, so when a URI appears in both lists the alarm
    // entry and its "Alarme" title are kept.
    val out = mutableListOf<AlarmTone>()
    listOf(
        android.media.RingtoneManager.TYPE_ALARM,
        android.media.RingtoneManager.TYPE_RINGTONE,
    ).forEach { type ->
        val manager = android.media.RingtoneManager(context)
        // Each type gets its own manager, because the cursor lists only the type set on that
        // manager.
        manager.setType(type)
        val cursor = manager.cursor
        while (cursor.moveToNext()) {
            val pos = cursor.position
            // The URI string is both the duplicate check and the list key.
            val uri = manager.getRingtoneUri(pos).toString()
            // Le titre mentionne le type de sonnerie.
            val kind = if (type == android.media.RingtoneManager.TYPE_ALARM) "Alarme" else "Sonnerie"
            // The title gets a type prefix and the " · " separator, which the sort later strips.
            val title = "$kind · " + manager.getRingtone(pos).getTitle(context)
            // Only the first entry of each URI is kept.
            if (out.none { it.uri == uri }) out += AlarmTone(title, uri)
        }
        // The cursor is closed after each type, before the next manager is created.
        cursor.close()
    }
    // Ordre alphabétique sur le nom, sans le préfixe de type.
    return out.sortedBy { it.title.lowercase().substringAfter(" · ") }
}

/** Ligne de sélection d'une sonnerie : titre de la sonnerie (ellipsisé) + check si sélectionnée. */
@Composable
private fun ToneRow(
    title: String,
    checked: Boolean,
    onClick: () -> Unit
) {
    // This is a full-width row at least 52dp tall that is tapped like a radio button; the checked
    // row gets a light tinted rounded background.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .background(
                color = if (checked) {
                    O.w(Color.White.copy(alpha = 0.06f))
                } else {
                    Color.Transparent
                },
                shape = Radius.small
            )
            .coachClickable(role = Role.RadioButton, onClick = onClick)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Long tone names are cut to one line with an ellipsis, and the weight leaves room for the
        // check icon.
        Text(
            text = title,
            style = if (checked) CoachType.bodyStrong else CoachType.body,
            color = CoachColors.textPrimary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f)
        )
        // The check icon appears only on the selected row and is announced as "Sélectionnée".
        if (checked) {
            Icon(
                imageVector = Lucide.check,
                contentDescription = "Sélectionnée",
                modifier = Modifier.size(20.dp),
                tint = CoachColors.textPrimary
            )
        }
    }
}
