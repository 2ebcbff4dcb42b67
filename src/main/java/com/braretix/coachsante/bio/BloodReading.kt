/*
 * One blood test result with an optional date, lab and note, plus numeric values keyed by string.
 */
package com.braretix.coachsante.bio

data class BloodReading(val date: String?, val lab: String?, val values: Map<String, Double>, val note: String?)
