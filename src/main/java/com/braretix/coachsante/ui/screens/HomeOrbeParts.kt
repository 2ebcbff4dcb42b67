package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.data.prefs.EnergyStyle
import com.braretix.coachsante.data.prefs.StressStyle
import com.braretix.coachsante.scoring.DayMetrics
import com.braretix.coachsante.scoring.EnergyBank
import com.braretix.coachsante.scoring.LogicalDay
import com.braretix.coachsante.ui.components.coachClickable
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.orbe.OrbeGhostButton
import com.braretix.coachsante.ui.orbe.OrbeSheet
import java.time.LocalDate

// Pieces of the Orbe home page (HomeOrbe.kt, HomeOrbeKt.kt) that stood nowhere in the tree.

/**
 * Navigation au jour par glissé horizontal : le déplacement net est cumulé dans [swipe][0] ; au
 * lâcher, au-delà de [threshold] px, un glissé vers la droite recule d'un jour et vers la gauche
 * avance d'un jour, jamais au-delà d'aujourd'hui.
 */
internal suspend fun PointerInputScope.detectDaySwipe(swipe: FloatArray, threshold: Float, epochDay: MutableLongState) {
    detectHorizontalDragGestures(
        onDragStart = { swipe[0] = 0f },
        onDragEnd = {
            val step = swipeDayDelta(swipe[0], threshold)
            if (step != 0) {
                val nd = LocalDate.ofEpochDay(epochDay.longValue + step)
                if (!nd.isAfter(LogicalDay.today())) epochDay.longValue = nd.toEpochDay()
            }
            swipe[0] = 0f
        },
        onDragCancel = { swipe[0] = 0f },
        onHorizontalDrag = { _, dragAmount -> swipe[0] += dragAmount },
    )
}

/** Position 0..1 de [t] sur la journée éveillée qui commence à [wake] et dure [span] ms. */
internal fun sunCourseCardFrac(wake: Long, span: Long, t: Long): Float =
    ((t - wake).toFloat() / span).coerceIn(0f, 1f)

/** La carte stress de l'accueil, dans le style choisi. */
@Composable
internal fun StressStyledCard(
    style: StressStyle,
    metrics: DayMetrics?,
    currentDate: LocalDate,
    isToday: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    when (style) {
        StressStyle.WAVE -> StressDayCard(metrics, currentDate, modifier, onClick)
        StressStyle.WEATHER -> StressPlate(metrics, modifier, onClick)
    }
}

/** La carte énergie de l'accueil, dans le style choisi. */
@Composable
internal fun EnergyStyledCard(
    style: EnergyStyle,
    bank: EnergyBank.Day?,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    when (style) {
        EnergyStyle.ORB -> EnergyPlate(bank?.current, modifier, onClick)
    }
}

/** Feuille de réglage des styles des cartes stress et énergie. */
@Composable
internal fun StressEnergySettingsSheet(
    stressStyle: StressStyle,
    energyStyle: EnergyStyle,
    onStressStyle: (StressStyle) -> Unit,
    onEnergyStyle: (EnergyStyle) -> Unit,
    onSettingsNav: () -> Unit,
    onDismiss: () -> Unit,
) {
    OrbeSheet(onDismiss = onDismiss, title = "Stress et énergie") {
        Text("Stress", style = OType.section, modifier = Modifier.padding(bottom = 4.dp))
        StressStyle.entries.forEach { st ->
            StyleChoiceRow(st.label, st.desc, st == stressStyle) { onStressStyle(st) }
        }
        Text("Énergie", style = OType.section, modifier = Modifier.padding(top = 12.dp, bottom = 4.dp))
        EnergyStyle.entries.forEach { st ->
            StyleChoiceRow(st.label, st.desc, st == energyStyle) { onEnergyStyle(st) }
        }
        OrbeGhostButton("Réglages", onSettingsNav, Modifier.fillMaxWidth().padding(top = 12.dp))
    }
}

/** Ligne de choix d'un style : pastille (pleine si choisie), nom et description. */
@Composable
private fun StyleChoiceRow(label: String, desc: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().coachClickable(onClick = onClick).padding(horizontal = 4.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(18.dp).clip(CircleShape)
                .background(if (selected) O.normal else O.plate)
                .border(1.dp, if (selected) O.normal else O.border, CircleShape),
        )
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(label, style = OType.bodyStrong)
            Text(desc, style = OType.small.copy(color = O.text2))
        }
    }
}
