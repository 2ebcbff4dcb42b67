package com.braretix.coachsante.ui.screens.activity

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.ui.components.coachClickable
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.pillShape
import com.braretix.coachsante.ui.theme.inter

/**
 * This is a pass-through so tab clicks go through the same setter as other callers.
 */
private fun selectMuscleTab(tab: MuscleTab, tabState: MutableState<MuscleTab>) {
    setSelectedMuscleTab(tabState, tab)
}

@Composable
private fun LazyItemScope.muscleBodyItem(
    mapColors: (MuscleGroup) -> Color,
    tabState: MutableState<MuscleTab>,
) {
    // Only the FRESH tab keeps the normal glow; every other tab gets the orange accent.
    val glow = if (selectedMuscleTab(tabState) == MuscleTab.FRESH) O.normal else O.accent(0xFFFF8A3D)
    BodyPlate(colorOf = mapColors, glow = glow)
}

@Composable
private fun LazyItemScope.filterRow(
    filters: List<MFilter>,
    allKey: String,
    filterState: MutableState<String>,
) {
    // Filter chips in a horizontal scroll, bleeding to the screen edges
    Row(
        Modifier
            .bleed(20.dp)
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 20.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A chip is lit when its key matches the stored key, or when the stored key is the literal
        // "all" and this chip is the allKey chip. A click stores f.key itself, so the "all" form
        // only comes from state set elsewhere.
        filters.forEach { f ->
            val isOn = f.key == selectedFilterKey(filterState) || (selectedFilterKey(filterState) == "all" && f.key == allKey)
            Row(
                Modifier
                    .height(34.dp)
                    .clip(pillShape)
                    .background(if (isOn) O.text else O.w(0x0FFFFFFF))
                    .border(1.dp, if (isOn) Color.Transparent else O.w(0x1AFFFFFF), pillShape)
                    .coachClickable { setSelectedFilterKey(filterState, f.key) }
                    .padding(horizontal = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Muscle color dot if the filter represents a group
                if (!isOn) {
                    // The spacer sits inside let, so a filter without a color gets no leading gap.
                    f.color?.let { dotColor ->
                        Box(Modifier.size(7.dp).clip(CircleShape).background(dotColor))
                        Spacer(Modifier.width(7.dp))
                    }
                }
                // A lit chip swaps to background-colored text so it stays readable on the
                // text-colored pill.
                Text(f.label, style = TextStyle(color = if (isOn) O.bg else O.muted, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, fontFamily = inter))
            }
        }
    }
}
