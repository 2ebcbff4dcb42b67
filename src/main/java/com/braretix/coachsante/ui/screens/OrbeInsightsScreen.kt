package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.data.db.JournalDefEntity
import com.braretix.coachsante.journal.InsightTarget
import com.braretix.coachsante.scoring.TagImpact
import com.braretix.coachsante.ui.F
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.orbe.OrbeChip
import com.braretix.coachsante.ui.orbe.OrbeGhostButton
import com.braretix.coachsante.ui.orbe.OrbePage
import com.braretix.coachsante.ui.orbe.OrbePlate
import com.braretix.coachsante.ui.orbe.OrbeRow
import com.braretix.coachsante.ui.theme.Lucide

/**
 * Effet de chaque item du journal sur la récupération ou le sommeil du lendemain (90 jours) ;
 * un effet incertain se propose comme expérience.
 */
@Composable
fun OrbeInsightsScreen(container: AppContainer, onBack: () -> Unit, onExperiments: (() -> Unit)?) {
    var target by remember { mutableStateOf(InsightTarget.RECOVERY) }
    val health by container.health.state.collectAsStateWithLifecycle()
    val list by produceState<List<Pair<JournalDefEntity, TagImpact>>?>(null, container.space, target, health.updatedAt) {
        value = runCatching { container.space.journal.insights(health, target) }.getOrDefault(emptyList())
    }
    OrbePage(title = "Ce qui m'aide", onBack = onBack) {
        item {
            Row { InsightTarget.entries.forEach { t -> OrbeChip(t.label, selected = t == target, onClick = { target = t }, modifier = Modifier.padding(end = 8.dp)) } }
        }
        val rows = list ?: return@OrbePage
        val open = rows.filter { it.second.unlocked }.sortedBy { it.second.impactPct }
        item {
            OrbePlate {
                if (open.isEmpty()) Text("Pas encore assez de jours avec et sans chaque item (5 de chaque).", style = OType.small.copy(color = O.text2))
                open.forEach { (d, i) ->
                    val pct = i.impactPct
                    OrbeRow(d.label,
                        subtitle = "${i.yesCount} jours oui · ${i.noCount} jours non" + if (i.lowConfidence) " · effet incertain" else "",
                        value = pct?.let { (if (it > 0) "+" else "") + F.n0(it) + " %" } ?: "—",
                        valueColor = when { pct == null || i.lowConfidence -> O.text3; pct > 0 -> O.normal; else -> O.warn })
                }
            }
        }
        val locked = rows.filter { !it.second.unlocked }
        if (locked.isNotEmpty()) item {
            Text("En attente : " + locked.joinToString(", ") { it.first.label }, style = OType.small.copy(color = O.text3))
        }
        if (onExperiments != null) item {
            OrbeGhostButton("Tester un effet en expérience", onExperiments, Modifier.fillMaxWidth(), icon = Lucide.FlaskConical)
        }
    }
}
