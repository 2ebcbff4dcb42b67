package com.braretix.coachsante.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.braretix.coachsante.ui.orbe.GlassButton
import com.braretix.coachsante.ui.orbe.OrbeDetailHeader
import com.braretix.coachsante.ui.theme.Lucide
import java.time.LocalDate
import java.time.temporal.ChronoUnit

// Value of the trend on day d: the trend's own picker if it yields one, otherwise the entry
// counted back from the end of its values by the days between d and date.
internal fun valueOn(t: Trend, date: LocalDate, d: LocalDate): Double? {
    // A null from the picker falls back to values.
    t.pick?.let { f -> f(d)?.let { return it } }
    // A d after date yields a negative count, hence null.
    val idx = ChronoUnit.DAYS.between(d, date).toInt()
        .takeIf { it >= 0 }
    // The last value belongs to date, so d one day earlier gives idx 1, the second-to-last value;
    // counts past the list give null.
    return idx?.let { t.values.getOrNull(t.values.size - 1 - it)?.toDouble() }
}

/* Header of the trend detail page; shows an info button when the trend has a note. */
@Composable
internal fun orbeDetailContent(t: Trend, onClose: () -> Unit, page: String, infoDelegate: MutableState<Boolean>) {
    var infoShown by infoDelegate
    OrbeDetailHeader(title = t.title, onClose = onClose, page = page,
        right = if (t.note != null) {
            {
                GlassButton(Lucide.circleHelp, "À propos : ${t.title}",
                    remember { { infoShown = true } })
            }
        } else null)
}
