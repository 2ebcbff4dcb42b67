/*
 * Turns stored points into display models and picks the AI status banner. toUi formats the
 * creation time, decodes the advice JSON and labels the kind through PointKinds; AiStatusBanner
 * collects the status and key flows and shows at most one banner.
 */
package com.braretix.coachsante.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.data.db.PointEntity
import com.braretix.coachsante.points.AiStatus
import com.braretix.coachsante.ui.components.AlertBanner
import com.braretix.coachsante.ui.components.InsightUi
import com.braretix.coachsante.ui.components.Status
import com.braretix.coachsante.util.Fmt

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

import kotlinx.serialization.json.Json

private val json = Json { ignoreUnknownKeys = true }

fun PointEntity.toUi(): InsightUi {
    val created = Instant.ofEpochMilli(createdAt).atZone(ZoneId.systemDefault())
    // Points created on the current local day show only the time; older ones show date and time.
    val whenLabel = if (created.toLocalDate() == LocalDate.now()) Fmt.time(Instant.ofEpochMilli(this.createdAt)) else Fmt.dateTime(Instant.ofEpochMilli(this.createdAt))
    // Malformed or non-list advice JSON gives an empty advice list instead of throwing.
    val advice = runCatching { json.decodeFromString<List<String>>(adviceJson) }.getOrDefault(emptyList())
    return InsightUi(
        title = title,
        summary = summary,
        advice = advice,
        kindLabel = PointKinds.label(kind),
        whenLabel = whenLabel,
        stale = stale,
    )
}

@Composable
fun AiStatusBanner(container: AppContainer, onSettings: () -> Unit) {
    // The initial values OK and true keep the banner hidden until the flows emit real values.
    val status by remember(container.space) { container.space.points.observeStatus() }.collectAsStateWithLifecycle(AiStatus.OK)
    val hasKey by container.apiKeys.hasKey.collectAsStateWithLifecycle(true)
    if (container.demo) return  // pas de bannière en mode démo
    // Order sets priority: a missing key wins over any status, and any other status returns with
    // no banner.
    val (message, tone) = when {
        !hasKey -> "Ajoute ta clé API Claude pour recevoir des points." to Status.WARN
        status == AiStatus.INVALID_KEY -> "Clé API invalide : les points sont en pause." to Status.ALERT
        status == AiStatus.BUDGET -> "Plafond mensuel atteint : les points sont en pause." to Status.WARN
        else -> return
    }
    AlertBanner(message, status = tone, action = "Réglages", onAction = onSettings)
}
