package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.scoring.Readiness
import com.braretix.coachsante.scoring.ReadinessLevel
import java.time.LocalDate

// Dialog that cannot be dismissed by back press or outside tap; the user must
// confirm or ask a question.
@Composable
fun OrbeLightDayDialog(
    state: HealthState,
    date: LocalDate,
    r: Readiness,
    note: String?,
    onOk: () -> Unit,
    onAsk: () -> Unit
) {
    val one = r.level == ReadinessLevel.ONE_ONLY
    // With the platform default width turned off, the fillMaxWidth on the surface spans the window
    // instead of the standard dialog width.
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false
        )
    ) {
        Surface(shape = RoundedCornerShape(12.dp), color = OrbeParchment, modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(18.dp)) {
                Text("🌿 ORBE", color = OrbeGold, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(10.dp))
                Text(
                    greetingFor(state),
                    color = OrbeTerra,
                    fontSize = 14.sp,
                    lineHeight = 20.sp
                )
                // A null, empty or whitespace-only note shows no "Pourquoi" block; inside the
                // check, note is smart-cast to non-null.
                if (!note.isNullOrBlank()) {
                    DetailBlock("Pourquoi") { Text(note, color = OrbeTerra, fontSize = 13.sp) }
                }
                Spacer(Modifier.height(12.dp))
                // Both buttons take weight 1f, so they split the row equally after the 10dp gap.
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {
                    OutlinedButton(onClick = onAsk, modifier = Modifier.weight(1f)) { Text("Une question ?") }
                    Button(
                        onClick = onOk,
                        modifier = Modifier.weight(1f).semantics { contentDescription = "Je comprends" }
                    ) { Text("Je comprends") }
                }
            }
        }
    }
}
