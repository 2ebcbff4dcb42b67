/*
 * Runs a cloud force refresh with the busy flag set, then puts either the error text or a French
 * status summary into result.
 */
package com.braretix.coachsante.ui.screens

import androidx.compose.runtime.MutableState
import com.braretix.coachsante.cloud.OrbeCloud

internal suspend fun forceRefreshAppleWatch(
    cloud: OrbeCloud,
    busy: MutableState<Boolean>,
    result: MutableState<String>,
) {
    busy.value = true
    val r = cloud.forceRefresh()
    // A non-null error takes precedence; only without one is the summary built.
    result.value =
        r.error?.let { "Échec : $it" }
            ?: (
                buildString {
                    // Zero or negative counts give the "no new measure" wording; 3 gives "3
                    // nouvelles mesures reçues".
                    append(if (r.received > 0) "${r.received} nouvelles mesures reçues" else "Aucune nouvelle mesure en attente")
                    append(" · dernière mesure : ")
                    append(ago(r.lastSample))
                    append(" · montre vue : ")
                    append(ago(r.watchSeen))
                    append(". Scores recalculés.")
                }
                )
    busy.value = false
}
