package com.braretix.coachsante.ai

import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.data.db.KvEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json

/**
 * Persists health reports in the key-value store, one row per report period,
 * and the report regeneration frequency.
 */
class HealthReportStore(private val c: AppContainer) {

    /**
     * Unknown keys are ignored so rows holding extra fields still decode, and defaults are written
     * so every field is stored.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /**
     * Blank or unreadable stored text yields null rather than throwing, so a damaged row reads the
     * same as no report.
     */
    private fun decode(s: String?): HealthReport? =
        if (s.isNullOrBlank()) null else runCatching { json.decodeFromString(HealthReport.serializer(), s) }.getOrNull()
    companion object {
        /** Key of the row holding the [ReportPeriod.WEEK] report. */
        val KEY = ReportPeriod.WEEK.key
        const val FREQ_KEY = "health_report.frequency"
    }

    /** Live report stored for [p], or null if none or unreadable. */
    fun observe(p: ReportPeriod = ReportPeriod.WEEK): Flow<HealthReport?> =
        c.db.kv().observe(p.key).map { decode(it) }

    suspend fun get(p: ReportPeriod = ReportPeriod.WEEK): HealthReport? =
        c.db.kv().get(p.key)?.let { decode(it) }

    /**
     * Replaces any earlier report of the same period.
     */
    suspend fun save(r: HealthReport) {
        // The row is chosen from the period the report declares.
        val period = ReportPeriod.of(r.period)
        c.db.kv().put(KvEntity(period.key, json.encodeToString(HealthReport.serializer(), r)))
    }

    fun observeFrequency(): Flow<ReportFrequency> =
        c.db.kv().observe(FREQ_KEY).map { ReportFrequency.of(it) }

    suspend fun frequency(): ReportFrequency =
        ReportFrequency.of(c.db.kv().get(FREQ_KEY))

    suspend fun setFrequency(f: ReportFrequency) {
        // Stored by constant name, so renaming a constant changes the stored text.
        c.db.kv().put(KvEntity(FREQ_KEY, f.name))
    }
}
