/*
 * Enum of the activity page's detail metrics, each with a lookup key, a French title and a group
 * tag. `siblings` filters the entries that share a group, and `measure` maps some entries to a
 * scoring `Measure`. `of` turns a key back into an entry.
 */
package com.braretix.coachsante.ui.screens.activity

import com.braretix.coachsante.scoring.Measure

/** Métriques de détail accessibles depuis la page Activité, regroupées par [group]. */
enum class ActivityMetric(val key: String, val title: String, val group: String) {
    LOAD_CARDIO("load_cardio", "Charge cardiaque", "load"),
    LOAD_MUSCLE("load_muscle", "Charge musculaire", "load"),
    ACTIVE_TIME("active_time", "Durée d'activité", "cardio"),
    ACTIVE_KCAL("active_kcal", "Énergie active", "cardio"),
    DISTANCE("distance", "Distance", "cardio"),
    STEPS("steps", "Pas et distance", "cardio"),
    VO2MAX("vo2max", "VO₂ max", "fitness"),
    HR_RECOVERY("hr_recovery", "Récupération de la fréquence cardiaque", "fitness"),
    CARDIO_FOCUS("cardio_focus", "Focus cardio", "zones"),
    HR_ZONES("hr_zones", "Zones de fréquence cardiaque", "zones"),
    STRENGTH_SETS("strength_sets", "Nombre total de séries", "strength"),
    STRENGTH_VOLUME("strength_volume", "Volume total", "strength"),
    RESP("resp", "Fréquence respiratoire", "vitals"),
    RHR("rhr", "FC au repos", "vitals"),
    HRV("hrv", "VFC au repos", "vitals"),
    SPO2("spo2", "Saturation en oxygène", "vitals"),
    TEMP("temp", "Température au poignet", "vitals"),
    NIGHT_HR("night_hr", "FC nocturne", "vitals"),
    SLEEP_DUR("sleep_dur", "Durée du sommeil", "vitals"),
    SLEEP_BANK("sleep_bank", "Banque de sommeil", "sleepx"),
    SLEEP_REG("sleep_reg", "Régularité du coucher", "sleepx"),
    SLEEP_DEEP("sleep_deep", "Sommeil profond", "sleepx"),
    SLEEP_REM("sleep_rem", "Sommeil paradoxal", "sleepx"),
    RECOVERY_PARTS("recovery_parts", "Ce qui compose ta récupération", "recov");

    /**
     * Computed on each access by scanning all entries in declaration order, so the list includes
     * this entry itself. For example, RESP yields the seven "vitals" entries from RESP to
     * SLEEP_DUR.
     */
    val siblings: List<ActivityMetric> get() = entries.filter { it.group == group }

    /** Mesure correspondante (null si aucune). */
    val measure: Measure? get() = when (this) {
        RESP -> Measure.RESPIRATION
        RHR -> Measure.RESTING_HR
        HRV -> Measure.HRV
        SPO2 -> Measure.SPO2
        TEMP -> Measure.TEMPERATURE
        NIGHT_HR -> Measure.NIGHT_HR
        // Deep and REM sleep both map to the same stage measure, so two entries share one
        // `Measure`.
        SLEEP_DEEP, SLEEP_REM -> Measure.SLEEP_STAGES
        else -> null
    }

    /**
     * Returns the first entry whose key matches. Any unmatched key falls back to LOAD_CARDIO
     * instead of null, so callers always get an entry.
     */
    companion object { fun of(key: String) = entries.firstOrNull { it.key == key } ?: LOAD_CARDIO }
}
