package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.data.db.JournalDefEntity
import com.braretix.coachsante.journal.AutoEntries
import com.braretix.coachsante.journal.JournalKinds
import com.braretix.coachsante.journal.JournalLibrary
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.orbe.OrbeChip
import com.braretix.coachsante.ui.orbe.OrbeGhostButton
import com.braretix.coachsante.ui.orbe.OrbePage
import com.braretix.coachsante.ui.orbe.OrbePlate
import com.braretix.coachsante.ui.theme.Lucide
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlinx.coroutines.launch

/** Page de la semaine de [selected] dans un pager de [pages] semaines commençant au lundi [first]. */
fun journalWeekPlatePageOf(first: LocalDate, pages: Int, selected: LocalDate): Int =
    ChronoUnit.WEEKS.between(first, selected.with(DayOfWeek.MONDAY)).toInt().coerceIn(0, pages - 1)

/** Journal du jour : oui / non / — par item, hydratation, humeur ; semaines en pager. */
@Composable
fun OrbeJournalScreen(container: AppContainer, onInsights: () -> Unit) {
    val repo = container.space.journal
    val scope = rememberCoroutineScope()
    val today = remember { LocalDate.now() }
    val pages = 12
    val first = remember(today) { today.with(DayOfWeek.MONDAY).minusWeeks(pages - 1L) }
    var selected by remember { mutableStateOf(today) }
    var editing by remember { mutableStateOf(false) }
    val never by remember(repo) { repo.observeAlwaysNo() }.collectAsStateWithLifecycle(emptySet())
    LaunchedEffect(repo) { repo.ensureDefaults() }
    val defs by remember(repo) { repo.observeDefs() }.collectAsStateWithLifecycle(emptyList())
    val entries by remember(repo, first) { repo.observeEntries(first) }.collectAsStateWithLifecycle(emptyList())
    val health by container.health.state.collectAsStateWithLifecycle()
    val day = selected.toString()
    val values = entries.filter { it.date == day }.associate { it.defId to it.value }
    val pager = rememberPagerState(initialPage = journalWeekPlatePageOf(first, pages, selected)) { pages }
    LaunchedEffect(pager) {
        snapshotFlow { pager.currentPage }.collect(JournalWeekPlatePageCollector(selected, first, { selected = it }, today, pages))
    }
    LaunchedEffect(selected) { pager.animateScrollToPage(journalWeekPlatePageOf(first, pages, selected)) }

    OrbePage(title = "Journal") {
        item {
            HorizontalPager(pager) { page ->
                val monday = first.plusWeeks(page.toLong())
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    (0L..6L).map { monday.plusDays(it) }.forEach { d ->
                        OrbeChip(
                            d.dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.FRENCH).take(2) + " " + d.dayOfMonth,
                            selected = d == selected, onClick = { if (!d.isAfter(today)) selected = d },
                        )
                    }
                }
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OrbeGhostButton("Recopier hier", { scope.launch { copyYesterdayEntries(repo, selected) } }, height = 40.dp, icon = Lucide.copy)
                OrbeGhostButton("Ce qui m'aide", onInsights, height = 40.dp, icon = Lucide.sparkles)
                OrbeGhostButton(if (editing) "Terminé" else "Personnaliser", { editing = !editing }, height = 40.dp)
            }
        }
        if (editing) item {
            OrbePlate {
                defs.sortedBy { it.sortOrder }.forEach { d ->
                    Text(d.label, style = OType.bodyStrong.copy(color = if (d.hidden) O.text3 else O.text))
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        OrbeChip(if (d.hidden) "Afficher" else "Masquer", onClick = { scope.launch { setItemHidden(repo, d.id, d.hidden) } })
                        if (d.kind == JournalKinds.TRI) OrbeChip("Toujours non", selected = d.id in never,
                            onClick = { scope.launch { setTriLineAlwaysNo(repo, d, d.id !in never) } })
                    }
                }
            }
            Text("Bibliothèque", style = OType.kicker, modifier = Modifier.padding(top = 12.dp))
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                JournalLibrary.ALL.filter { i -> defs.none { it.id == JournalLibrary.id(i) } }.forEach { i ->
                    OrbeChip("${i.emoji} ${i.label}", onClick = { scope.launch { addLibraryItem(repo, i) } })
                }
            }
            OrbeGhostButton("Rétablir les items par défaut", { scope.launch { resetJournalDefaults(repo) } }, Modifier.fillMaxWidth().padding(top = 12.dp), height = 40.dp)
        }
        item {
            OrbePlate {
                defs.filter { !it.hidden }.sortedWith(compareBy({ !it.pinned }, { it.sortOrder })).forEach { d ->
                    JournalLine(d, values[d.id] ?: 0, AutoEntries.value(d.id, health.day(selected), health.score(selected))?.label) { v ->
                        scope.launch { setEntryValue(repo, selected, d, v) }
                    }
                }
            }
        }
    }
}

@Composable
private fun JournalLine(d: JournalDefEntity, v: Int, auto: String?, onSet: (Int) -> Unit) {
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Text(d.label, style = OType.bodyStrong)
        Row(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            when (d.kind) {
                JournalKinds.AUTO -> Text(auto ?: "—", style = OType.small.copy(color = O.text2))
                JournalKinds.VALUE -> {
                    OrbeChip("−", selected = false, onClick = { onSet((v - 250).coerceAtLeast(0)) })
                    Text("$v ${d.unit.orEmpty()}", style = OType.body)
                    OrbeChip("+", selected = false, onClick = { onSet(v + 250) })
                }
                JournalKinds.MOOD -> (1..5).forEach { m -> OrbeChip("$m", selected = v == m, onClick = { onSet(if (v == m) 0 else m) }) }
                else -> listOf(1 to "Oui", -1 to "Non", 0 to "—").forEach { (x, l) -> OrbeChip(l, selected = v == x, onClick = { onSet(x) }) }
            }
        }
    }
}
