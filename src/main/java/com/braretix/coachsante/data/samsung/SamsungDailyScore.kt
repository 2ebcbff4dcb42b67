package com.braretix.coachsante.data.samsung

import java.time.LocalDate

/** Score quotidien Samsung Health, valeur éventuellement absente. */
data class SamsungDailyScore(val date: LocalDate, val value: Double?)
