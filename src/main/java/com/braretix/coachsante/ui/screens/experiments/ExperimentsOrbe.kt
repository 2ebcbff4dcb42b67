package com.braretix.coachsante.ui.screens.experiments

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.experiments.ExperimentResult
import com.braretix.coachsante.experiments.Verdict
import com.braretix.coachsante.scoring.LogicalDay
import com.braretix.coachsante.ui.components.Atmosphere
import com.braretix.coachsante.ui.orbe.DividerLine
import com.braretix.coachsante.ui.orbe.GhostLink
import com.braretix.coachsante.ui.orbe.GlassButton
import com.braretix.coachsante.ui.orbe.GlassCard
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OrbeDetailHeader
import com.braretix.coachsante.ui.orbe.OrbePage
import com.braretix.coachsante.ui.orbe.OrbeSlabel
import com.braretix.coachsante.ui.theme.Lucide
import kotlinx.coroutines.launch
import java.time.format.DateTimeFormatter

/**
 * Branch order matters: NOT_ENOUGH and NONE are tested before direction, so a negative direction
 * only takes the stress colour when there is a real verdict.
 */
fun verdictColor(r: ExperimentResult): Color = when {
    r.verdict == Verdict.NOT_ENOUGH -> O.text3
    r.verdict == Verdict.NONE -> O.text2
    r.direction < 0 -> O.stress
    r.verdict == Verdict.NET -> O.normal
    else -> O.energy
}

@Composable
fun ExperimentsOrbe(container: AppContainer, onBack: () -> Unit, onOpen: (String) -> Unit) {
    val (list, state, store) = rememberExperimentsData(container)
    val today = LogicalDay.today()
    val scope = rememberCoroutineScope()
    // The empty string means the sheet is open with no prefill; it is turned back into a null
    // initial value when the sheet is shown.
    var propose by remember { mutableStateOf<String?>(null) } // null = fermé, "" = vierge, sinon préfill

    // Stays null while the list is loading, and only the first active experiment counts as the
    // current one.
    val active = list?.firstOrNull { it.isActive(today) }
    // Holds every experiment except the active one, newest start first, and is empty while
    // loading.
    val past = (list ?: emptyList()).filter { it != active }.sortedByDescending { it.start }

    OrbePage(
        base = Atmosphere.AUBE,
        glowSize = 360.dp,
        header = {
            OrbeDetailHeader(
                "Expériences", onBack,
                subtitle = "Teste un changement, je mesure l'effet",
                trailing = if (active == null && list != null) ({
                    // The add button appears only once the list has loaded and no experiment is
                    // running.
                    GlassButton(Lucide.Plus, "Proposer une expérience") { propose = "" }
                }) else null,
            )
        },
    ) {
        // While loading, only the spinner item is added; the early return skips the current and
        // history sections.
        if (list == null) {
            item {
                GlassCard { Box(Modifier.fillMaxWidth().height(160.dp), Alignment.Center) { CircularProgressIndicator(color = O.cyan, strokeWidth = 2.dp) } }
            }
            return@OrbePage
        }

        // Expérience du moment
        item {
            if (active != null) {
                OrbeSlabel("En cours")
                ActiveExperimentCardOrbe(active, state, today, onOpen = { onOpen(active.id) }, onFinish = {
                    scope.launch {
                        // The day is read again here rather than reusing today, so closing uses
                        // the logical day at the moment of the tap.
                        store.closeExperiment(active.id, LogicalDay.today())
                        // Navigation runs only after the close has finished, so the opened screen
                        // sees the closed experiment.
                        onOpen(active.id)  // ouvre l'écran pour révéler le verdict
                    }
                })
            } else {
                GlassCard {
                    Text("Idée du moment", color = O.text1, fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(3.dp))
                    Text("Aucune expérience en cours", color = O.text2, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(4.dp))
                    Text("Teste un changement (une couche, 14 jours) et je te dis si ton corps le confirme. Commence par le top du palmarès.",
                        color = O.text3, fontSize = 12.sp, lineHeight = 17.sp)
                    Spacer(Modifier.height(10.dp))
                    GhostLink("Proposer une expérience") { propose = "" }
                }
            }
        }

        // Palmarès
        item {
            OrbeSlabel("Palmarès personnel")
            if (past.isEmpty()) {
                GlassCard {
                    Text("Aucun verdict encore", color = O.text1, fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(3.dp))
                    Text("Le palmarès se remplit après ta première expérience.",
                        color = O.text3, fontSize = 12.sp, lineHeight = 17.sp)
                }
            } else {
                GlassCard {
                    Column {
                        past.forEachLast { e, last ->
                            val r = evaluateExperiment(e, state.days)
                            // This depends on the exact text returned by verdictLabel; renaming
                            // that label turns off the highlight.
                            val help = verdictLabel(r) == "Efficace"
                            Row(Modifier.fillMaxWidth().clickable { onOpen(e.id) }.padding(vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically) {
                                Box(Modifier.size(30.dp).clip(CircleShape)
                                    .background(if (help) O.heart.copy(0.12f) else O.text3.copy(0.10f)),
                                    Alignment.Center) { Icon(Lucide.Flask, null, tint = if (help) O.heart else O.text3, modifier = Modifier.size(14.dp)) }
                                Spacer(Modifier.width(10.dp))
                                Column(Modifier.weight(1f)) {
                                    Text(e.title, color = O.text1, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                    Text("${e.sourceModule} · ${e.end?.format(DateTimeFormatter.ofPattern("d MMM"))}",
                                        color = O.text3, fontSize = 10.5.sp)
                                }
                                Text(verdictLabel(r), color = verdictColor(r), fontSize = 11.sp, fontWeight = FontWeight.Bold)
                                Spacer(Modifier.width(6.dp))
                                Icon(Lucide.ChevronRight, null, tint = O.text3, modifier = Modifier.size(12.dp))
                            }
                            // Dividers go only between rows, never after the last one.
                            if (!last) DividerLine()
                        }
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
        }
    }

    // A blank value opens the sheet without a prefilled idea; setting propose to null closes it.
    propose?.let { initial ->
        ProposeSheetOrbe(initial.takeIf { it.isNotBlank() }, active != null, onDismiss = { propose = null }) { tk, title, desc, days, track ->
            scope.launch {
                // The sheet stays open until the store returns the new id, then that experiment's
                // screen is opened.
                val id = store.startExperiment(tk, title, desc, today, days, track)
                propose = null
                onOpen(id)
            }
        }
    }
}
