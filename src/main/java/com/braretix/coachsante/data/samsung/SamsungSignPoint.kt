package com.braretix.coachsante.data.samsung

/** Signaux Samsung Health ramenés à des valeurs brutes (début/fin/statut). */
data class SamsungSignPoint(val start: Long, val end: Long, val status: String?)
