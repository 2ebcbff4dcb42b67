package com.braretix.coachsante.ui.screens.experiments

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.experiments.ExperimentMetric
import com.braretix.coachsante.experiments.Verdict
import com.braretix.coachsante.experiments.fmtSigned
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.orbe.OrbeBadge
import com.braretix.coachsante.ui.orbe.OrbeChip
import com.braretix.coachsante.ui.orbe.OrbeGhostButton
import com.braretix.coachsante.ui.orbe.OrbePage
import com.braretix.coachsante.ui.orbe.OrbePlate
import com.braretix.coachsante.ui.orbe.OrbeRow
import com.braretix.coachsante.ui.theme.Lucide
import kotlinx.coroutines.launch
import java.time.LocalDate

// ----- fiche ----------------------------------------------------------------

@Composable
fun ExperimentDetailOrbe(
    container: AppContainer, state: HealthState,
    experimentId: String, today: LocalDate,
    onBack: () -> Unit,
    onAsk: (String, String) -> Unit,
) {
    val store = container.experiments
    // The null initial value lets the page tell "still loading" apart from "no experiment with
    // this id".
    val list by store.experiments.collectAsState(initial = null)
    val e = list?.firstOrNull { it.id == experimentId }
    val scope = rememberCoroutineScope()

    // Holds which confirmation dialog is open: "stop", "delete", or null for none.
    var confirm by remember { mutableStateOf<String?>(null) } // "stop" | "delete" | null
    var metric by remember { mutableStateOf(ExperimentMetric.SLEEP_CONS) }

    OrbePage("Expériences", onBack) {
        if (e == null) {
            item {
                Text(
                    if (list == null) "Chargement…" else "Cette expérience n'existe plus.",
                    style = OType.caption,
                )
            }
            // Returning here adds no more items, so everything below can treat e as non-null.
            return@OrbePage
        }

        val r = analyze(e, state, today)
        // When the verdict colour is the neutral O.text3, the icon and headline use O.text
        // instead; the circle behind still uses the verdict colour.
        val tint = if (verdictColor(r) == O.text3) O.text else verdictColor(r)

        item(key = "hero") {
            Column(
                Modifier.fillMaxWidth().padding(top = 18.dp, bottom = 6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // véritable cercle
                Box(
                    Modifier.size(64.dp).clip(CircleShape)
                        .background(verdictColor(r).copy(alpha = .18f))
                        .border(1.dp, verdictColor(r).copy(alpha = .4f), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // posée au centre : sinon une icône plus petite que la box
                    // s'ancre en haut à gauche
                    Icon(
                        templateIcon(e.templateKey), null, Modifier.size(28.dp),
                        tint = tint,
                    )
                }
                // dayIndex and days come from the experiment. The kicker reads "JOUR 3/14" on the
                // third day of a 14-day run.
                Text(
                    if (e.isActive(today)) "EN COURS · JOUR ${e.dayIndex(today)}/${e.days}"
                    else "TERMINÉE",
                    style = OType.kicker,
                )
                Text(
                    verdictLine(r),
                    style = OType.display.copy(
                        color = tint, fontSize = 26.sp, textAlign = TextAlign.Center,
                        lineHeight = 32.sp,
                    ),
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    OrbeBadge(color = O.above, icon = Lucide.moon) {
                        // daysDuring and daysBefore are the counts used by analyze, and both are
                        // shown as nights.
                        Text("${r.daysDuring} nuits · ${r.daysBefore} avant",
                            style = OType.small.copy(color = O.text))
                    }
                    // The badge is shown only when adherence is non-null.
                    r.adherence?.let { a ->
                        OrbeBadge(color = O.normal, icon = Lucide.check) {
                            // toInt truncates, so an adherence of 0.999 shows as "Fait 99 %", not
                            // 100.
                            Text("Fait ${(a * 100).toInt()} %",
                                style = OType.small.copy(color = O.text))
                        }
                    }
                }
            }
        }


item(key = "insight") { experimentDetailLambda8_0_2(e, r, today, container, onAsk, this) }

        item(key = "chart") {
            OrbePlate(gap = 12.dp) { experimentDetailLambda8_0_3_0(r, metric, this) }
        }

        item(key = "metrics-title") { metricsTitle() }

        for (f in r.effects) {
            // Item keys come from the metric, so each metric must appear at most once in r.effects
            // or the keys collide.
            item(key = "m-${f.metric}") {
                OrbeRow(
                    name = f.metric.label,
                    sub = effectLine(f),
                    value = if (f.verdict == Verdict.NOT_ENOUGH) null
                            else f.diff?.let { fmtSigned(it, f.metric) },
                    valueColor = when (f.improved) {
                        // A null improved value means no direction, so the row keeps the secondary
                        // text colour.
                        true -> O.normal; false -> O.stress
                        null -> O.text2
                    },
                    onClick = { metric = f.metric }, isLast = false,
                    leading = {
                        Box(
                            Modifier.size(36.dp).clip(CircleShape).background(O.w(0x14FFFFFFL)),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                when (f.verdict) { Verdict.NET -> "●●"; Verdict.LIGHT -> "●"
                                    Verdict.NONE -> "○"; Verdict.NOT_ENOUGH -> "…" },
                                style = OType.small.copy(
                                    color = when (f.improved) { true -> O.normal
                                        false -> O.stress; null -> O.text3
                                    }, fontWeight = FontWeight.Bold),
                            )
                        }
                    },
                )
            }
        }

        // adhérence — seules les expériences qui suivent l'adhérence ont une grille
        if (e.trackAdherence) item(key = "adherence") {
            OrbePlate(gap = 10.dp) {
                Text("Jours faits", style = OType.section)
                AdherenceStrip(e, today)
                Text(
                    "Vert : fait · corail : pas fait (écarté du calcul) · gris : non renseigné (compté comme fait).",
                    style = OType.micro,
                )
                if (e.isActive(today)) {
                    // done is null when nothing is recorded for today, and then neither chip is
                    // selected.
                    val done = e.doneOn(today)
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        OrbeChip(
                            label = "Fait aujourd'hui", selected = done == true,
                            onClick = { scope.launch { store.setDoneToday(e.id, today, true) } },
                            icon = Lucide.check, accent = O.normal,
                        )
                        OrbeChip(
                            label = "Pas aujourd'hui", selected = done == false,
                            onClick = { scope.launch { store.setDoneToday(e.id, today, false) } },
                            icon = Lucide.x, accent = O.stress,
                        )
                    }
                }
            }
        }



item(key = "how") {
    howSection()
}

        // actions
        item(key = "actions") {
            Row(
                Modifier.fillMaxWidth().padding(top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top,
            ) {
                // Stopping is offered only while the experiment is active, but deleting is always
                // offered.
                if (e.isActive(today)) OrbeGhostButton(
                    "Arrêter", { confirm = "stop" }, Modifier.weight(1f), icon = Lucide.square,
                )
                OrbeGhostButton(
                    "Supprimer", { confirm = "delete" }, Modifier.weight(1f),
                    color = O.alert, icon = Lucide.trash2,
                )
            }
        }
    }

    // The dialog is outside OrbePage, so it is drawn over the page whenever confirm is set.
    confirm?.let { which ->
        AlertDialog(
            onDismissRequest = { confirm = null },
            title = { Text(if (which == "stop") "Arrêter l'expérience ?" else "Supprimer cette expérience ?") },
            text = {
                Text(if (which == "stop") "Les soirées déjà enregistrées restent, le suivi s'arrête."
                else "Tout l'historique de cette période sera effacé.")
            },
            confirmButton = {
                androidx.compose.material3.TextButton(onClick = {
                    scope.launch {
                        // The stop date is read from the clock at tap time, not from the today
                        // parameter.
                        if (which == "stop") store.stopEarly(e!!.id, LocalDate.now())
                        else store.delete(e!!.id)
                        // The dialog closes and the page navigates back only after the store call
                        // returns. If that call throws, the dialog stays open.
                        confirm = null; onBack()
                    }
                }) { Text(if (which == "stop") "Arrêter" else "Supprimer") }
            },
            dismissButton = {
                androidx.compose.material3.TextButton(onClick = { confirm = null }) { Text("Annuler") }
            },
        )
    }
}
