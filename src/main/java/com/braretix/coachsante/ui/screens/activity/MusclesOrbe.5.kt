package com.braretix.coachsante.ui.screens.activity

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.ui.components.coachClickable
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.orbe.pillShape
import com.braretix.coachsante.ui.theme.Lucide
import com.braretix.coachsante.ui.theme.inter
import java.time.LocalDate
import java.time.format.DateTimeFormatter

// ----- Date navigation (shifter d'une periode ⇄ changer de jour)

private fun LazyListScope.DateNavigationItem(
  spanState: MutableState<Span>,
  periodTab: Boolean,
  shortFmt: DateTimeFormatter,
  from: LocalDate,
  day: LocalDate,
  epochState: MutableState<Long>,
  today: LocalDate,
  pickDayState: MutableState<Boolean>,
  dayFmt: DateTimeFormatter,
) {
  item {
    Column {
      // Flèche de recul/avance + chips de période ou titre du jour.
      val currentSpan = spanState.value
      // Step size handed to shiftBack and shiftForward for each span: M3 counts 91 days and both
      // Y1 and YTD count 365, so a shift never follows calendar months or the real year start.
      val days: Long = when (currentSpan) {
        Span.D7 -> 7L
        Span.D30 -> 30L
        Span.M3 -> 91L
        Span.Y1, Span.YTD -> 365L
      }
      // Strict comparison, so the forward arrow is disabled once day is today or any later date,
      // while the back arrow always gets true.
      val canGoForward = day < today
      Row(
        modifier = Modifier.bleed(8.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        RoundArrow(
          Lucide.chevronLeft,
          if (periodTab) "Période précédente" else "Jour précédent",
          true,
          { shiftBack(day, periodTab, days, epochState) },
          40.dp,
        )
        // periodTab also switches the arrow descriptions, so the same day and days values drive
        // both period and day shifting.
        if (periodTab) {
          // Period chips row
          Row(
            modifier = Modifier
              .weight(1f)
              .height(40.dp)
              .clip(pillShape)
              .background(O.w(0x0FFFFFFFL))
              .border(1.dp, O.w(0x14FFFFFFL), pillShape)
              .padding(3.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
          ) {
            // One chip per Span entry in declaration order, each weighted 1f so they share the row
            // equally, with exactly one highlighted as active.
            Span.entries.forEach { span ->
              val isActive = span == spanState.value
              Box(
                modifier = Modifier
                  .weight(1f)
                  .fillMaxHeight()
                  .clip(pillShape)
                  .background(if (isActive) O.text else androidx.compose.ui.graphics.Color.Transparent)
                  .coachClickable { selectSpan(span, spanState) },
                contentAlignment = Alignment.Center,
              ) {
                Text(
                  span.label,
                  style = androidx.compose.ui.text.TextStyle(
                    color = if (isActive) O.bg else O.text2,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = inter,
                  ),
                )
              }
            }
          }
        } else {
          // Day mode : tappable title, opens date picker
          Row(
            modifier = Modifier
              .weight(1f)
              .height(40.dp)
              .clip(pillShape)
              .background(O.w(0x0FFFFFFFL))
              .border(1.dp, O.w(0x14FFFFFFL), pillShape)
              .coachClickable { pickDayState.value = true },
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
          ) {
            // LocalDate compares by value here, so only today and the day before get a prefix; any
            // other day shows the bare formatted date.
            val prefix = when (day) {
              today -> "Aujourd'hui, "
              today.minusDays(1) -> "Hier, "
              else -> ""
            }
            Text(
              "$prefix${dayFmt.format(day)}",
              style = OType.bodyStrong.copy(fontSize = 14.sp),
            )
            Spacer(Modifier.width(8.dp))
            Icon(
              Lucide.calendar,
              contentDescription = null,
              modifier = Modifier.size(16.dp),
              tint = O.text2,
            )
          }
        }
        // Receives today as well as day, unlike the back arrow.
        RoundArrow(
          Lucide.chevronRight,
          if (periodTab) "Période suivante" else "Jour suivant",
          canGoForward,
          { shiftForward(today, day, periodTab, days, epochState) },
          40.dp,
        )
      }
      // Période shown as a context line below the nav.
      if (periodTab) {
        // Shows the range from 'from' to 'day', both ends written with shortFmt, and only on the
        // period tab.
        Text(
          "Du ${shortFmt.format(from)} au ${shortFmt.format(day)}",
          style = OType.small.copy(color = O.text3, textAlign = TextAlign.Center),
          modifier = Modifier
            .fillMaxWidth()
            .padding(top = 6.dp),
        )
      }
    }
  }
}
