package com.braretix.coachsante.scoring

import kotlinx.serialization.Serializable

/** Une phase de sommeil (intervalle + type). */
@Serializable
data class Stage(val start: Long, val end: Long, val type: StageType)
