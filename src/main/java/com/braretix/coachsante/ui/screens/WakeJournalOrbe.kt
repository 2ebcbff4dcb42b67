/*
 * Asks, once per logical day, about yesterday's night: each visible tri-state "NIGHT" question
 * gets yes and no chips. Question definitions, yesterday's entries, the set of questions that
 * default to "no" and the settings are each collected as flows. Opening the sheet records today's
 * date under the shown key. Tapping a chip writes 1 or -1 for yesterday through the journal, and
 * the row then redraws from the entries flow.
 */
package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.data.db.KvEntity
import com.braretix.coachsante.journal.JournalKinds
import com.braretix.coachsante.journal.JournalRules
import com.braretix.coachsante.scoring.LogicalDay
import com.braretix.coachsante.ui.orbe.OrbeSheet
import kotlinx.coroutines.launch

/**
 * Journal du réveil : les entrées « nuit » encore vides de la veille, à cocher oui (1) ou non (-1).
 * Montré une fois par jour ([WakeJournalAuto.SHOWN_KEY]).
 */
@Composable
fun OrbeWakeJournal(container: AppContainer, onDone: () -> Unit, onConfigure: () -> Unit) {
    val today = LogicalDay.today()
    // Questions concern the day before the current logical day.
    val yesterday = today.minusDays(1)
    val journal = container.space.journal
    val defs by remember(container.space) { journal.observeDefs() }.collectAsStateWithLifecycle(emptyList())
    // Keyed on yesterday as well as on the space, so a new day observes a new date's entries.
    val entries by remember(container.space, yesterday) { journal.observeEntries(yesterday) }.collectAsStateWithLifecycle(emptyList())
    val never by remember(container.space) { journal.observeAlwaysNo() }.collectAsStateWithLifecycle(emptySet())
    // Starts as null, so the relationship profile passed to the visibility rules is null until
    // settings arrive.
    val settings by remember(container) { container.settings.settings }.collectAsStateWithLifecycle(null)
    // Keyed on today, so the date is written once per logical day while the sheet stays open.
    LaunchedEffect(today) { container.db.kv().put(KvEntity(WakeJournalAuto.SHOWN_KEY, today.toString())) }
    // A stored non-zero answer wins. With a missing entry or a stored 0, a question in the
    // always-no set reads -1 and any other question reads 0. For example, no entry plus membership
    // in never gives -1, so "Non" appears selected.
    fun valueOf(id: String): Int {
        val v = entries.firstOrNull { it.date == yesterday.toString() && it.defId == id }?.value
        return if (v != null && v != 0) v else if (id in never) -1 else 0
    }
    val rows = defs.filter { it.section == "NIGHT" && !it.hidden && it.kind == JournalKinds.TRI }
        .filter { JournalRules.visible(it.id, ::valueOf, settings?.profile?.relationship) }
    OrbeSheet(onDismiss = onDone, title = "Ta nuit", subtitle = "Ce qui s'est passé hier soir", confirm = "C'est tout", onConfirm = onDone) {
        RgGroup {
            rows.forEachIndexed { i, d ->
                if (i > 0) RgDivider(16.dp)
                val v = valueOf(d.id)
                RgRow(d.label, chevron = false) {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Tapping an already selected chip writes the same value again. Neither
                        // chip clears an answer back to 0.
                        RgChip("Oui", v > 0) { container.scope.launch { journal.set(yesterday, d.id, 1) } }
                        RgChip("Non", v < 0) { container.scope.launch { journal.set(yesterday, d.id, -1) } }
                    }
                }
            }
        }
        RgGhostButton("Choisir les questions", onConfigure)
    }
}
