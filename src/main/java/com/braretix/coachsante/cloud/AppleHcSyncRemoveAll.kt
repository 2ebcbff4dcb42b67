package com.braretix.coachsante.cloud

import com.braretix.coachsante.AppContainer
import java.time.Instant
import androidx.health.connect.client.time.TimeRangeFilter

/**
 * Supprime de Health Connect les copies écrites par l'app (sur les
 * 400 derniers jours jusqu'à 1 h dans le futur) et renvoie le nombre
 * d'enregistrements effacés. Un lot en échec est ignoré.
 */
internal suspend fun AppleHcSync.removeAllCopies(c: AppContainer): Int {
    // Without a Health Connect client, nothing is deleted and the count is 0.
    val client = c.healthConnect.clientOrNull() ?: return 0
    val range = TimeRangeFilter.between(
        Instant.now().minusSeconds(400L * 86_400),
        Instant.now().plusSeconds(3_600),
    )
    var n = 0
    for (cls in types) {
        // Only records flagged as copies from this package are kept. Those without a client record
        // id cannot be targeted and are skipped.
        val ids = readAll(client, cls, range)
            .filter { isCopy(it) && it.metadata.dataOrigin.packageName == "com.braretix.coachsante" }
            .mapNotNull { it.metadata.clientRecordId }
        // Effacement par lots de 400 identifiants client, sans identifiant Health Connect.
        for (batch in ids.chunked(400)) {
            // A failed batch is not counted. The total counts the ids sent in successful calls.
            runCatching { client.deleteRecords(cls, emptyList(), batch) }
                .onSuccess { n += batch.size }
        }
    }
    return n
}
