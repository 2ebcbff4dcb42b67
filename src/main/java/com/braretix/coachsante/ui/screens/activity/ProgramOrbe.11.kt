package com.braretix.coachsante.ui.screens.activity

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.strength.SportProgram
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.orbe.OrbePlate
import com.braretix.coachsante.ui.orbe.OrbeSays

// Shown when the program has no sessions; the action asks the coach to create them.
@Composable
internal fun programDetailEmpty(p: SportProgram, onAsk: (String) -> Unit) {
    OrbeSays(
        line = "Aucune séance dans ce programme.",
        sub = "Touche Modifier pour les ajouter jour par jour, ou demande-moi.",
        onAction = { onAsk("Crée les séances de mon programme « ${p.name} ».") },
    )
}

// Program's phase plan as one plate: a dot colored by position (current, past or
// coming) and the phase weeks, name and focus.
@Composable
internal fun programPhasesPlates(p: SportProgram, week: Int?, inForce: Boolean) {
    OrbePlate(spacing = 12.dp) {
        // Plates follow start week, whatever order the phases are stored in; sortedBy is stable,
        // so phases with the same start keep their stored order.
        p.phases.sortedBy { it.fromWeek }.forEach { ph ->
            val current = week != null && week in ph.fromWeek..ph.toWeek && inForce
            // With a null week, no phase is current or past, so every dot shows as coming.
            val past = week != null && week > ph.toWeek
            Row(verticalAlignment = Alignment.Top) {
                Box(
                    modifier = Modifier
                        .padding(top = 4.dp)
                        .size(10.dp)
                        .clip(RoundedCornerShape(50))
                        .background(
                            when {
                                current -> O.energy
                                past -> O.effortSoft
                                else -> O.track
                            }
                        ),
                )
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        text = "Semaines ${ph.fromWeek} à ${ph.toWeek} · ${ph.name}" +
                            if (current) " · en cours" else "",
                        style = OType.small.copy(
                            color = if (current) O.text else O.text2,
                            fontWeight = FontWeight.SemiBold,
                        ),
                    )
                    // A blank focus adds no caption line, so the row shows only the title.
                    if (ph.focus.isNotBlank()) {
                        Text(ph.focus, style = OType.caption.copy(color = O.text2))
                    }
                }
            }
        }
    }
}
