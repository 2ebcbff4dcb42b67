package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.ui.components.Atmosphere
import com.braretix.coachsante.ui.orbe.GlassButton
import com.braretix.coachsante.ui.orbe.OrbeDetailHeader
import com.braretix.coachsante.ui.orbe.OrbePage
import com.braretix.coachsante.ui.theme.Lucide
import java.time.LocalDate

/** La liste des tendances ; chaque ligne ouvre un graphe plein-page. */
private fun LazyListScope.orbeTrendList(
    trends: List<Trend>, atm: Atmosphere, onOpen: (Int) -> Unit,
) { orbeTrends(trends, atmColors(atm), atmSoft(atm), onOpen)
    item(key = "trendsEnd") { Spacer(Modifier.height(20.dp)) }
}

/**
 * Page de détail — Récupération. Tap sur une ligne de tendance → graphique plein-page.
 */
@Composable
fun OrbeRecoveryDetail(
    container: AppContainer, date: LocalDate, nav: DetailNav,
    insight: @Composable (Modifier) -> Unit, trends: List<Trend>,
) {
    val healthState by container.health.state.collectAsStateWithLifecycle()
    val d = healthState.day(date)
    val s = healthState.score(date)
    val b = s?.baselines
    // Null means no trend chart is open. Otherwise it holds the index of the tapped trend row.
    var openTrend by remember { mutableStateOf<Int?>(null) }
    var detail by remember { mutableStateOf(false) }

    if (detail) {
        val comp = s?.recoveryComponents
        // The dialog opens only when the day, the recovery components and the recovery score all
        // exist. Otherwise the flag is reset here, so a tap never leaves the dialog pending.
        if (d != null && comp != null && s?.recovery != null) {
            // The previous day's effort comes from the score for date minus one day. It is null
            // when that day has no score.
            RecoveryDialog(d, comp, s.recovery, s.sleep, s.baselines, healthState.score(date.minusDays(1))?.effort, remember { { detail = false } })
        } else detail = false
    }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        val atm = Atmosphere.AUBE
        OrbePage(
            atm = atm, sceneHeight = 420.dp, contentTop = 0.dp,
            header = {
                OrbeDetailHeader("Récupération", back = nav.back, date = orbeDayTitle(date)) {
                    GlassButton(Lucide.clock, "Chronologie du jour", remember(nav, date) { { nav.timeline(date) } })
                }
            },
        ) {
            item(key = "berkeley")
            { Sanctuary(atm, sceneOf("Récupération"), Modifier.fillMaxWidth().aspectRatio(0.78f).frostedBottom(atm, from = 0.4f), tall = false, axis = "Périaxe", motto = "La restauration, attestée.", fontCase = TextCase.Original) }
            item(key = "content") {
                Column(Modifier.padding(horizontal = 20.dp).padding(top = 12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The hero card appears only when a recovery score exists. It is the only way
                    // to open the dialog.
                    s?.recovery?.let { r -> HeroScoreCard(atm = atm, score10 = r, titre = "RÉCUPÉRATION", rang = "PÉRIAXE", pastilleCou = "ON_READ", pastilleChevron = "TAP_DÉTAIL", sous = null, onClick = { detail = true }) }
                    // A missing score counts the same as an empty signal list, and both show the
                    // placeholder text.
                    if (s?.signals?.isNotEmpty() == true) {
                        SmallCap("Ce qu'elle dit aujourd'hui".uppercase(), atmColors(atm).ink)
                        RecoveryData(atm, d?.hrvMs, d?.restingHr, d?.sleepMinutes, d?.steps, d?.skinTempDeltaC, b)
                        RecoveryVerdict(atm, s)
                    } else Text("Porte ta montre — les mesures (HRV, FC repos, sommeil, température) apparaissent ici.", color = atmColors(atm).ink.copy(alpha = 0.6f))
                    insight(Modifier.fillMaxWidth())
                    val tnd = atmColors(atm).ink.copy(alpha = 0.5f)
                    SmallCap("Tendances".uppercase(), tnd)
                }
            }
            orbeTrendList(trends, atm) { openTrend = it }
            item(key = "timeline") {
                val clock = Lucide.clock
                // Keyed on nav and date, so the callback opens the timeline for the date currently
                // shown.
                val onTimeline = remember(nav, date) { { -> nav.timeline(date) } }
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    GlassButton(clock, "Chronologie du jour", onTimeline, isText = true)
                }
            }
        }
        // This is drawn after OrbePage inside the same Box, so the full-page chart covers the
        // detail page. The index points into trends.
        openTrend?.let { idx ->
            OrbeTrendPage(container, date, trends, idx, Atmosphere.AUBE, "Récupération · ${orbeDayTitle(date)}", remember { { openTrend = null } })
        }
    }
}
