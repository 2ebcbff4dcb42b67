package com.braretix.coachsante.ui.screens.activity

// Left out of the build: the ProgramStat version that ProgramOrbe.kt does not keep (it keeps the plate-shaped one).

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.ui.orbe.OType
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

@Composable
private fun ProgramStat(label: String, value: String, color: Color, modifier: Modifier = Modifier) {
    Column(modifier) {
        Num(value, OType.numeric(22).copy(color = color, letterSpacing = (-1).sp))
        Spacer(Modifier.height(2.dp))
        Ovr(label.uppercase(), OType.caption.copy(letterSpacing = OType.tracked))
    }
}
