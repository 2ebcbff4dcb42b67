package com.braretix.coachsante.ui.screens.strength

/** Progression d'un exercice. */
private class Prog(
    val points: List<Pair<Long, Double>>,
    val sessions: Int,
    val unit: String,
    val record: Double,
    val lastLabel: String,
    val lastDetail: String,
    val delta: Double?,
    val oneRm: Double?,
    val firstAt: Long,
    val lastAt: Long,
)
