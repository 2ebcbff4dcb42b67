/*
 * Measures what watch data is missing over the last seven days and gives brand-specific steps to
 * fix it. `of` reads each day from `HealthState` and skips days with no record. `fixes` returns a
 * fixed list of French hints for each `WatchModel`.
 */
package com.braretix.coachsante.ui.screens

import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.onboarding.WatchModel
import com.braretix.coachsante.scoring.DayMetrics
import java.time.LocalDate

/**
 * Les trous du côté montre, calculés sur les 7 derniers jours, et les gestes qui
 * les réparent selon la marque de la montre.
 */
object MissingData {

    /**
     * `worrying` is true when heart data is absent or fewer than two nights have sleep. Missing
     * steps alone never make it true: with nights = 1, it is worrying.
     */
    data class Gap(val heart: Boolean, val nights: Int, val steps: Boolean) {
        /** Vaut une fiche : le cœur ou le sommeil, pas de simples pas. */
        val worrying get() = heart || nights < 2
    }

    fun of(state: HealthState, today: LocalDate): Gap {
        // Offsets 0..6 cover today plus six earlier days. On an empty week, `heart` and `steps`
        // are both true (`all` on empty) and `nights` is 0.
        val week = (0L..6L).mapNotNull { state.day(today.minusDays(it)) }
        // `heart` requires every kept day to lack resting HR, HRV and any non-null hourly value.
        return Gap(
            heart = week.all { it.restingHr == null && it.hrHourly.none { v -> v != null } && it.hrv == null },
            nights = week.count { it.sleep != null },
            steps = week.all { (it.steps ?: 0L) <= 0L },
        )
    }

    /** Les gestes concrets, par marque. */
    fun fixes(watch: WatchModel?): List<String> = when (watch) {
        // A null or unlisted model falls through to the generic list.
        WatchModel.APPLE -> listOf(
            "Ouvre Halyn sur l'iPhone et sur la montre une fois, connectés au même compte.",
            "Garde ta montre sur un Wi-Fi connu (ou près de l'iPhone) : c'est comme ça qu'elle envoie ses mesures.",
            "Porte-la la nuit pour que ton sommeil arrive.",
        )
        WatchModel.SAMSUNG -> listOf(
            "Dans Samsung Health › Paramètres › Health Connect, autorise le partage de toutes les données.",
            "Sur la montre, active la mesure du cœur en continu et le suivi du sommeil.",
            "Porte-la la nuit pour que ton sommeil arrive.",
        )
        WatchModel.NONE -> listOf(
            "Sans montre, Halyn compte tes pas et ta nuit avec le téléphone posé sur le matelas (Je vais dormir).",
            "Remplis ton journal le soir : Halyn relie tes habitudes à ton énergie.",
        )
        else -> listOf(
            "Dans l'app de ta montre, active la mesure du cœur en continu (pas seulement « manuelle ») et le suivi du sommeil.",
            "Dans cette même app, active le partage avec Health Connect et coche tous les types : fréquence cardiaque, sommeil, pas, séances.",
            "Porte ta montre la nuit, ouvre son app une fois par jour pour qu'elle se synchronise.",
        )
    }
}
