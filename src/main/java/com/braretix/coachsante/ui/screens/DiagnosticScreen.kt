/*
 * Wraps the Orbe diagnostic page as the Diagnostic screen. Also formats a latency report as plain
 * text, puts it on the system clipboard under a fixed label and confirms with a short toast.
 */
package com.braretix.coachsante.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.Composable
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.diagnostics.LatencyReport
import com.braretix.coachsante.diagnostics.LatencyReportText

/**
 * Écran Diagnostic : enveloppe la page Orbe [OrbeDiagnosticScreen].
 */
@Composable
fun DiagnosticScreen(container: AppContainer, onBack: () -> Unit) {
    OrbeDiagnosticScreen(container, onBack)
}

/** Copie le rapport au presse-papiers. */
fun copyReport(context: Context, container: AppContainer, report: LatencyReport) {
    // Each value the formatter hands to the lambda is turned into a readable label by
    // container.healthConnect.appLabel before the text is built.
    val text = LatencyReportText.format(report) { container.healthConnect.appLabel(it) }
    val cm = context.getSystemService(ClipboardManager::class.java)
    cm.setPrimaryClip(ClipData.newPlainText("Diagnostic de la montre", text))
    Toast.makeText(context, "Rapport copié", Toast.LENGTH_SHORT).show()
}
