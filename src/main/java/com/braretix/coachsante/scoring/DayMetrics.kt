package com.braretix.coachsante.scoring

import java.time.LocalDate
import kotlinx.serialization.Serializable

/** Toute une journée de métriques, prête à être scorée. */
@Serializable
data class DayMetrics(
    val date: String,                    // yyyy-MM-dd
    // Cœur simples
    val restingHr: Double? = null,   // FC repos
    val restingHrEstimated: Boolean = false,
    val hrv: Double? = null,             // HRV
    val hrvOrigin: String? = null,       // SDNN / RMSSD
    val respiratory: Double? = null,     // respirations/min
    val spo2: Double? = null,            // SpO2 %
    val skinTempDelta: Double? = null,   // écart °C vs baseline
    val skinTempC: Double? = null,       // température de peau absolue
    val vo2max: Double? = null,          // VO₂max estimé (mL/kg/min)
    // Body composition
    val weightKg: Double? = null,
    val bodyFatPct: Double? = null,
    val leanMassKg: Double? = null,
    // Activité
    val steps: Long? = null,
    val activeKcal: Double? = null,
    val activeKcalEstimated: Boolean = false,
    val totalKcal: Double? = null,        // calories totales brûlées du jour
    val distanceM: Double? = null,        // distance totale du jour
    val floors: Double? = null,           // étages montés du jour
    // Sommeil
    val sleep: SleepSummary? = null,
    val naps: List<Nap> = emptyList(),
    // Workouts
    val workouts: List<WorkoutSummary> = emptyList(),
    // TRIMP pré-calculé
    val trimp: Double = 0.0,                // total
    val workoutTrimp: Double = 0.0,         // workouts
    val dailyHrTrimp: Double = 0.0,         // FC de la journée
    val stepsTrimp: Double = 0.0,           // pas
    val stepsOutside: Long = 0,
    // Distribution des minutes par zone de FC (z0..z5) sur TOUTE la journée
    val zoneMinutes: List<Double> = List(6) { 0.0 },
    val lightMinutes: Double = 0.0,
    // Tendance FC du jour
    val hrDayAvg: Double? = null,
    val hrDayMin: Double? = null,
    val hrDayMax: Double? = null,
    val hrSamples: Int = 0,
    // Dernier échantillon cardio lu pour ce jour (epoch ms).
    val lastSampleAt: Long? = null,
    // Série stress (null = trou).
    val stress: List<Int?> = emptyList(),
    // FC horaire, null si pas de donnée.
    val hrHourly: List<Double?> = emptyList(),
    // Health Connect étendu (moyennes/sommes du jour).
    val breathingDisturbances: Double? = null,  // /h (perturbations respiratoires)
    val hrvRmssd: Double? = null,               // ms (RMSSD)
    val walkingHr: Double? = null,              // bpm (FC à la marche)
    val daylightMin: Double? = null,            // min (lumière du jour)
    val watchExerciseMin: Double? = null,       // min d'exercice (montre)
    val standMin: Double? = null,               // min debout
    val walkingSpeedKmh: Double? = null,        // allure de marche moyenne (km/h)
    val walkingSteadinessPct: Double? = null,   // stabilité de marche (%)
    val walkingAsymmetryPct: Double? = null,    // asymétrie de marche (%)
    val noiseDb: Double? = null,                // bruit ambiant moyen (dB)
    val noiseMaxDb: Double? = null,             // bruit ambiant max (dB)
    val afibBurdenPct: Double? = null,          // fibrillation auriculaire (% du temps)
    val bpSys: Double? = null,                  // tension systolique (mmHg)
    val bpDia: Double? = null,                  // tension diastolique (mmHg)
    // Alertes cardio du jour.
    val heartAlerts: List<String> = emptyList(),
    // Signe d'apnée du sommeil — null si non renseigné.
    val sleepApneaSign: Boolean? = null,
    // Scores Samsung du jour (énergie, sommeil). null si non renseignés.
    val samsungEnergyScore: Double? = null,
    val samsungSleepScore: Double? = null
) {
    // Parses on every access and throws if date is not ISO yyyy-MM-dd.
    val localDate: LocalDate get() = LocalDate.parse(date)

    // Counts every workout whatever its category, so cardio plus strength minutes can be less than
    // this total.
    val exerciseMinutes: Int get() = workouts.sumOf { it.minutes }
    val cardioMinutes: Int get() = workouts.filter { it.category == WorkoutCategory.CARDIO }.sumOf { it.minutes }
    val strengthMinutes: Int get() = workouts.filter { it.category == WorkoutCategory.STRENGTH }.sumOf { it.minutes }
    // Index 2 is z2. getOrElse yields 0.0 when a deserialized list is shorter than six entries,
    // rather than throwing.
    val zone2Minutes: Double get() = zoneMinutes.getOrElse(2) { 0.0 }
    // Minutes par zone de FC cumulées sur les workouts du jour.
    val workoutZoneMinutes: List<Double> get() =
        (0 until 6).map { i -> workouts.sumOf { it.zoneMinutes.getOrElse(i) { 0.0 } } }

    val napMinutes: Int get() = naps.sumOf { it.minutes }

    // Null gaps are dropped, so average, min and max use only recorded samples and are null when
    // every slot is a gap.
    val stressValues: List<Int> get() = stress.filterNotNull()
    // Truncates toward zero, so samples 30 and 31 average 30.5 and report 30. The ifEmpty guard
    // returns null when no samples exist, instead of converting the NaN average of an empty list
    // to 0.
    val stressAvg: Int? get() = stressValues.ifEmpty { null }?.average()?.toInt()
    val stressMax: Int? get() = stressValues.maxOrNull()
    val stressMin: Int? get() = stressValues.minOrNull()

    /** FC nocturne de référence : FC pendant le sommeil, sinon hrLow30. */
    val nightHr: Double? get() = sleep?.hrAsleep ?: sleep?.hrLow30

    // Only these fields count. A day holding only stress, naps, body composition or extended
    // Health Connect values reports no data.
    val hasAnyData: Boolean
        get() = hrSamples > 0 || sleep != null || steps != null || restingHr != null || hrv != null || workouts.isNotEmpty()
}
