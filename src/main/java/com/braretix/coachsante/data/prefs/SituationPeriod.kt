package com.braretix.coachsante.data.prefs

import java.time.LocalDate
import kotlinx.serialization.Serializable

/**
 * Une période d'une situation. Les dates sont des chaînes ISO `yyyy-MM-dd`.
 */
@Serializable
data class SituationPeriod(
    /** Le volet concerné (amour ou travail). */
    val kind: SituationKind,
    /** Valeur interne de l'option (cf. [SituationKind.options]). */
    val value: String,
    /** Date de début de cette période, format ISO (`yyyy-MM-dd`). */
    val from: String,
    /** Vrai si la date est approximative. */
    val approx: Boolean = false,
    /** Date à laquelle l'utilisateur a saisi cette période. */
    val recordedAt: Long = 0,
) {
    /** Date de début parsée, null si la chaîne est invalide. */
    val fromDate: LocalDate?
        get() = runCatching { LocalDate.parse(from) }.getOrNull()
}
