package com.braretix.coachsante.scoring

/**
 * Les données brutes toutes sources confondues.
 */
data class RawData(
    // ── Récupération
    val zoneMarks: List<ZoneMark> = emptyList(),
    val hr: List<HrSample> = emptyList(),
    val restingHr: List<TimedValue> = emptyList(),
    val hrv: List<TimedValue> = emptyList(),
    val spo2: List<TimedValue> = emptyList(),
    val respiratory: List<TimedValue> = emptyList(),
    val skinTempDelta: List<IntervalValue> = emptyList(),

    // ── Capacité / corps
    val vo2max: List<TimedValue> = emptyList(),
    val weight: List<TimedValue> = emptyList(),
    val height: List<TimedValue> = emptyList(),
    val bodyFat: List<TimedValue> = emptyList(),
    val leanMass: List<TimedValue> = emptyList(),

    // ── Sommeil / activité
    val sleeps: List<RawSleep> = emptyList(),
    val workouts: List<RawWorkout> = emptyList(),
    val steps: List<IntervalValue> = emptyList(),
    val stepsFine: List<IntervalValue> = emptyList(),
    val activeKcal: List<IntervalValue> = emptyList(),
    val totalKcal: List<IntervalValue> = emptyList(),
    val distance: List<IntervalValue> = emptyList(),
    val floors: List<IntervalValue> = emptyList(),

    // ── Historique des écritures
    val writes: List<Long> = emptyList(),
    // ── Données brutes sans modèle dédié
    val extras: List<ExtraValue> = emptyList(),
)
