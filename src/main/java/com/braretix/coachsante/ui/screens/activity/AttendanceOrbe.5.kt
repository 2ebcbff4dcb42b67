package com.braretix.coachsante.ui.screens.activity

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.share.ShareKind
import com.braretix.coachsante.ui.share.attendanceArg
import com.braretix.coachsante.ui.share.shareRoute
import java.time.LocalDate

private fun selectPeriod(p: AttPeriod, periodState: MutableState<AttPeriod>) { periodState.value = p }

// Shares the attendance range, clamped to the first recorded day and to today.
private fun shareAttendance(
    onDismiss: () -> Unit,
    share: (String) -> Unit,
    from: LocalDate?,
    first: LocalDate,
    to: LocalDate?,
    today: LocalDate,
) {
    onDismiss()
    // from and to must be non-null, or !! throws after onDismiss has already run. For example, a
    // from before first starts the range at first, and a to after today ends it at today.
    share(shareRoute(ShareKind.ATTENDANCE, attendanceArg(maxOf(from!!, first), minOf(to!!, today))))
}

@Composable
private fun Stat(label: String, value: String, color: Color, modifier: Modifier) {
    val shape = RoundedCornerShape(18.dp)
    // Clipping before background keeps the plate inside the rounded corners. The border reuses the
    // same shape so the outline matches.
    Column(modifier.clip(shape).background(O.plate)
        .border(1.dp, O.border, shape)
        .padding(horizontal = 12.dp, vertical = 10.dp)) {
        Text(value, style = OType.number.copy(color = color))
        // The label stays on one line and is ellipsized, so a long label cannot make this tile
        // taller.
        Text(label, style = OType.micro.copy(color = O.text2), maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
