package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.journal.Cycle
import com.braretix.coachsante.scoring.LogicalDay
import com.braretix.coachsante.ui.orbe.OrbeButton
import com.braretix.coachsante.ui.orbe.OrbePage
import com.braretix.coachsante.ui.theme.Lucide
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.launch

private val cycleDayFmt = DateTimeFormatter.ofPattern("d MMMM", Locale.FRENCH)

/** Page du cycle (`cycle`) : la carte du cycle, règles du jour, cycles passés. */
@Composable
fun CycleScreenOrbe(container: AppContainer, onBack: () -> Unit) {
    val today = LogicalDay.today()
    val scope = rememberCoroutineScope()
    val entries by remember(container.space) {
        container.space.journal.observeEntries(today.minusDays(400))
    }.collectAsStateWithLifecycle(emptyList())
    // Même lecture que la carte : les entrées « règles » à valeur positive.
    val days = remember(entries) {
        entries.filter { it.defId == Cycle.PERIOD_ID && it.value > 0 }
            .mapNotNull { runCatching { LocalDate.parse(it.date) }.getOrNull() }
            .toSet()
    }
    val past = remember(days, today) { Cycle.history(days, today).reversed() }
    val on = today in days
    OrbePage(title = "Cycle", onBack = onBack) {
        item("carte") { CyclePlate(container) }
        item("jour") {
            OrbeButton(
                if (on) "Pas de règles aujourd'hui" else "J'ai mes règles aujourd'hui",
                { scope.launch { container.space.journal.set(today, Cycle.PERIOD_ID, if (on) 0 else 1) } },
                Modifier.fillMaxWidth(), icon = Lucide.droplet,
            )
        }
        if (past.isNotEmpty()) {
            item("passes-t") { RgSection("Cycles passés", count = past.size.toString()) }
            item("passes") {
                RgGroup {
                    past.forEachIndexed { i, c ->
                        if (i > 0) RgDivider(16.dp)
                        RgRow(
                            "Du ${c.start.format(cycleDayFmt)}",
                            subtitle = (c.length?.let { "$it jours" } ?: "En cours") + " · règles ${c.periodDays} j",
                            chevron = false,
                        )
                    }
                }
            }
        }
    }
}
