package com.braretix.coachsante.util

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Formatage court des durées, heures et dates affichées (fuseau du téléphone). */
object Fmt {
    private val fr = Locale.FRANCE
    private val timeFmt = DateTimeFormatter.ofPattern("HH:mm", fr)
    private val dateTimeFmt = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm", fr)
    private val dayFmt = DateTimeFormatter.ofPattern("EEEE d MMMM", fr)

    /** Durée écoulée, à l'unité la plus grande : « 12 min », « 5 h », « 3 j ». */
    fun ago(d: Duration): String = when {
        d.toMinutes() < 1 -> "moins d'une minute"
        d.toHours() < 1 -> "${d.toMinutes()} min"
        d.toDays() < 1 -> "${d.toHours()} h"
        else -> "${d.toDays()} j"
    }

    fun time(i: Instant): String = i.atZone(ZoneId.systemDefault()).format(timeFmt)

    fun dateTime(i: Instant): String = i.atZone(ZoneId.systemDefault()).format(dateTimeFmt)

    /** En-tête de jour : « Lundi 3 mars ». */
    fun dayHeader(d: LocalDate): String = d.format(dayFmt).replaceFirstChar { it.uppercase(fr) }
}
