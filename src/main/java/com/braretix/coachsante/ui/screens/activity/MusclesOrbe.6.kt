package com.braretix.coachsante.ui.screens.activity

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.ui.components.coachClickable
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.orbe.PillShape
import com.braretix.coachsante.ui.theme.Lucide
import java.time.LocalDate
import kotlin.math.min

private fun nudgeMuscles(onNudge: (String, String) -> Unit, day: LocalDate, facts: String, tab: MutableState<MuscleTab>, t: String, d: String?) {
  // The key joins tab name and day, so each tab gets one nudge key per day. A null detail leaves
  // an empty block between the title and the context section.
  onNudge("nudge:muscles:${currentTab(tab).name}:$day", "$t\n\n${d ?: ""}\n\n\u27e6Contexte pour Halyn\u27e7\n$facts")
}

private fun stepBackDay(day: LocalDate, periodTab: Boolean, step: Long, epoch: MutableState<Long>) {
  // Period tabs move by the whole step and other tabs by one day. Going back has no lower bound.
  setEpoch(epoch, day.minusDays(if (periodTab) step else 1).toEpochDay())
}

/** Avance d'un pas sans jamais dépasser aujourd'hui. */
private fun stepForwardDay(today: LocalDate, day: LocalDate, periodTab: Boolean, step: Long, epoch: MutableState<Long>) {
  // Clamps to today: if today is epoch day 19800 and day plus 7 is 19802, the result is 19800.
  setEpoch(epoch, min(today.toEpochDay(), day.plusDays(if (periodTab) step else 1).toEpochDay()))
}

private fun selectSpan(span: Span, spanState: MutableState<Span>) {
  setSpan(spanState, span)
}

private fun LazyListScope.muscleFilterItem(
  filters: List<MFilter>,
  ascending: MutableState<Boolean>,
  allKey: String,
  filter: MutableState<String>,
  tab: MutableState<MuscleTab>,
) {
  item {
    Row(Modifier.fillMaxWidth().padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
      Text(
        filters.firstOrNull { it.key == currentFilter(filter) && it.key != allKey && it.key != "all" }?.label ?: "Tous les muscles",
        style = OType.section,
        modifier = Modifier.weight(1f),
      )
      Row(
        Modifier.height(30.dp)
          .clip(PillShape)
          .background(O.w(0x0FFFFFFFL))
          .border(1.dp, O.w(0x1FFFFFFFL), PillShape)
          .coachClickable(onClick = { setAscending(ascending, !isAscending(ascending)) })
          .semantics { contentDescription = "Inverser le tri" }
          .padding(start = 8.dp, end = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Icon(Lucide.arrowUpDown, null, Modifier.size(15.dp), tint = O.text)
        Spacer(Modifier.width(6.dp))
        Text(
          if (currentTab(tab) == MuscleTab.FRESH) {
            if (!isAscending(ascending)) "Plus frais d'abord" else "Moins frais d'abord"
          } else {
            if (!isAscending(ascending)) "Plus haut d'abord" else "Plus bas d'abord"
          },
          style = OType.small.copy(color = O.text, fontWeight = FontWeight.Medium),
        )
      }
    }
  }
}

private fun LazyListScope.muscleRowItem(row: MRow, tab: MutableState<MuscleTab>) {
  item {
    MuscleRowPlate(
      row,
      highlight = currentTab(tab) == MuscleTab.FRESH && row.color == O.alert,
    )
  }
}
