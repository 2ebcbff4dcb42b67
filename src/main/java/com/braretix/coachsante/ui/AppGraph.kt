package com.braretix.coachsante.ui

import androidx.navigation.NavHostController
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.ai.IntelligenceThreads
import com.braretix.coachsante.ui.screens.reportSectionNote
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val PICKED = "picked_exercise"
private const val CREATED = "created_exercise"

// ── Click "robot" depuis n'importe où → ouvre le coach sur le point donné.
fun openPointIn(
    container: AppContainer,
    nav: NavHostController,
    key: String,
    title: String,
): (Long) -> Unit = { id ->
    container.scope.launch {
        openPointInCoroutine(container, id, key, title, nav)
    }
}

// ── Click de la page Intelligence → ouvre un chat contenant la note. ──
fun openNudgeIn(
    container: AppContainer,
    nav: NavHostController,
    key: String,
    title: String,
    marker: String,
    text: String,
) {
    container.scope.launch {
        val cid = IntelligenceThreads.seedNote(container.db, key, title, marker, text)
        // Navigation has to happen on the main thread, so only the database write above runs on
        // the container scope, and the screen opens only once the note's conversation id exists.
        withContext(kotlinx.coroutines.Dispatchers.Main) {
            showNudge(nav, title, cid)
        }
    }
}

// ── Click sur un sujet du bilan → ouvre un chat contenant le point concerné.
fun openReportSectionIn(
    container: AppContainer,
    nav: NavHostController,
    r: com.braretix.coachsante.ai.HealthReport,
    s: com.braretix.coachsante.ai.HealthReport.Section,
) {
    // The note text is built on the caller's thread before launching, so only the database insert
    // runs in the coroutine.
    val (marker, text) = reportSectionNote(r, s)
    container.scope.launch {
        // Every report section is seeded under the same "bilan" key and title, whichever section
        // was clicked.
        val cid = IntelligenceThreads.seedNote(container.db, "bilan", "Bilan", marker, text)
        withContext(kotlinx.coroutines.Dispatchers.Main) {
            showReportSection(nav, s, cid)
        }
    }
}

// ── "Discuter" depuis une page d'analyse → ouvre un chat avec la question pré-posée.
fun askIn(
    container: AppContainer,
    nav: NavHostController,
    key: String,
    title: String,
    question: String?,
    send: Boolean,
) {
    container.scope.launch {
        val cid = IntelligenceThreads.newFromPage(container.db, key, title, question)
        withContext(kotlinx.coroutines.Dispatchers.Main) {
            showAsk(nav, title, question, cid, send)
        }
    }
}
