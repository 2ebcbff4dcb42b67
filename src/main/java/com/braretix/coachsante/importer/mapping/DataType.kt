package com.braretix.coachsante.importer.mapping

import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.FloorsClimbedRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.HeightRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RespiratoryRateRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SkinTemperatureRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.Vo2MaxRecord
import androidx.health.connect.client.records.WeightRecord
import kotlin.reflect.KClass

/**
 * Types de données proposés à l'import. Chacun regroupe zéro, un ou plusieurs types Apple Santé et
 * les enregistrements Health Connect qu'il écrit.
 */
enum class DataType(
    val label: String,
    /** Types Apple Santé couverts. */
    val appleTypes: Set<String>,
    val recordClasses: List<KClass<out Record>>,
    /** Coché par défaut dans la sélection. */
    val defaultSelected: Boolean = true,
    /** Avertissement affiché pour ce type, ou null. */
    val warning: String? = null,
    /** Identifiant de fonctionnalité requise pour ce type, ou null. */
    val feature: Int? = null,
) {
    /**
     * Positional arguments follow the constructor order: label, Apple types, record classes.
     * defaultSelected falls back to true.
     */
    STEPS("Pas", setOf("HKQuantityTypeIdentifierStepCount"), listOf(StepsRecord::class)),

    /** Marche/course, vélo et nage regroupés. */
    DISTANCE(
        "Distance (marche/course, vélo, nage)",
        appleTypes = setOf(
            "HKQuantityTypeIdentifierDistanceWalkingRunning",
            "HKQuantityTypeIdentifierDistanceCycling",
            "HKQuantityTypeIdentifierDistanceSwimming",
        ),
        listOf(DistanceRecord::class),
    ),

    FLOORS("Étages montés", setOf("HKQuantityTypeIdentifierFlightsClimbed"), listOf(FloorsClimbedRecord::class)),

    /**
     * WORKOUT_TOTALS also writes ActiveCaloriesBurnedRecord. permissionsFor merges the shared
     * write permission into a single entry.
     */
    ACTIVE_CALORIES(
        "Calories actives",
        setOf("HKQuantityTypeIdentifierActiveEnergyBurned"),
        listOf(ActiveCaloriesBurnedRecord::class),
    ),

    /**
     * Apple identifiers must match the source strings exactly, because forAppleType is a plain map
     * lookup.
     */
    HEART_RATE("Fréquence cardiaque", setOf("HKQuantityTypeIdentifierHeartRate"), listOf(HeartRateRecord::class)),

    RESTING_HEART_RATE("Fréquence cardiaque au repos", setOf("HKQuantityTypeIdentifierRestingHeartRate"), listOf(RestingHeartRateRecord::class)),

    OXYGEN_SATURATION("Saturation en oxygène (SpO2)", setOf("HKQuantityTypeIdentifierOxygenSaturation"), listOf(OxygenSaturationRecord::class)),

    RESPIRATORY_RATE("Fréquence respiratoire", setOf("HKQuantityTypeIdentifierRespiratoryRate"), listOf(RespiratoryRateRecord::class)),

    VO2_MAX("VO2 max", setOf("HKQuantityTypeIdentifierVO2Max"), listOf(Vo2MaxRecord::class)),

    WEIGHT("Poids", setOf("HKQuantityTypeIdentifierBodyMass"), listOf(WeightRecord::class)),

    HEIGHT("Taille", setOf("HKQuantityTypeIdentifierHeight"), listOf(HeightRecord::class)),

    BODY_FAT("Masse grasse", setOf("HKQuantityTypeIdentifierBodyFatPercentage"), listOf(BodyFatRecord::class)),

    SLEEP("Sommeil", setOf("HKCategoryTypeIdentifierSleepAnalysis"), listOf(SleepSessionRecord::class)),

    /** Température du poignet pendant le sommeil ; dépend d'une fonctionnalité ([feature]). */
    SKIN_TEMPERATURE(
        "Température du poignet (nuit)",
        setOf("HKQuantityTypeIdentifierAppleSleepingWristTemperature"),
        listOf(SkinTemperatureRecord::class),
        feature = 2,
    ),

    /**
     * With no Apple type, forAppleType never returns this entry, so it can only be picked
     * directly.
     */
    WORKOUTS("Entraînements", emptySet(), listOf(ExerciseSessionRecord::class)),

    /**
     * Les totaux de distance et de calories portés par les entraînements. Ils ne viennent d'aucun
     * type Apple dédié, d'où l'ensemble [appleTypes] vide.
     */
    WORKOUT_TOTALS(
        "Distance et calories des entraînements",
        appleTypes = emptySet(),
        listOf(
            DistanceRecord::class,
            ActiveCaloriesBurnedRecord::class,
        ),
        defaultSelected = false,
        warning = "Ces totaux couvrent la même période que les échantillons « Distance » et « Calories " +
            "actives ». Si ces deux types sont aussi cochés, les totaux journaliers risquent d'être " +
            "comptés deux fois pendant les séances.",
    ),

    /** Le SDNN d'Apple est écrit tel quel dans un [HeartRateVariabilityRmssdRecord]. */
    HRV_SDNN(
        "Variabilité cardiaque (SDNN → RMSSD)",
        setOf("HKQuantityTypeIdentifierHeartRateVariabilitySDNN"),
        listOf(HeartRateVariabilityRmssdRecord::class),
        defaultSelected = false,
        warning = "Apple mesure la VFC en SDNN, Health Connect ne connaît que le RMSSD. Ce ne sont pas " +
            "les mêmes indicateurs : les valeurs seront écrites telles quelles comme RMSSD et ne seront " +
            "pas comparables aux mesures RMSSD d'autres appareils.",
    ),
    /**
     * This semicolon ends the entry list and must stay before the members below.
     */
    ;

    /** Les autorisations d'écriture Health Connect nécessaires à ce type uniquement. */
    val writePermissions: Set<String>
        get() = recordClasses.map { HealthPermission.getWritePermission(it) }.toSet()

    /**
     * defaults is recomputed on each access and does not look at feature, so SKIN_TEMPERATURE is
     * included.
     */
    companion object {
        // toMap keeps the last pair for a repeated key, so an Apple type listed in two entries
        // would silently map to the later one. Each Apple type must therefore belong to one entry.
        // Entries with an empty appleTypes add nothing here.
        private val byAppleType: Map<String, DataType> =
            entries.flatMap { t -> t.appleTypes.map { it to t } }.toMap()

        /** Le type de données couvrant [type], ou null si l'application ne l'importe pas. */
        fun forAppleType(type: String): DataType? = byAppleType[type]

        /** Les types cochés par défaut, dérivés de [defaultSelected]. */
        val defaults: Set<DataType> get() = entries.filter { it.defaultSelected }.toSet()

        /** L'union des autorisations d'écriture de tous les [types]. */
        fun permissionsFor(types: Collection<DataType>): Set<String> =
            types.flatMap { it.writePermissions }.toSet()
    }
}
