package com.braretix.coachsante.notify

/** Le soir. [windDown] : l'heure à laquelle il faut couper les écrans. */
data class EveningFacts(
    val bed: String,
    val sleepFor: String,
    val windDown: String,
    val wake: String,
    val debt: String?,
    val cappedEarly: Boolean,
)
