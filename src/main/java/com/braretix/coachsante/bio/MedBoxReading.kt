package com.braretix.coachsante.bio

/** Ce que la photo de boîte a livré. */
data class MedBoxReading(val name: String?, val dosage: String?, val note: String?)
