package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.ui.components.coachClickable
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.theme.Lucide
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * LLLL gives the standalone full month name; French month names come out lowercase, so the first
 * letter is capitalised where it is displayed.
 */
private val orbeMonthFmt = DateTimeFormatter.ofPattern("LLLL yyyy", Locale.FRENCH)

/**
 * Lists months newest first, from current back to first inclusive. If first is after current the
 * list is empty; if shown is outside the range, no row is marked selected.
 */
@Composable
private fun MonthMenuContent(current: YearMonth, first: YearMonth,
                             shown: YearMonth, onPick: (YearMonth) -> Unit) {
    // Mois du plus récent jusqu'au premier mois disponible
    val months = generateSequence(current) { it.minusMonths(1) }.takeWhile { it >= first }
    // The 320 dp cap fits about seven 44 dp rows; longer histories scroll inside the menu.
    Column(
        modifier = Modifier.widthIn(min = 200.dp).heightIn(max = 320.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(O.surface(0xF71C1E2A))
            .border(1.dp, O.w(0x1FFFFFFF), RoundedCornerShape(20.dp))
            .verticalScroll(rememberScrollState()).padding(vertical = 6.dp)
    ) {
        months.forEach { ym ->
            val sel = ym == shown
            // The selected semantics exposes the shown month to accessibility services, so the
            // check icon needs no description.
            Row(Modifier.fillMaxWidth().height(44.dp)
                .coachClickable { onPick(ym) }
                .semantics { selected = sel }
                .padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Text(orbeMonthFmt.format(ym).replaceFirstChar { it.uppercase() },
                    style = OType.body.copy(color = if (sel) O.above else O.text,
                        fontWeight = if (sel) FontWeight.SemiBold else FontWeight.Normal), modifier = Modifier.weight(1f))
                if (sel) Icon(Lucide.check, null, Modifier.size(16.dp), tint = O.above)
            }
        }
    }
}
