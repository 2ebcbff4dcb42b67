package com.braretix.coachsante.ui.components

import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.ui.theme.CoachColors
import com.braretix.coachsante.ui.theme.CoachType
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.absoluteValue

/** Boutons bas d'un picker : Annuler (secondaire) puis Valider (principal). */
@Composable
private fun SheetActions(
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
    confirmEnabled: Boolean = true,
) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        SecondaryButton("Annuler", onCancel, Modifier.weight(1f).heightIn(min = 48.dp))
        PrimaryButton("Valider", onConfirm, Modifier.weight(1f), enabled = confirmEnabled)
    }
}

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
    // Opens fully expanded, with no half-open state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    CoachSheet(onDismiss = onDismiss, state = sheetState, containerColor = CoachColors.cardRaised) {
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
    // Brings any integer into 0..1439, negatives included: -60 gives 1380 (23:00) and 1500 gives
    // 60 (01:00).
    val start = ((initialMinute % 1440) + 1440) % 1440
    var hour by remember { mutableIntStateOf(start / 60) }
    // Keeps the exact minute until the minute wheel reports a change, so confirming without
    // touching it returns the initial moment unchanged, even if it is not a multiple of 5.
    var minute by remember { mutableIntStateOf(start % 60) }

    PickerSheet(title = title, onDismiss = onDismiss) {
        TimeWheel(
            items = (0..23).map { "%02d".format(it) },
            initial = start / 60,
            onChange = { hour = it },
        )
        TimeWheel(
            items = (0..11).map { "%02d".format(it * 5) },
            initial = start % 60 / 5,
            onChange = { minute = it * 5 },
        )
        // Example: hour 3 and minute 15 give 195.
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
    val half = WheelVisible / 2
    // Liste répétée pour un défilement quasi infini.
    val infinite = count * 100000
    // Starts near the middle of the repeated list on an index that is a multiple of count, so the
    // index modulo count equals the initial index. With 24 items the list has 2,400,000 rows, and
    // 1,200,000 + initial is used.
    val start = infinite / 2 - (infinite / 2 % count) + (initial % count)
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = start)
    val snap = rememberSnapFlingBehavior(lazyListState = listState)
    // derivedStateOf only notifies when the index changes, not on every scroll pixel.
    val center by remember { derivedStateOf { listState.firstVisibleItemIndex + half } }
    // Le premier relevé ne notifie pas : la sélection initiale est déjà connue.
    var firstSample by remember { mutableStateOf(true) }
    // Keyed on listState, so a single collector stays alive for as long as this list state.
    LaunchedEffect(listState) {
        snapshotFlow { center }.collect {
            // Passes the item index modulo count, not the label; the caller converts it, for
            // example minute = index * 5.
            if (firstSample) firstSample = false else onChange(it % count)
        }
    }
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
                items(infinite) { i ->
                    val distance =
                        (i - (listState.firstVisibleItemIndex + half)).absoluteValue.coerceAtMost(half)
                    Box(
                        Modifier.fillMaxWidth().height(WheelItemHeight),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            items[i % count],
                            style = if (distance == 0) CoachType.valueSmall
                            else CoachType.body,
                            color = when (distance) {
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

private const val WheelVisible = 5
private const val WheelPad = 2
private val WheelItemHeight = 44.dp
private val MonthTitle = DateTimeFormatter.ofPattern("MMMM yyyy", Locale.FRENCH)
private val WeekLetters = listOf("L", "M", "M", "J", "V", "S", "D")
