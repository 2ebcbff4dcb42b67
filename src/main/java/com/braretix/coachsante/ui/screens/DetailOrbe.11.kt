package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.scoring.DayScores
import com.braretix.coachsante.scoring.SleepSummary
import com.braretix.coachsante.ui.Better
import com.braretix.coachsante.ui.F
import com.braretix.coachsante.ui.statusFor
import com.braretix.coachsante.ui.components.Atmosphere
import com.braretix.coachsante.ui.components.Status
import com.braretix.coachsante.ui.components.coachClickable
import com.braretix.coachsante.ui.components.stageColors
import com.braretix.coachsante.ui.components.stageLabels
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.theme.Lucide
import com.braretix.coachsante.ui.theme.themed
import java.time.LocalDate
import kotlin.math.roundToInt

// Lignes de la page de détail du sommeil.
private fun buildOrbePage(
    sleep: SleepSummary?,
    isToday: Boolean,
    scores: DayScores?,
    trends: List<*>,
    qualityState: MutableState<Boolean>,
    container: AppContainer,
    date: LocalDate,
    nav: DetailNav,
    state: State<*>,
    insight: @Composable (Modifier) -> Unit,
    showPlanState: MutableState<Boolean>,
    alarmLabel: String,
    explainState: MutableState<Boolean>,
    openTrendState: MutableState<Int>,
    orbePage: LazyListScope,
) {
    // Anneau du score de sommeil : "Au lit" à gauche, "Durée" à droite.
    orbePage.item("orbe") {
        val scoreTone = scores?.sleep
        val sub = when {
            // A null score has two causes: no night was received at all, or a night exists but no
            // score can be given yet, which the dial shows as calibrating.
            scoreTone == null -> if (sleep == null) "Aucune nuit" else "Étalonnage"
            scores?.provisional == true -> sleepPhrase(scoreTone) + " · provisoire"
            else -> sleepPhrase(scoreTone)
        }
        // The dial opens the quality breakdown only when score components exist. Clipping before
        // the click modifier keeps the touch area and ripple inside the rounded corners.
        Box(
            Modifier.fillMaxWidth().height(190.dp)
                .let { if (scores?.sleepComponents != null) it.clip(
                    RoundedCornerShape(24.dp)).coachClickable { qualityState.value = true } else it }) {
            ScoreDial(scoreTone, listOf(O.sleepRing.first(), themed(Color(0xFFE0D6FF), Color(0xFF9A86F2))), false,
                190.dp, 190f, 80f, 15f, O.surface(0x590A0C28), 70f, "QUALITÉ", sub, O.text(0xFFD2C6FF),
                52.sp, 60.dp, "Score de sommeil ${scoreTone ?: "en attente"}",
                Modifier.align(Alignment.Center),
                compact = false, labelSize = 10.5.sp) { k -> drawMoonHorizon(k) }
            // Durée : statut par rapport à la normale personnelle.
            val durStatus = statusFor(sleep?.asleepMin?.toDouble(), scores?.baselines?.sleepMinutes, better = Better.HIGHER)
            SideStat(Lucide.bedDouble, "Au lit", sleep?.inBedMin?.let { F.hm(it) } ?: "—",
                sleep?.let { "${F.time(it.onset)} → ${F.time(it.wake)}" }, NightText2, Alignment.Start, Modifier.align(Alignment.TopStart).offset(y = 60.dp),)
            SideStat(Lucide.moon, "Durée", sleep?.asleepMin?.let { F.hm(it) } ?: "—",
                sleep?.let { when (durStatus) { Status.NORMAL -> "Dans ta normale"
                    // A neutral status shows no sub-line and keeps the plain night colour rather
                    // than a status colour.
                    Status.NEUTRAL -> null
                    Status.ABOVE, Status.GOOD_HIGH -> "Au-dessus"; Status.LOW -> "Sous ta normale"
                    else -> durStatus.label } },
                if (durStatus == Status.NEUTRAL) NightText2 else orbeStatusColor(durStatus), Alignment.End, Modifier.align(Alignment.TopEnd).offset(y = 60.dp),
                extra = scores?.sleepNeed?.let { "Besoin habituel" to F.hm(it.baseMin) },)
        }
    }

    // Indicateurs clés de la nuit : endormissement, efficacité, FC min.
    if (sleep != null) {
        // Item keys must be unique within the list. Items that exist only for a received night are
        // added conditionally, so the other keys stay stable.
        orbePage.item("pills") {
            Row(Modifier.fillMaxWidth().padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.Top) {
                NightPill("Endormi en", "${sleep.latencyMin} min")
                // Efficiency is a fraction, so 0.873 displays as "87 %".
                NightPill("Efficacité", "${(sleep.efficiency * 100).roundToInt()} %")
                val recLo = sleep.hrLowest
                // The heart-rate pill is dropped when there is no lowest value. The centred row
                // then holds two pills instead of three.
                if (recLo != null) NightPill("FC min", F.n0(recLo))
            }
            // This note appears only when the night arrived in several pieces, for example "Nuit
            // reçue en 3 morceaux, fusionnée".
            if (sleep.pieces > 1) Text("Nuit reçue en ${sleep.pieces} morceaux, fusionnée",
                style = OType.micro.copy(color = NightText2, textAlign = TextAlign.Center), modifier = Modifier.fillMaxWidth().padding(top = 6.dp),)
            PhoneFillNote(sleep, Modifier.padding(top = 10.dp))
        }
    }
    // Attente des données de la montre, seulement pour la nuit du jour.
    if (sleep != null && isToday) {
        // The watch-wait line is shown only for today's night, and only once a night has been
        // received.
        orbePage.item("watchwait") {
            WatchWaitingLine(container, date, Modifier.padding(top = 8.dp))
        }
    }

    orbePage.item("phases") {
        // The card is always clipped, but it opens the deep-sleep metric only when the night has
        // stages. A night without stages has nothing to drill into.
        Box(Modifier.padding(top = 14.dp).clip(RoundedCornerShape(24.dp)).let { if (sleep?.hasStages == true) it.coachClickable { nav.metric("sleep_deep", date) } else it }) {
            if (sleep == null) {
                // Aucune session de sommeil reçue pour ce jour.
                EmptyPlate(Lucide.moon,
                    "Pas de nuit : aucune session de sommeil reçue pour ce jour.", NightPlate)
            } else {
                GlowPlate(O.sleep.first(), color = NightPlate, glow = 0.16f) {
                    Row(verticalAlignment = Alignment.Bottom) {
                        Text("Phases de la nuit", Modifier.weight(1f), style = OType.section)
                        Text("${F.time(sleep.start)} → ${F.time(sleep.end)}",
                            style = OType.small.copy(color = NightText2))
                    }
                    if (sleep.hasStages) {
                        // Hypnogramme, puis les temps par phase sur 4 colonnes.
                        OrbeHypnogram(sleep, Modifier.padding(top = 10.dp))
                        Row(Modifier.fillMaxWidth().padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.Top) {
                            // Stage indices point into stageColors and stageLabels, so each pair
                            // must keep its index. The columns show REM, deep, light, then awake,
                            // which is not index order.
                            listOf(1 to sleep.remMin, 3 to sleep.deepMin, 2 to sleep.lightMin, 0 to sleep.awakeMin).forEach { (s, m) ->
                                Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        Box(Modifier.size(8.dp).clip(CircleShape).background(stageColors[s]))
                                        Spacer(Modifier.width(5.dp))
                                        Text(stageLabels[s], maxLines = 1, style = OType.micro.copy(color = NightText2))
                                    }
                                    // A stage with no minutes shows as zero, so all four columns
                                    // always appear.
                                    Text(F.hm(m ?: 0), style = OType.numberSmall.copy(fontSize = 14.sp),
                                        modifier = Modifier.padding(top = 2.dp))
                                }
                            }
                        }
                    } else {
                        Text("Cette nuit n'a pas de phases détaillées (seulement endormi / éveillé).",
                            style = OType.caption.copy(color = NightText2), modifier = Modifier.padding(top = 10.dp))
                    }
                }
            }
        }
    }

    orbePage.item("tiles") { tilesItem(date, nav, scores, state) }

    // Ce qui fait la note
    orbePage.item("insight") {
        Box(Modifier.padding(top = 10.dp)) { insight(Modifier) }
    }
    // Accès au plan de ce soir, seulement sur la nuit du jour.
    if (isToday && scores != null) {
        // The plan button needs both today's date and a score. A past night or an unscored night
        // gets no button.
        orbePage.item("toPlan") {
            NightButton("Voir le plan de ce soir", Lucide.moon, Modifier.padding(top = 14.dp),
                Lucide.chevronRight) { showPlanState.value = true }
        }
    }
    // Carte de ce soir, avec l'heure du réveil.
    if (scores != null) {
        orbePage.item("tonightCard") {
            tonightCardItem(date = date, alarmLabel = alarmLabel, nav = nav, stateDelegate = state, explainState = explainState)
        }
    }
    // Tendances
    orbePage.item("trendsH") { trendsH() }
    // A tapped trend is recorded by its index in trends, so that list's order must match what the
    // detail view reads.
    orbePage.orbeTrendList(trends, Atmosphere.NUIT) { i -> openTrendState.value = i }
}
