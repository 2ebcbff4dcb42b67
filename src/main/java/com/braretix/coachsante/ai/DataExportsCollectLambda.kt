/*
 * Gathers everything an export needs for the `days` days before `today`: the loaded health state,
 * older cached day metrics, medical record lines, the latest blood tests, device readings,
 * strength sessions and journal data. Several reads are wrapped in runCatching, so a failing store
 * gives an empty or null value instead of aborting the export. The results go to DataExports.Input
 * in a fixed positional order.
 */
package com.braretix.coachsante.ai

import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.bio.BloodStore
import com.braretix.coachsante.bio.HealthRecordText
import com.braretix.coachsante.bio.MedicalRecord
import com.braretix.coachsante.bio.MedicalStore
import com.braretix.coachsante.data.healthconnect.HealthDevice
import com.braretix.coachsante.data.healthconnect.HealthDevices
import com.braretix.coachsante.scoring.DayMetrics
import java.time.LocalDate

/** Rassemble les données d'un export couvrant les [days] derniers jours avant [today]. */
internal class DataExportsCollectLambda(
    private val c: AppContainer,
    private val today: LocalDate,
    private val days: Int,
) {
    suspend operator fun invoke(): DataExports.Input {
        val state = c.health.state.value
        // With days = 7, from is seven days before today and to is yesterday, so today itself
        // falls outside from..to.
        val from = today.minusDays(days.toLong())
        val to = today.minusDays(1)
        val loaded = state.days.map { it.localDate }.toSet()
        // When no day is loaded, today is used instead, so the cache is read whenever from is
        // earlier than today.
        val recentLoaded = state.days.firstOrNull()?.localDate ?: today
        // Jours plus anciens que ceux déjà chargés, relus depuis le cache en base.
        val older: List<DayMetrics> =
            if (from >= recentLoaded) {
                emptyList()
            } else {
                // A database failure gives an empty list.
                runCatching {
                    c.db
                        .days()
                        .all()
                        .mapNotNull {
                            // Rows whose JSON no longer decodes are skipped. Days already in
                            // loaded are dropped later, so no date appears twice in the merge.
                            runCatching<DayMetrics> {
                                DataExports.cacheJson.decodeFromString(DayMetrics.serializer(), it.json)
                            }.getOrNull()
                        }.filter { it.localDate !in loaded && it.localDate >= from }
                }.getOrElse { emptyList() }
            }
        // A missing or unreadable record gives null, and docMeds is then empty.
        val rec: MedicalRecord? = runCatching { MedicalStore(c.db.kv()).get() }.getOrNull()
        val docMeds =
            rec
                ?.let { m ->
                    m.medications.map { HealthRecordText.medicationLine(it).removePrefix("- ") } +
                        m.conditions.map { HealthRecordText.conditionLine(it).removePrefix("- ") }
                }
                .orEmpty()
        // Keeps the two blood tests with the latest dates.
        val tests =
            runCatching { BloodStore(c.db).all() }
                .getOrElse { emptyList() }
                .sortedByDescending { it.date }
                .take(2)
        // Au plus cinq relevés par appareil, préfixés du nom de l'appareil.
        val lastMeasurements =
            runCatching {
                HealthDevices
                    .get(c.db.kv())
                    .let { l ->
                        HealthDevice.entries.flatMap { d ->
                            l.of(d).take(5).map { "${d.label} : ${HealthDevices.line(it, DataExports.zone)}" }
                        }
                    }
            }.getOrDefault(emptyList())

        // Cached and loaded days are merged and sorted oldest first. Strength sessions are kept if
        // they started within from..today, which includes today.
        return DataExports.Input(
            state,
            (older + state.days).sortedBy { it.localDate },
            from,
            to,
            today,
            c.settings.current().profile,
            runCatching { c.space.strength.history() }
                .getOrDefault(emptyList())
                .filter { DataExports.date(it.startedAt) in from..today },
            c.db.journal().defs(),
            // Entrées du journal sur une fenêtre large : 400 jours avant le début de la période.
            c.db.journal().entries(from.minusDays(400).toString()),
            runCatching { c.space.journal.since(today) }.getOrNull(),
            runCatching { c.space.journal.alwaysNo() }.getOrDefault(emptySet()),
            docMeds,
            tests,
            lastMeasurements,
        )
    }
}
