package com.braretix.coachsante.strength

import com.braretix.coachsante.ui.components.MuscleGroup
import kotlinx.serialization.Serializable

/**
 * Only id and name_en lack defaults, so decoding fails without them; every other field falls back
 * to its default when absent.
 */
@Serializable
data class LibraryExercise(
    val id: String,
    val name_fr: String? = null,
    val name_en: String,
    val category: String? = null,
    val equipment: List<String> = emptyList(),
    val primary: List<String> = emptyList(),
    val secondary: List<String> = emptyList(),
    val unilateral: Boolean = false,
    val bodyweight: Boolean = false,
    val instructions_en: List<String> = emptyList(),
    val tips_en: List<String> = emptyList(),
    val frames: List<String> = emptyList(),
    val source: String = "repdb",
    /** Vrai si l'exercice se mesure en temps. */
    val timed: Boolean = false,
    /** Pédagogie détaillée, en français. */
    val steps_fr: List<String> = emptyList(),
    /** GIF de la démonstration. */
    val gif: String? = null,
    /** Vignette du GIF. */
    val thumb: String? = null,
    /** Photo de l'exercice. */
    val photo: String? = null,
) {
    /** Nom affiché : FR si dispo, sinon EN. */
    val name: String get() = name_fr ?: name_en

    /**
     * Names that Muscles.group maps to null are dropped and duplicates collapse; recomputed on
     * every read, as secondaryGroups does too.
     */
    val primaryGroups: Set<MuscleGroup>
        get() = primary.mapNotNull { Muscles.group(it) }.toSet()

    /** Groupes secondaires, sans ceux déjà primaires. */
    val secondaryGroups: Set<MuscleGroup>
        get() = secondary.mapNotNull { Muscles.group(it) }.toSet() - primaryGroups
}
