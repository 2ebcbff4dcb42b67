package com.braretix.coachsante.ui.screens.strength

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.data.demo.DemoData
import com.braretix.coachsante.data.healthconnect.HrRange
import com.braretix.coachsante.scoring.HrSample
import com.braretix.coachsante.strength.WorkoutSession
import com.braretix.coachsante.ui.components.Atmosphere
import com.braretix.coachsante.ui.orbe.GlassButton
import com.braretix.coachsante.ui.orbe.OrbeDetailHeader
import com.braretix.coachsante.ui.orbe.OrbePage
import com.braretix.coachsante.ui.rememberBodyKg
import com.braretix.coachsante.ui.share.ShareKind
import com.braretix.coachsante.ui.share.localShare
import com.braretix.coachsante.ui.share.shareRoute
import com.braretix.coachsante.ui.theme.Lucide

/**
 * Résumé post-séance. Données : WorkoutSession (space.strength) + FC sur la
 * fenêtre de la séance (Health Connect, ou données démo en mode démo).
 */

@Composable
fun SessionSummaryOrbe(
    container: AppContainer,
    id: String,
    onBack: () -> Unit,
    onExercise: ((String, String, String) -> Unit)? = null,
) {
    val bodyKg = rememberBodyKg(container)
    val scope = rememberCoroutineScope()
    // Keyed on id, so a new id restarts the load. Data stays null until both the session and its
    // heart rate are ready, and stays null for good if no session has this id.
    val data by produceState<Pair<WorkoutSession, List<HrSample>>?>(initialValue = null, id) {
        val s = container.space.strength.get(id) ?: return@produceState
        // Fenêtre FC : 1 min avant le début, 5 min après la fin (ou maintenant).
        val from = s.startedAt - 60_000
        // A session still in progress ends its window at the current time. Example: a session from
        // 10:00 to 10:45 reads heart rate from 9:59 to 10:50.
        val to = (s.endedAt ?: System.currentTimeMillis()) + 300_000
        // Any failure while reading heart rate gives an empty list, so the summary still shows
        // without heart rate.
        val hr = runCatching {
            if (container.demo) {
                val date = java.time.Instant.ofEpochMilli(s.startedAt)
                    .atZone(java.time.ZoneId.systemDefault()).toLocalDate()
                // Demo samples are generated for the session's start day, then cut to the same
                // window as real data.
                DemoData.generate(date, date, java.time.ZoneId.systemDefault()).hr
                    .filter { it.time in from..to }
            } else HrRange.read(container, from, to)
        }.getOrDefault(emptyList())
        value = s to hr
    }
    val share = localShare.current
    OrbePage(
        atmosphere = Atmosphere.BRAISE,
        orbeSize = 300.dp,
        header = {
            OrbeDetailHeader(
                title = "Résumé de séance",
                onBack = onBack,
                // Partage de cette séance via sa route ShareKind.SESSION.
                trailing = {
                    val shareAction = remember(share, id) {
                        { share(shareRoute(ShareKind.SESSION, id)) }
                    }
                    GlassButton(Lucide.share2, "Partager la séance", shareAction)
                },
            )
        },
    ) {
        sessionSummaryContent(
            bodyKg, container, data, scope, onExercise, onBack, this
        )
    }
}
