package com.braretix.coachsante.onboarding

import java.time.LocalDate
import java.time.Period

/** Saisie d'une date de naissance au format JJ/MM/AAAA, en aveugle : on ne garde
 *  que les chiffres et on insère les séparateurs. Pure, donc testable. */
object BirthDates {

    /** Masque la saisie en direct : "15031992" → "15/03/1992". */
    fun mask(raw: String): String {
        // Digits past the eighth are dropped, so extra typing never grows the field beyond
        // JJ/MM/AAAA.
        val d = raw.filter { it.isDigit() }.take(8)
        return buildString {
            d.forEachIndexed { i, c ->
                if (i == 2 || i == 4) append('/')
                append(c)
            }
        }
    }

    /** La date si la saisie est une date réelle plausible (né·e il y a 10 à 110 ans,
     *  jamais dans le futur), sinon null. Accepte la saisie masquée ou non. */
    fun parse(text: String, today: LocalDate = LocalDate.now()): LocalDate? {
        val d = text.filter { it.isDigit() }
        if (d.length != 8) return null
        // An impossible day or month, such as 31/02, throws in LocalDate.of and becomes null here.
        val date = runCatching {
            LocalDate.of(
                d.substring(4, 8).toInt(),   // année
                d.substring(2, 4).toInt(),   // mois
                d.substring(0, 2).toInt()    // jour — LocalDate.of rejette les dates impossibles
            )
        }.getOrNull() ?: return null
        // Only whole years count: a birthday not yet reached this year is not added.
        val age = Period.between(date, today).years
        // Both bounds are inclusive: 10 and 110 years are accepted.
        return if (date.isAfter(today) || age !in 10..110) null else date
    }

    /** Format d'affichage/stockage constant : "15/03/1992". */
    fun format(d: LocalDate): String = "%02d/%02d/%04d".format(d.dayOfMonth, d.monthValue, d.year)
}
