package com.braretix.coachsante.ui.share

import com.braretix.coachsante.scoring.LogicalDay
import java.time.LocalDate

/** Période d'une story d'assiduité, bornes incluses. */
data class SharePeriod(val from: LocalDate, val to: LocalDate) {
    companion object {
        /** Lit l'argument écrit par [attendanceArg] ; sinon les quatre dernières semaines. */
        fun of(arg: String): SharePeriod {
            val parts = arg.split('_')
            val from = parts.getOrNull(0)?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
            val to = parts.getOrNull(1)?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
            if (from != null && to != null && !to.isBefore(from)) return SharePeriod(from, to)
            val today = LogicalDay.today()
            return SharePeriod(today.minusDays(27), today)
        }
    }
}
