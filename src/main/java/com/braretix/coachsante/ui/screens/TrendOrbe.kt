package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Dp
import com.braretix.coachsante.ui.components.Atmosphere
import com.braretix.coachsante.ui.components.Status
import com.braretix.coachsante.ui.orbe.O
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

private val longDay: DateTimeFormatter = DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.FRENCH)
private val shortDay: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMM", Locale.FRENCH)

fun atmColors(a: Atmosphere) = when (a) {
    Atmosphere.NUIT -> O.sleep
    Atmosphere.BRAISE -> O.effort
    else -> O.recovery
}

fun atmSoft(a: Atmosphere) = when (a) {
    Atmosphere.NUIT -> O.sleepSoft
    Atmosphere.BRAISE -> O.effortSoft
    else -> O.recoverySoft
}

private fun LazyListScope.orbeTrendsItem(t: Trend, onOpen: (Int) -> Unit, i: Int, accent: List<Color>, soft: Color, scope: androidx.compose.foundation.lazy.LazyItemScope) {}

// Élargit le contenu de h de chaque côté, pour déborder du padding horizontal du parent.
fun androidx.compose.ui.Modifier.bleed(h: Dp) =
    this.layout { m, c -> val e = h.roundToPx() * 2
        // Measures the child 2·h wider than allowed; with h = 16dp at density 2, e = 64px.
        val p = m.measure(c.copy(minWidth = c.minWidth + e, maxWidth = c.maxWidth + e))
        // Reports the original width so the parent's layout is unchanged, and shifts left by e/2
        // so the overflow is split evenly on both sides.
        layout(p.width - e, p.height) { p.place(-e / 2, 0) } }

fun statusSoft(s: Status) = when (s) {
    Status.NORMAL, Status.GOOD_LOW, Status.GOOD_HIGH -> O.normalSoft
    Status.WARN, Status.LOW -> O.accent(0xFFFFC266); Status.ALERT -> O.accent(0xFFFF9A9A)
    Status.ABOVE -> O.accent(0xFF8CC4FF); Status.NEUTRAL -> O.text2 }

fun androidx.compose.foundation.lazy.LazyListScope.orbeTrends(list: List<Trend>, accent: List<Color>, soft: Color, onOpen: (Int) -> Unit) {
    // Keys come from titles, so titles must be unique; LazyList rejects duplicate keys.
    list.forEachIndexed { i, t -> item(key = "otrend-${t.title}") { orbeTrendsItem(t, onOpen, i, accent, soft, this@item) } }
}

/**
 * French day names are lowercase, so "lundi 3 mars" becomes "Lundi 3 mars".
 */
fun orbeDayTitle(d: LocalDate): String =
    longDay.format(d).replaceFirstChar { it.uppercase(Locale.ROOT) }
