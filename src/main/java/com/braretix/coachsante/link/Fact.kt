package com.braretix.coachsante.link

import kotlinx.serialization.Serializable

/** Une petite case d'observation compacte (ex. "Sommeil" / "6 h 12  (−13 %)"). */
@Serializable
data class Fact(val label: String, val value: String)
