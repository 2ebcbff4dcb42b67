package com.braretix.coachsante.ui.components

import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.ui.theme.CoachColors
import com.braretix.coachsante.ui.theme.CoachTokens
import com.braretix.coachsante.ui.theme.CoachType
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.roundToInt

/** Hauteur d'une ligne de roue. */
private val WheelItemHeight = 44.dp
/**
 * Must stay odd and match the 2 spacers on each side: (5 - 1) / 2 = 2 rows above and below the
 * centred value.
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
        Text(
            text = ":",
            style = CoachType.heroNumber,
            color = CoachColors.textPrimary
        )
        WheelColumn(
            count = 60, initial = minute, onSelected = onMinuteChange,
            modifier = Modifier, label = minuteLabel
        )
    }
}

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
    // Snapping lands on a row edge, so the scroll offset settles at 0 and centerIndex becomes a
    // whole number.
    val flingBehavior = rememberSnapFlingBehavior(listState)
    val scope = rememberCoroutineScope()
    val itemPx = with(LocalDensity.current) { WheelItemHeight.toPx() }

    // Position centrale « fractionnaire » : sert à calculer l'opacité/échelle
    // selon la distance au centre visuel de la fenêtre.
    val centerIndex by remember {
        // Scroll offset is in pixels, so it is divided by the row height in pixels. With 2 leading
        // spacers, first visible index 7 plus 22 px of 44 px gives 7.5, halfway between values 7
        // and 8.
        derivedStateOf { listState.firstVisibleItemIndex + listState.firstVisibleItemScrollOffset / itemPx }
    }
    // Chiffre actuellement centré.
    val selected by remember { derivedStateOf { centerIndex.roundToInt().coerceIn(0, count - 1) } }

    // Notifie le parent à chaque changement de sélection.
    LaunchedEffect(listState) {
        // snapshotFlow emits only when the rounded value changes. It also reports the current
        // value once when the effect starts.
        snapshotFlow { selected }.collect { onSelected(it) }
    }

    LazyColumn(
        state = listState,
        flingBehavior = flingBehavior,
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = modifier
            .height(WheelItemHeight * VisibleItems)
            .semantics { contentDescription = label }
    ) {
        // Without these spacers, the value 0 could never reach the centre row.
        items(2) { Spacer(Modifier.height(WheelItemHeight)) }
        // Value v sits at list index v + 2. Scrolling item v to the top therefore puts value v in
        // the centre.
        items(count) { index ->
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(WheelItemHeight)
                    .graphicsLayer {
                        // Distance is measured in rows. At 1 row, alpha is 0.68 and scale 0.92. At
                        // 3 rows, 0.04 is clamped to 0.12 and 0.76 to 0.80.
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
        // Lets the last value (23 or 59) scroll up to the centre row.
        items(2) { Spacer(Modifier.height(WheelItemHeight)) }
    }
}
