package com.braretix.coachsante.data.healthconnect

import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.cloud.AppleLink
import com.braretix.coachsante.data.demo.DemoData
import com.braretix.coachsante.scoring.HrSample
import java.time.Instant
import java.time.ZoneId
import kotlin.math.abs

/**
 * Lecture ciblée du rythme cardiaque sur une plage : seul le type HEART_RATE est
 * demandé à [HealthReader], complété par les échantillons Apple. Toute erreur
 * donne une liste vide ; le résultat est trié par instant.
 */
object HrRange {
    suspend fun read(c: AppContainer, from: Long, to: Long): List<HrSample> = runCatching {
        val fromInstant = Instant.ofEpochMilli(from)
        val toInstant = Instant.ofEpochMilli(to)
        val hr =
            if (c.demo) {
                // Démo : données synthétiques restreintes à la plage.
                val tz = ZoneId.systemDefault()
                // Generation covers whole local days. The filter trims the result to the exact
                // millisecond bounds, both inclusive.
                DemoData
                    .generate(
                        Instant.ofEpochMilli(from).atZone(tz).toLocalDate(),
                        Instant.ofEpochMilli(to).atZone(tz).toLocalDate(),
                        tz,
                    ).hr
                    .filter { it.time in from..to }
            } else {
                // Sans client ou sans droit de lecture HEART_RATE : aucune donnée.
                val client = c.healthConnect.clientOrNull()
                if (client == null ||
                    HcType.HEART_RATE !in
                    c.healthConnect.readableTypes()
                ) {
                    emptyList()
                } else {
                    // Un échec de lecture laisse la liste vide sans écarter les données Apple.
                    runCatching {
                        client
                            .let {
                                HealthReader(it, setOf(HcType.HEART_RATE))
                                    .read(fromInstant, toInstant)
                                    .hr
                            }
                    }.getOrDefault(emptyList())
                }
            }
        // + rythme cardiaque Apple. Dédup sur une fenêtre de 2 s : si un échantillon
        // existe déjà à moins de 2 s, on garde celui-ci, sinon on ajoute.
        val apple =
            runCatching {
                // The null-value filter runs before map, so the later !! cannot fail.
                AppleLink
                    .samples(c.app.filesDir, from, to)
                    .filter { it.type == "hr" && it.value != null }
                    .map { HrSample(it.start, it.value!!) }
            }.getOrDefault(emptyList())
        // Only Health Connect samples are checked for duplicates. Apple samples are never
        // deduplicated among themselves.
        if (apple.isEmpty()) {
            hr
        } else {
            // The concatenation is not ordered. The final sortedBy orders both sources, and also
            // runs on the empty fallback.
            hr +
                apple.filter { a ->
                    hr.none {
                        // The bound is strict and in milliseconds. With a sample at 10000, an
                        // Apple sample at 11999 is dropped and one at 12000 is kept.
                        abs(
                            it.time - a.time,
                        ) < 2000
                    }
                }
        }
    }.getOrDefault(emptyList()).sortedBy { it.time }
}
