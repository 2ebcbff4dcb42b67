package com.braretix.coachsante.notify

/** Faits du « record de récupération ». */
data class BestFacts(val recovery: Int, val previousBest: Int, val session: Boolean)
