package com.braretix.coachsante.notify

/** Faits du « dernier café ». */
data class CoffeeFacts(val slept: String, val need: String, val shortMin: Int)
