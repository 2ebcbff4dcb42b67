/*
 * Ties each Health Connect record class to a French display label and an optional feature code,
 * and derives the read permission from that class. forRecord finds the entry for a record object
 * by an instance check, and fromName finds it by the constant's name. Both return null for unknown
 * input, so callers must handle a missing type.
 */
package com.braretix.coachsante.data.healthconnect

import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.BloodGlucoseRecord
import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.BodyTemperatureRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.FloorsClimbedRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.HeightRecord
import androidx.health.connect.client.records.LeanBodyMassRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RespiratoryRateRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SkinTemperatureRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.SpeedRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.Vo2MaxRecord
import androidx.health.connect.client.records.WeightRecord
import kotlin.reflect.KClass

/**
 * Types de données Health Connect lus par l'application ; [feature] désigne
 * la fonctionnalité Health Connect requise, s'il y en a une.
 */
enum class HcType(val label: String, val recordClass: KClass<out Record>, val feature: Int? = null) {
    /**
     * The order of declaration is the order that entries yields, so both lookups start their scan
     * at HEART_RATE.
     */
    HEART_RATE("Fréquence cardiaque", HeartRateRecord::class),
    RESTING_HEART_RATE("FC au repos", RestingHeartRateRecord::class),
    HRV("VFC", HeartRateVariabilityRmssdRecord::class),
    SLEEP("Sommeil", SleepSessionRecord::class),
    EXERCISE("Exercice", ExerciseSessionRecord::class),
    SPO2("SpO2", OxygenSaturationRecord::class),
    RESPIRATORY_RATE("Fréquence respiratoire", RespiratoryRateRecord::class),
    /**
     * This is the only entry that passes a feature, so feature is null for every other type; the
     * value is stored and exposed as given.
     */
    SKIN_TEMPERATURE("Température de peau", SkinTemperatureRecord::class,
        feature = 2),
    VO2_MAX("VO2max", Vo2MaxRecord::class),
    STEPS("Pas", StepsRecord::class),
    DISTANCE("Distance", DistanceRecord::class),
    ACTIVE_CALORIES("Calories actives", ActiveCaloriesBurnedRecord::class),
    TOTAL_CALORIES("Calories totales", TotalCaloriesBurnedRecord::class),
    FLOORS("Étages", FloorsClimbedRecord::class),
    SPEED("Vitesse", SpeedRecord::class),
    WEIGHT("Poids", WeightRecord::class),
    HEIGHT("Taille", HeightRecord::class),
    BODY_FAT("Masse grasse", BodyFatRecord::class),
    LEAN_BODY_MASS("Masse maigre", LeanBodyMassRecord::class),
    BLOOD_PRESSURE("Tension artérielle", BloodPressureRecord::class),
    BLOOD_GLUCOSE("Glycémie", BloodGlucoseRecord::class),
    /**
     * The semicolon closes the constant list so that the property and companion object below can
     * follow.
     */
    BODY_TEMPERATURE("Température du corps", BodyTemperatureRecord::class);

    /**
     * This is a getter with no backing field, so getReadPermission runs with recordClass on each
     * read and the result is never cached.
     */
    val readPermission: String get() = HealthPermission.getReadPermission(recordClass)

    /**
     * Both lookups scan entries and return the first match or null. fromName is case-sensitive:
     * "HEART_RATE" gives HEART_RATE, but "heart_rate" gives null rather than an exception as
     * valueOf would throw.
     */
    companion object {
        /** Retrouve le [HcType] d'un enregistrement par classe concrète. */
        fun forRecord(record: Record): HcType? = entries.firstOrNull { it.recordClass.isInstance(record) }

        /** Retrouve le [HcType] à partir de son nom. */
        fun fromName(name: String): HcType? = entries.firstOrNull { it.name == name }
    }
}
