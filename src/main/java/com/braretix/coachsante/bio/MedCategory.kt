package com.braretix.coachsante.bio

import kotlinx.serialization.Serializable

/**
 * Classes thérapeutiques des médicaments. [OTHER] est traité comme une
 * absence de catégorie.
 */
@Serializable
enum class MedCategory(val label: String) {
    /**
     * Constants serialize by name, so renaming one breaks stored records.
     */
    SLEEP("Sommeil / endormissement"),
    PAIN("Douleur, inflammation"),
    HEART("Cœur, palpitations"),
    BLOOD_PRESSURE("Tension artérielle"),
    MOOD("Stress, anxiété, humeur"),
    ALLERGY("Allergie"),
    HORMONES("Hormones, contraception"),
    DIGESTION("Digestion"),
    BREATHING("Respiration"),
    SUPPLEMENT("Complément, vitamine"),
    /**
     * MedEpisode.matches treats this like a null category.
     */
    OTHER("Autre"),
}
