/*
 * Lists the kinds of device a user can connect, each pairing a display label, the quantity it
 * measures and example hardware with the HcType records it produces. The permissions property
 * turns those types into the read permissions needed to import that device's data.
 */
package com.braretix.coachsante.data.healthconnect

/**
 * Les appareils que l'on peut connecter, chacun avec la famille de données
 * qu'il mesure.
 */
enum class HealthDevice(
    val label: String,
    val measure: String,
    val types: List<HcType>,
    val examples: String,
) {
    GLUCOMETER(
        label = "Glucomètre",
        measure = "Glycémie",
        types = listOf(HcType.BLOOD_GLUCOSE),
        examples = "lecteur de glycémie ou capteur en continu",
    ),
    BP_MONITOR(
        label = "Tensiomètre",
        measure = "Tension artérielle",
        types = listOf(HcType.BLOOD_PRESSURE),
        examples = "tensiomètre au bras ou au poignet, ou la montre",
    ),
    /**
     * SCALE is the only entry that covers two record types.
     */
    SCALE(
        label = "Balance connectée",
        measure = "Poids et masse grasse",
        types = listOf(HcType.WEIGHT, HcType.BODY_FAT),
        examples = "balance connectée",
    ),
    THERMOMETER(
        label = "Thermomètre",
        measure = "Température du corps",
        types = listOf(HcType.BODY_TEMPERATURE),
        examples = "thermomètre connecté",
    ),
    OXIMETER(
        label = "Oxymètre",
        measure = "Saturation en oxygène",
        types = listOf(HcType.SPO2),
        examples = "oxymètre de pouls, ou la montre",
    );

    /**
     * This is recomputed on every access. Duplicate permissions collapse in the Set, so SCALE
     * yields the read permissions of WEIGHT and BODY_FAT.
     */
    val permissions: Set<String> get() = types.map { it.readPermission }.toSet()
}
