package com.braretix.coachsante.ui.screens.activity

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.ui.orbe.O

// Row of week segments: past weeks soft, current week highlighted, upcoming weeks as track.
@Composable
private fun WeeksBar(week: Int, total: Int) {
    Row(Modifier.fillMaxWidth().height(6.dp), horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.Top) {
        // Weeks are 1-based; a total of zero or less draws nothing. Equal weights split the width
        // evenly, and a 3dp corner on 6dp height gives round ends.
        for (i in 1..total) Box(Modifier.weight(1f).height(6.dp).clip(RoundedCornerShape(3.dp))
            .background(when {
                // A week above total shows every segment as past; below 1, none.
                i < week -> O.effortSoft
                i == week -> O.energy
                else -> O.track
            }))
    }
}
