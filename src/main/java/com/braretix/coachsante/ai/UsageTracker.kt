/*
 * Stores one row per API call with its token counts and computed cost, and totals the rows from
 * the start of the current month, either once or as a flow.
 */
package com.braretix.coachsante.ai

import com.braretix.coachsante.data.db.AppDatabase
import com.braretix.coachsante.data.db.UsageEntity
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Comptabilise la consommation réelle et restitue le cumul du mois
 * (fuseau fixe, sinon celui du système).
 */
class UsageTracker(private val db: AppDatabase, private val fixedZone: java.time.ZoneId? = null) {

    private val zone get() = fixedZone ?: java.time.ZoneId.systemDefault()

    /**
     * Epoch millis of the first of the month at 00:00 in zone, the lower bound for both reads.
     */
    private fun monthStart(): Long = LocalDate.now(zone)
        .withDayOfMonth(1)
        .atStartOfDay(zone)
        .toInstant()
        .toEpochMilli()

    /**
     * Stamps the row with the wall clock, which monthStart's bound is compared against.
     */
    suspend fun record(usage: String, model: ClaudeModel, u: Usage) {
        db.usage().insert(
            UsageEntity(
                0L,
                System.currentTimeMillis(),
                usage,
                model.id,
                u.inputTokens,
                u.outputTokens,
                u.cacheReadTokens,
                u.cacheWriteTokens,
                model.costMicroUsd(u),
            )
        )
    }

    /**
     * The bound is computed once, when this is called; each emitted row list is summed again.
     */
    fun observeMonth(): Flow<MonthUsage> =
        db.usage().observeSince(monthStart()).map { sum(it) }

    suspend fun month(): MonthUsage = sum(db.usage().since(monthStart()))

    private fun sum(rows: List<UsageEntity>): MonthUsage {
        // Long totals, so sums of many Int rows do not overflow.
        var ci = 0L; var co = 0L; var cr = 0L; var cw = 0L; var cost = 0L
        for (r in rows) {
            ci += r.inputTokens; co += r.outputTokens
            cr += r.cacheReadTokens; cw += r.cacheWriteTokens
            cost += r.costMicroUsd
        }
        // Cost divided by 1,000,000, so 2,500,000 becomes 2.5; with no rows every total is 0.
        return MonthUsage(ci, co, cr, cw, cost / 1_000_000.0, rows.size)
    }
}
