package com.braretix.coachsante.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.health.connect.client.HealthConnectClient
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.data.prefs.AppSettings
import com.braretix.coachsante.onboarding.WatchModel
import com.braretix.coachsante.scoring.DayMetrics
import com.braretix.coachsante.scoring.DayScores
import com.braretix.coachsante.ui.F
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.rememberDemoToggle
import java.time.LocalDate

/**
 * ② Trois tuiles compactes : sommeil · récupération · effort.
 * Sommeil et Récup sont masquées ensemble, Effort séparément, selon l'état de la montre.
 */
@Composable
private fun LazyItemScope.HomeTilesItem(
    dayMetrics: DayMetrics?,
    watchGap: MissingData.Gap,
    dayScores: DayScores?,
    nav: HomeNav,
    date: LocalDate?,
    watchConfirmed: State<WatchCheck.Confirmed>,
) {
    // ── ② Représentations compactes ──────────────────────────────────────
    Row(
        Modifier
            .tourTarget("home.tiles"),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        val sleepSummary = dayMetrics?.sleep
        // One flag hides Sleep and Recovery together; Effort has its own check below.
        val hide = WatchCheck.hideSleep(watchGap, watchConfirmed.value)
        if (!hide) HomeTile(
            label = "Sommeil",
            value = dayScores?.sleep,
            labelColor = O.sleepSoft,
            sub = sleepSummary?.let {
                // Without a computed sleep need, the target falls back to 480 minutes.
                val need = dayScores?.sleepNeed?.totalMin ?: 480
                "${F.hm(it.asleepMin)} / ${F.hm(need)}"
            },
            subColor = O.text3,
            modifier = Modifier.weight(1f),
            onClick = remember(nav, date) { { nav.detail("sleep", date!!) } },
        )
        // With no recovery score, the subtitle reads "en attente" only while sleep is also
        // missing; with sleep but no score, it stays empty.
        val recovery = dayScores?.recovery
        if (!hide) HomeTile(
            label = "Récup",
            value = recovery,
            labelColor = O.recoverySoft,
            sub = recovery?.let(::recoveryWord)
                ?: if (sleepSummary == null) "en attente" else null,
            subColor = if (recovery != null && recovery < 34) {
                // Recovery scores under 34 switch the subtitle to this accent instead of O.text3.
                O.accent(0xFFFF9A9A)
            } else O.text3,
            modifier = Modifier.weight(1f),
            onClick = remember(nav, date) { { nav.detail("recovery", date!!) } },
        )
        // The target range wins over the rest-day label; "jour de repos" shows only when no target
        // exists.
        val effort = dayScores?.effort
        if (!WatchCheck.hideEffort(watchGap, watchConfirmed.value)) HomeTile(
            label = "Effort",
            value = effort,
            labelColor = O.effortSoft,
            sub = dayScores?.effortTarget?.let { "cible ${it.first}–${it.last}" }
                ?: if (dayScores?.restDay == true) "jour de repos" else null,
            subColor = O.text3,
            modifier = Modifier.weight(1f),
            onClick = remember(nav, date) { { nav.detail("effort", date!!) } },
        )
    }
}

/** ③ CTA — le point d'entrée du bilan. */
@Composable
private fun LazyItemScope.ReportItem(container: AppContainer, nav: HomeNav) {
    // Remembered on nav so the callback stays the same lambda across recompositions.
    ReportHomeRow(container, remember(nav) { { nav.navigate("bilan") } })
}

/** ③½ — la ligne d'attente de la montre. */
@Composable
private fun LazyItemScope.WatchItem(container: AppContainer, date: LocalDate?) {
    WatchWaitingLine(container, date!!)
}

/** ④ — section manquante : la carte Health Connect. */
@Composable
private fun LazyItemScope.MissingDataItem(
    container: AppContainer,
    today: LocalDate,
    nav: HomeNav,
    stateDelegate: State<com.braretix.coachsante.data.HealthState>,
    settingsDelegate: State<com.braretix.coachsante.data.prefs.AppSettings?>,
) {
    // ── ④ Section manquante : explique + propose la RAZ Health Connect ──
    val healthCtx = LocalContext.current
    // The toggle is remembered per container, and the demo callback is rebuilt only when it
    // changes.
    val demoOn = rememberDemoToggle(container)
    MissingDataCard(
        state = stateDelegate.value,
        today = today,
        activeWatch = WatchModel.parse(settingsDelegate.value?.primaryWatch),
        onOpenHealthConnect = remember(healthCtx) { { openHealthConnectManage(healthCtx) } },
        skipWatchCheck = nav.watchCheck,
        onTryDemo = remember(demoOn) { { demoOn(true) } },
    )
}

/**
 * Any exception from building or starting the intent is dropped, so the tap simply does nothing.
 */
private fun openHealthConnectManage(ctx: Context) {
    // Ouvre la gestion des données Health Connect ; un échec est ignoré.
    runCatching {
        ctx.startActivity(HealthConnectClient.getHealthConnectManageDataIntent(ctx))
    }
}
