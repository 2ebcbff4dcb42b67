package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.diagnostics.LatencyProbe
import com.braretix.coachsante.diagnostics.LatencyReport
import com.braretix.coachsante.diagnostics.LatencyReportBuilder
import com.braretix.coachsante.diagnostics.LatencyReportText
import com.braretix.coachsante.diagnostics.LatencySession
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.orbe.OrbeButton
import com.braretix.coachsante.ui.orbe.OrbeGhostButton
import com.braretix.coachsante.ui.orbe.OrbePage
import com.braretix.coachsante.ui.orbe.OrbePlate
import com.braretix.coachsante.ui.theme.Lucide
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Diagnostic de la montre : lancer une mesure des délais Health Connect, la relever, lire le
 * rapport et le signal de réveil conseillé, copier le rapport.
 */
@Composable
fun OrbeDiagnosticScreen(container: AppContainer, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val session = remember { mutableStateOf<LatencySession?>(null) }
    val events = remember { mutableIntStateOf(0) }
    val report = remember { mutableStateOf<LatencyReport?>(null) }
    val probe = remember(container) { LatencyProbe(container.healthConnect, container.latencyStore) }
    val reload: suspend () -> Unit = { withContext(Dispatchers.IO) { loadLatencyDiagnostics(container, session, events, report) } }
    LaunchedEffect(container) { reload() }
    OrbePage(title = "Diagnostic de la montre", onBack = onBack) {
        item("etat") {
            val s = session.value
            OrbePlate {
                Text(if (s == null) "Aucune mesure en cours" else if (s.stoppedAt == null) "Mesure en cours" else "Mesure terminée", style = OType.section)
                Text(
                    if (s == null) "Lance une mesure, porte ta montre quelques heures, puis relève : Halyn mesure le temps que met chaque donnée à arriver."
                    else "${s.polls} relevés · ${events.intValue} données reçues" + (s.lastError?.let { " · dernière erreur : $it" } ?: ""),
                    style = OType.caption,
                )
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OrbeButton(
                        if (s == null) "Lancer" else "Relancer",
                        { scope.launch { withContext(Dispatchers.IO) { probe.startFresh(holdsWakeLock = false) }; reload() } },
                        Modifier.weight(1f),
                    )
                    if (s != null) OrbeGhostButton(
                        "Relever", { scope.launch { withContext(Dispatchers.IO) { probe.resume(); probe.poll() }; reload() } },
                        Modifier.weight(1f),
                    )
                }
            }
        }
        val r = report.value ?: return@OrbePage
        item("conseil") {
            OrbePlate {
                Text("Réveil conseillé : ${r.recommendation.label}", style = OType.sectionSmall)
                Text(r.recommendationReason, style = OType.caption)
            }
        }
        item("types-t") { RgSection("Délais par donnée", count = r.byType.size.toString()) }
        item("types") {
            RgGroup {
                r.byType.forEachIndexed { i, t ->
                    if (i > 0) RgDivider(16.dp)
                    RgRow(
                        LatencyReportText.label(t.type),
                        subtitle = "${t.records} reçues · médiane ${LatencyReportBuilder.fmtMin(t.medianIngestMs)}, " +
                            "max ${LatencyReportBuilder.fmtMin(t.maxIngestMs)}",
                        chevron = false,
                    )
                }
                if (r.neverReceived.isNotEmpty()) {
                    RgDivider(16.dp)
                    RgRow("Jamais reçues", subtitle = r.neverReceived.joinToString { LatencyReportText.label(it) }, chevron = false)
                }
            }
        }
        item("copier") {
            OrbeGhostButton("Copier le rapport", { copyReport(context, container, r) }, Modifier.fillMaxWidth(), icon = Lucide.copy)
        }
    }
}
