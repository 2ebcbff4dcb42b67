package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.ui.components.Atmosphere
import com.braretix.coachsante.ui.orbe.GlassButton
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OrbeDetailHeader
import com.braretix.coachsante.ui.orbe.OrbePage
import com.braretix.coachsante.ui.rememberPlannedEffort
import com.braretix.coachsante.ui.theme.Lucide
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Date en chiffres (`9 juillet`), sans jour de semaine. */
private val dayMonth = DateTimeFormatter.ofPattern("d MMMM", Locale.FRENCH)
/** Teintes du plateau nuit. */
private val nightPlate: Color get() = O.surface(0xB8121230)
private val nightText2: Color get() = O.gray(0xFFA9ABC8)
private val nightGrad: List<Color> get() = listOf(O.accent(0xFF8A98FF), O.accent(0xFFC9BEFF))
private val nightInk: Color get() = O.surface(0xFF0A0B26)

@Composable
fun OrbeEffortDetail(container: AppContainer, date: LocalDate, nav: DetailNav,
                     insight: @Composable (Modifier) -> Unit, trends: List<Trend>) {
    val state by container.health.state.collectAsStateWithLifecycle()
    val d = state.day(date)
    val s = state.score(date)
    val effort = s?.effort
    val planned = rememberPlannedEffort(container, date, state)
    // Null means no trend is open. The header button opens the first one, index 0.
    var openTrend by remember { mutableStateOf<Int?>(null) }  // index de la tendance ouverte
    var detail by remember { mutableStateOf(false) }          // EffortDialog ouvert

    // The dialog needs both the day and its effort score. If either is missing, the flag is
    // cleared so the dialog doesn't pop up later when that data arrives.
    if (detail && d != null && effort != null) {
        // The daily TRIMP mean is passed only once its baseline is ready. Otherwise the dialog
        // gets null.
        val base = s?.baselines?.dailyTrimp?.takeIf { it.ready }?.mean
        EffortDialog(d, effort, base) { detail = false }
    } else if (detail) detail = false

    // The Box lets the trend page sit on top of the page.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
    OrbePage(
        atmosphere = Atmosphere.BRAISE,
        atmosphereHeight = 400.dp,
        bottomInset = 0.dp,
        topBar = {
            OrbeDetailHeader(
                title = "Effort", onBack = nav.back, heading = orbeDayTitle(date),
                trailing = { GlassButton(Lucide.chartLine, "Tendances sur 30 jours", onClick = { openTrend = 0 }) },
            )
        },
        content = {
            orbeEffortDetailContent(d, trends, planned, s, { detail = true }, date, insight, state) {
                // Opens the trend at the index reported by the content.
                openTrend = it
            }
        },
    )
    // Drawn after OrbePage in the same Box, so the trend page covers the detail screen. Closing it
    // sets the index back to null.
    openTrend?.let {
        OrbeTrendPage(container, date, trends, it, Atmosphere.BRAISE, "Effort · ${orbeDayTitle(date)}") { openTrend = null }
    }
    }
}
