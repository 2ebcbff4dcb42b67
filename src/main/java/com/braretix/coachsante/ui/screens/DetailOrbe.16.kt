package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.scoring.DayScores
import com.braretix.coachsante.ui.F
import com.braretix.coachsante.ui.components.coachClickable
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.theme.Lucide

/**
 * Contenu de la carte "Ce soir" : relaxation, heure de coucher, réveil prévu
 * et sommeil nécessaire pour la nuit.
 */
@Composable
fun ColumnScope.tonightCardContent(
  bed: Int,
  alarmLabel: String?,
  typicalWake: Int,
  onAlarm: (() -> Unit)?,
  s: DayScores,
  onExplain: (() -> Unit)?,
  relax: Int,
) {
  // Bottom alignment lines the small relaxation text up with the foot of the larger title.
  Row(verticalAlignment = Alignment.Bottom) {
    Text("Ce soir", style = OType.section, modifier = Modifier.weight(1f))
    Text("Relaxation " + F.clock(relax), style = OType.small.copy(color = O.text(0xFFD2C6FF)))
  }
  tonightCardLine(Lucide.bedDouble, O.sleepSoft, "Coucher", F.clock(bed), onClick = null, trailing = null)
  // Without an alarm label, falls back to the usual wake time, marked "(habituel)" so it is not
  // taken for a set alarm.
  tonightCardLine(
    Lucide.alarmClock,
    O.energy,
    "Réveil prévu",
    alarmLabel ?: (F.clock(typicalWake) + " (habituel)"),
    onClick = onAlarm,
    trailing = Lucide.chevronRight,
  )
  tonightCardLine(Lucide.moon, O.sleepSoft, "Sommeil nécessaire ce soir", F.hm(s.sleepNeed.totalMin), onClick = onExplain, trailing = Lucide.info)
}

/**
 * One icon, label and value row. The trailing icon appears only when one is passed.
 */
@Composable
private fun tonightCardLine(icon: ImageVector, tint: Color, label: String, value: String, onClick: (() -> Unit)?, trailing: ImageVector?) {
  // The 40 dp minimum height keeps each row a usable tap target even though the text is small.
  val base = Modifier.fillMaxWidth().padding(top = 8.dp).heightIn(min = 40.dp)
  // Cliquable seulement si une action est fournie.
  val rowModifier = if (onClick != null) base.coachClickable(onClick = onClick) else base
  Row(modifier = rowModifier, verticalAlignment = Alignment.CenterVertically) {
    // The same tint draws the icon at full strength over a 16% wash of itself.
    Box(Modifier.size(32.dp).clip(CircleShape).background(tint.copy(alpha = 0.16f)), contentAlignment = Alignment.Center) {
      // Decorative icons carry no content description because the label text already names the
      // row.
      Icon(icon, null, Modifier.size(16.dp), tint = tint)
    }
    Spacer(Modifier.width(12.dp))
    Text(label, style = OType.body, modifier = Modifier.weight(1f))
    Text(value, style = OType.numberSmall.copy(fontSize = 16.sp))
    if (trailing != null) {
      Spacer(Modifier.width(6.dp))
      Icon(trailing, null, Modifier.size(15.dp), tint = nightText2)
    }
  }
}
