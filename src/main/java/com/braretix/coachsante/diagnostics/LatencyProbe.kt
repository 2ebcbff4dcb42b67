package com.braretix.coachsante.diagnostics

import androidx.health.connect.client.changes.DeletionChange
import androidx.health.connect.client.changes.UpsertionChange
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.request.ChangesTokenRequest
import com.braretix.coachsante.data.healthconnect.HcType
import com.braretix.coachsante.data.healthconnect.HealthConnectManager
import com.braretix.coachsante.data.healthconnect.RecordTimes
import java.util.concurrent.CancellationException

/**
 * Métier du mode diagnostic latence : exécute les appels Health Connect et
 * transforme les données brutes en [LatencyEvent], puis délègue à
 * [LatencyLogStore] tout ce qui est écriture fichier.
 *
 * Il ne connaît ni `Context` ni `WorkManager` : l'horloge est injectée.
 *
 * ## Détection des doublons
 *
 * Un évènement est marqué doublon lorsque le couple type|identifiant a déjà
 * été vu pendant la mesure en cours.
 */
class LatencyProbe(
    private val hc: HealthConnectManager,
    private val store: LatencyLogStore,
    private val clock: () -> Long = System::currentTimeMillis
) {

    // -----------------------------------------------------------------------
    // Cycle de vie
    // -----------------------------------------------------------------------

    /**
     * Démarre une nouvelle mesure : purge l'historique précédent et obtient le
     * premier jeton.
     *
     * `getChanges()` ne remontera ensuite que les changements postérieurs à ce jeton.
     */
    suspend fun startFresh(holdsWakeLock: Boolean): LatencySession {
        // Emptying `seen` keeps records from the previous measurement from being counted as
        // duplicates.
        store.clear()
        seen.clear()

        val types = hc.readableTypes()
        val session = LatencySession(
            startedAt = clock(),
            watchedTypes = types.map { it.name } + stageMarker(types),
            holdsWakeLock = holdsWakeLock,
            changesToken = newToken(types),
        )
        // Jeton null = aucun type lisible : poll() tentera d'en obtenir un.
        store.writeSession(session)
        return session
    }

    /**
     * Reprend une mesure existante.
     *
     * Le jeton enregistré est conservé. On rappelle l'historique déjà écrit pour
     * continuer à repérer les doublons, et la date d'arrêt est effacée.
     *
     * Renvoie null s'il n'y a pas de mesure à reprendre.
     */
    fun resume(): LatencySession? {
        val session = store.readSession() ?: return null
        seen.clear()
        // Rebuilds `seen` with the same key as `toEvents`, so records already logged before the
        // resume are marked as duplicates.
        store.readEvents().forEach { seen += seenKey(it.type, it.recordId) }

        // Only the stop date is cleared. Counters and the token carry over.
        val resumed = session.copy(stoppedAt = null)
        store.writeSession(resumed)
        return resumed
    }

    // -----------------------------------------------------------------------
    // Un tour de scrutation
    // -----------------------------------------------------------------------

    /**
     * Exécute un tour : draine `getChanges()` puis journalise ce qui est nouveau.
     *
     * Renvoie le nombre d'évènements relevés pendant le tour.
     */
    suspend fun poll(): Int {
        val session = store.readSession() ?: return 0
        // An unavailable client counts as an error, but `polls` is not incremented.
        val client = hc.clientOrNull() ?: return store.writeSession(
            session.copy(
                lastPollAt = clock(),
                errors = session.errors + 1,
                lastError = "Health Connect indisponible",
            ),
        ).let { 0 }

        val events = mutableListOf<LatencyEvent>()
        var deletions = 0
        var resets = 0
        // If there is no saved token, try to get one from the saved types. If that fails, the
        // round is counted as an error, but not as a poll.
        var token = session.changesToken ?: newToken(watchedTypes(session)) ?: return store.writeSession(
            session.copy(
                lastPollAt = clock(),
                errors = session.errors + 1,
                lastError = "Aucun type autoris\u00e9 \u00e0 surveiller",
            ),
        ).let { 0 }

        try {
            var page = client.getChanges(token)
            while (true) {
                // An expired token ends the round without reading this page's changes. Events from
                // earlier pages are still appended, and the new token is only saved if the write
                // below succeeds.
                if (page.changesTokenExpired) {
                    // Le jeton est périmé : on en demande un neuf (à défaut on garde
                    // l'actuel) et on compte la réinitialisation.
                    token = newToken(watchedTypes(session)) ?: token
                    resets++
                    break
                }
                // All events in a page share the same `seenAt`.
                val now = clock()
                for (change in page.changes) {
                    when (change) {
                        is UpsertionChange -> events += toEvents(change.record, now)
                        is DeletionChange -> deletions++
                    }
                }
                // The token advances page by page in memory only. It is saved in the session only
                // after the events have been appended.
                token = page.nextChangesToken
                if (!page.hasMore) break
                page = client.getChanges(token)
            }

            // Events are written before the session, so the saved token never passes changes that
            // were not logged.
            store.append(events)
            val updated = session.copy(
                polls = session.polls + 1,
                lastPollAt = clock(),
                deletions = session.deletions + deletions,
                tokenResets = session.tokenResets + resets,
                changesToken = token,
            )
            store.writeSession(updated)
            return events.size
        } catch (e: CancellationException) {
            // Une annulation n'est pas une erreur : on la propage.
            throw e
        } catch (e: Exception) {
            // L'erreur est consignée sans être propagée. Le jeton enregistré
            // n'est pas avancé : le tour suivant repart du même jeton.
            events.filter { !it.isUpdate }.forEach { seen -= seenKey(it.type, it.recordId) }
            store.writeSession(
                session.copy(
                    polls = session.polls + 1,
                    lastPollAt = clock(),
                    errors = session.errors + 1,
                    lastError = e.javaClass.simpleName + (e.message?.let { ": " + it.take(120) } ?: ""),
                )
            )
            return events.size
        }
    }

    /** Marque la fin d'une mesure. */
    fun markStopped() {
        // With no saved session, nothing is written.
        store.readSession()?.let { store.writeSession(it.copy(stoppedAt = clock())) }
    }

    // -----------------------------------------------------------------------
    // Transformation brut → évènements
    // -----------------------------------------------------------------------

    private suspend fun newToken(types: Set<HcType>): String? {
        val client = hc.clientOrNull() ?: return null
        // With no types, no token is requested. The caller treats null as "nothing to watch".
        if (types.isEmpty()) return null
        return client.getChangesToken(
            ChangesTokenRequest(recordTypes = types.map { it.recordClass }.toSet()),
        )
    }

    /**
     * `mapNotNull` drops names that `HcType.fromName` does not resolve.
     */
    private fun watchedTypes(session: LatencySession): Set<HcType> =
        session.watchedTypes.mapNotNull { HcType.fromName(it) }.toSet()

    /**
     * Convertit un upsert en évènements.
     *
     * Si c'est une session de sommeil *et* qu'elle porte des stades, on émet en
     * plus un second évènement de type [STAGE_MARKER].
     */
    private fun toEvents(record: Record, now: Long): List<LatencyEvent> {
        // A record with no known type or no span produces no event and is not counted.
        val type = HcType.forRecord(record) ?: return emptyList()
        val span = RecordTimes.span(record) ?: return emptyList()
        val meta = record.metadata

        val base = LatencyEvent(
            type = type.name,
            recordId = meta.id,
            origin = meta.dataOrigin.packageName,
            sampleStart = span.start.toEpochMilli(),
            sampleEnd = span.end.toEpochMilli(),
            lastModified = meta.lastModifiedTime.toEpochMilli(),
            detectedAt = now,
            sampleCount = span.sampleCount,
            // Horodatages des pouls (les 3000 derniers), pour la fréquence cardiaque uniquement.
            sampleTimesSec = if (type == HcType.HEART_RATE) {
                // With 5000 samples, only the last 3000 are kept, which bounds the size of each
                // event.
                span.sampleTimes.takeLast(3000).map { it.epochSecond }
            } else emptyList(),
            isUpdate = !seen.add(seenKey(type.name, meta.id)),
        )

        val out = mutableListOf(base)

        // The marker has its own key, so a session and its stages are deduplicated separately.
        if (record is SleepSessionRecord && record.stages.isNotEmpty()) {
            out += base.copy(
                type = STAGE_MARKER,
                sampleCount = record.stages.size,
                isUpdate = !seen.add(seenKey(STAGE_MARKER, meta.id)),
            )
        }
        return out
    }

    private val seen = HashSet<String>()

    /**
     * Example key: "HEART_RATE|abc".
     */
    private fun seenKey(type: String, id: String) = "$type|$id"

    private fun stageMarker(types: Set<HcType>) =
        if (HcType.SLEEP in types) listOf(STAGE_MARKER) else emptyList()

    companion object {
        /** Type virtuel : session de sommeil portant ses stades. */
        private const val STAGE_MARKER = "SLEEP_STAGES"
    }
}
