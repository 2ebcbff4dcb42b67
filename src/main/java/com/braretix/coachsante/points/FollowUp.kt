package com.braretix.coachsante.points

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlinx.serialization.Serializable

/**
 * Suivi — une mission récurrente : jours de la semaine, heure de la journée,
 * cadence en semaines et date de fin éventuelle.
 */
@Serializable
data class FollowUp(
    val id: String,
    val name: String,                    // « Renforcement dos »
    val instructions: String = "",       // consigne (ce qu'il faut faire)
    val days: Set<Int> = (1..7).toSet(), // jours d'occurrence, de 1 à 7
    val minute: Int = 9 * 60,            // heure de la journée (minutes depuis minuit)
    val endDate: String? = null,         // date de fin, ou null
    val enabled: Boolean = true,
    val createdAt: Long = 0L,            // millis — date de référence pour la cadence de semaines
    val everyWeeks: Int = 1,             // 1 = chaque semaine, 2 = une semaine sur deux, 4 = toutes les 4 sem.
    // Type : KIND_GENERAL ou KIND_OVERLOAD ; déclencheur : TRIGGER_TIME, TRIGGER_WAKE ou TRIGGER_ACTIVITY.
    val kind: String = KIND_GENERAL,
    val trigger: String = TRIGGER_TIME,
    val delayMin: Int = 15,              // délai en minutes
    val template: String? = null,        // « que faire » explicite (libre)
) {
    /** Type effectif : le champ structuré, sinon déduit des consignes/nom. */
    fun isOverload(): Boolean = kind == KIND_OVERLOAD || kindFor(instructions, name) == KIND_OVERLOAD

    /** Vrai si ce suivi tombe cette semaine-là (cadence [everyWeeks], ancrée sur la création). */
    fun dueWeek(today: LocalDate, zone: ZoneId): Boolean {
        // A zero or negative cadence counts as weekly, which also keeps the modulo below from
        // dividing by zero.
        if (everyWeeks <= 1) return true
        // With no creation time, today is the anchor, so the week count is 0 and the follow-up is
        // always due.
        val ref = if (createdAt > 0L) Instant.ofEpochMilli(createdAt).atZone(zone).toLocalDate() else today
        // Both dates are moved to their week's Monday so only whole weeks count. For example, if
        // it was created on a Wednesday with a cadence of 2, it is due that week, due again two
        // Mondays later, and then every other week.
        val d = ChronoUnit.WEEKS.between(ref.with(DayOfWeek.MONDAY), today.with(DayOfWeek.MONDAY))
        // Weeks before the creation week are never due.
        return d >= 0 && d % everyWeeks == 0L
    }

    companion object {
        const val KIND_GENERAL = "general"
        const val KIND_OVERLOAD = "overload"
        const val TRIGGER_TIME = "time"
        const val TRIGGER_WAKE = "after_wake"
        const val TRIGGER_ACTIVITY = "after_activity"

        /**
         * Matched case-insensitively against the name and instructions joined by a space.
         */
        private val OVERLOAD_WORDS =
            Regex("surcharge|progressive overload|augment\\w* (les |mes |la |ma )?charges?|hausse de charge", RegexOption.IGNORE_CASE)

        /** Devine le type depuis le texte. */
        fun kindFor(instructions: String, name: String = ""): String =
            if (OVERLOAD_WORDS.containsMatchIn("$name $instructions")) KIND_OVERLOAD else KIND_GENERAL
    }
}
