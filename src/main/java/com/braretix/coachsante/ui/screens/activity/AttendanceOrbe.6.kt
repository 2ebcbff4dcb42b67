package com.braretix.coachsante.ui.screens.activity

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.ui.components.coachClickable
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.theme.Lucide

// ──────────────────────────── Navigation ────────────────────────────

@Composable
private fun Nav(title: String, canBack: Boolean, canNext: Boolean, onBack: () -> Unit, onNext: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The clip comes before the click modifier so anything it draws stays inside the circle;
        // 50 percent corners on a 36dp square make a full circle. When canBack is false, no click
        // modifier is attached at all.
        Box(
            Modifier
                .size(36.dp)
                .clip(RoundedCornerShape(50))
                .let { if (canBack) it.coachClickable(onClick = onBack) else it },
            contentAlignment = Alignment.Center,
        ) {
            // A disabled arrow is still drawn at 40% alpha, so the layout never shifts.
            Icon(
                Lucide.chevronLeft,
                contentDescription = "Précédent",
                modifier = Modifier.size(18.dp),
                tint = if (canBack) O.text else O.text3.copy(alpha = 0.4f),
            )
        }
        // weight(1f) takes the width left by the two fixed 36dp slots, so the title stays centred
        // even when an arrow is disabled.
        Text(
            text = title,
            style = OType.small.copy(color = O.text, fontWeight = FontWeight.SemiBold),
            textAlign = TextAlign.Center,
            modifier = Modifier.weight(1f),
        )
        Box(
            Modifier
                .size(36.dp)
                .clip(RoundedCornerShape(50))
                .let { if (canNext) it.coachClickable(onClick = onNext) else it },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Lucide.chevronRight,
                contentDescription = "Suivant",
                modifier = Modifier.size(18.dp),
                tint = if (canNext) O.text else O.text3.copy(alpha = 0.4f),
            )
        }
    }
}
