package com.braretix.coachsante.notify

/** Faits du rappel « dette de sommeil ». */
data class DebtFacts(val debt: String, val earlyBed: String?)
