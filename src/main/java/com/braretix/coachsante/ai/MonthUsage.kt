package com.braretix.coachsante.ai

/** Usage et coût cumulés sur un mois. */
data class MonthUsage(
    val inputTokens: Long,
    val outputTokens: Long,
    val cacheReadTokens: Long,
    val cacheWriteTokens: Long,
    val costUsd: Double,
    val calls: Int,
)
