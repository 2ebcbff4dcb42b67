package com.braretix.coachsante.data

import com.braretix.coachsante.alarm.Epoch
import com.braretix.coachsante.alarm.PhoneNightFill
import com.braretix.coachsante.data.db.NightLogEntity
import com.braretix.coachsante.data.healthconnect.HcType
import com.braretix.coachsante.data.healthconnect.HealthConnectManager
import com.braretix.coachsante.data.healthconnect.HealthReader
import com.braretix.coachsante.scoring.BodyComposition
import com.braretix.coachsante.scoring.DayMetrics
import com.braretix.coachsante.scoring.HrSample
import com.braretix.coachsante.scoring.SourceSelector
import com.braretix.coachsante.scoring.TimedValue
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class HealthRepository(
    private val hc: HealthConnectManager,
    private val demo: Boolean = false,
) {
    /**
     * Tolerates stored epoch JSON with extra keys or values that cannot fill a field.
     */
    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }

    private val _state = MutableStateFlow(
        HealthState(baselines = Baselines.DEFAULT, profile = Profile(), demoMode = demo),
    )
    val state: StateFlow<HealthState> = _state.asStateFlow()

    companion object

    suspend fun refreshBody() {
        if (demo) return
        // Only an exception escaping readLongTerm keeps the previous long-term data; its own empty
        // LongTerm results replace it.
        val lt = runCatching { readLongTerm() }.getOrNull() ?: return
        _state.update { it.copy(longTerm = lt) }
    }

    private suspend fun readLongTerm(): LongTerm {
        val client = hc.clientOrNull() ?: return LongTerm()
        val want = hc.readableTypes()
            .filter { it in setOf(HcType.VO2_MAX, HcType.WEIGHT, HcType.BODY_FAT, HcType.LEAN_BODY_MASS, HcType.HEIGHT) }
            .toSet()
        // With no client, no readable body types, or a failed read, an empty LongTerm is returned.
        if (want.isEmpty()) return LongTerm()
        val now = Instant.now()
        // Two years of history
        val raw = runCatching {
            HealthReader(client, want).read(now.minus(Duration.ofDays(730)), now)
        }.getOrNull() ?: return LongTerm()
        val sel = SourceSelector.apply(raw, sourcePriority(), getZone())

        // Time-sorted (time, value) points
        fun l(v: List<TimedValue>): List<Pair<Long, Double>> =
            v.sortedBy { it.time }.map { it.time to it.value }

        return longTerm(
            l(sel.vo2max), l(sel.weight), l(sel.bodyFat), l(sel.leanMass),
            last(sel.weight), last(sel.height),
        )
    }

    private fun longTerm(
        vo2: List<Pair<Long, Double>>,
        weight: List<Pair<Long, Double>>,
        fat: List<Pair<Long, Double>>,
        lean: List<Pair<Long, Double>>,
        lastWeight: Measure?,
        lastHeight: Measure?,
    ): LongTerm {
        val l = BodyComposition.leanMass(weight, fat, lean, getZone())
        // Lean mass comes from BodyComposition, not the raw lean list.
        return LongTerm(vo2, weight, fat, l.points, l.derived, lastWeight, lastHeight)
    }

    // Completes the night's sleep summary with the epochs recorded by the phone, if any.
    private fun phoneFill(m: DayMetrics, log: NightLogEntity?, hr: List<HrSample>): DayMetrics {
        val sl = m.sleep ?: return m
        // Epoch JSON that is absent or shorter than 10 characters leaves the metrics unchanged.
        if (log != null && log.epochsJson.length >= 10) {
            val epochs = runCatching {
                json.decodeFromString(ListSerializer(Epoch.serializer()), log.epochsJson)
            }.getOrNull() ?: return m
            // A null from complete keeps the original sleep summary.
            return PhoneNightFill.complete(sl, epochs, hr, log.alarmAtMs)?.let { m.copy(sleep = it) } ?: m
        }
        return m
    }

    private fun last(v: List<TimedValue>): Measure? {
        // Latest reading wins; an empty list gives null.
        val b = v.maxByOrNull { it.time } ?: return null
        return Measure(b.time, b.value, b.origin)
    }
}
