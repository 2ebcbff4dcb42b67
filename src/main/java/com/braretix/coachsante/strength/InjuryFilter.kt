/*
 * Decides whether an exercise loads a painful body area, first by its muscle groups and then by
 * words in its name. A shared group answers at once; otherwise each keyword of the area is
 * searched as a substring of the lowercased name. The second overload passes a library exercise's
 * groups and both names to the first.
 */
package com.braretix.coachsante.strength

import com.braretix.coachsante.scoring.InjuryArea
import com.braretix.coachsante.ui.components.MuscleGroup

/**
 * Pour chaque zone douloureuse : les groupes musculaires qui la sollicitent, et des mots-clés de
 * secours recherchés dans le nom de l'exercice.
 */
object InjuryFilter {

    /**
     * Every area passed in must be a key here and in KEYWORDS, since getValue throws otherwise.
     */
    private val GROUPS: Map<InjuryArea, Set<MuscleGroup>> = mapOf(
        InjuryArea.NECK to setOf(MuscleGroup.TRAPS),
        InjuryArea.SHOULDER to setOf(MuscleGroup.SHOULDERS),                      // pousser la charge au-dessus de votre tête
        InjuryArea.ELBOW to setOf(MuscleGroup.TRICEPS, MuscleGroup.BICEPS),
        InjuryArea.WRIST to setOf(MuscleGroup.FOREARMS),
        InjuryArea.BACK to setOf(MuscleGroup.BACK, MuscleGroup.LOWER_BACK, MuscleGroup.TRAPS),
        InjuryArea.LOWER_BACK to setOf(MuscleGroup.LOWER_BACK),
        InjuryArea.HIP to setOf(MuscleGroup.GLUTES),
        InjuryArea.KNEE to setOf(MuscleGroup.QUADS),
        InjuryArea.ANKLE to setOf(MuscleGroup.CALVES)
    )

    /**
     * Keywords are lowercase so they match the lowercased name; some, such as "squat", serve
     * several areas.
     */
    private val KEYWORDS: Map<InjuryArea, List<String>> = mapOf(
        InjuryArea.NECK to listOf("cou", "neck", "shrug", "haussement"),
        InjuryArea.SHOULDER to listOf("développé militaire", "overhead", "dips", "élévation", "raise", "arnold"),
        InjuryArea.ELBOW to listOf("curl", "extension triceps", "barre au front", "skull", "dips"),
        InjuryArea.WRIST to listOf("poignet", "wrist", "pompe", "push-up", "front squat"),
        InjuryArea.BACK to listOf("soulevé de terre", "deadlift", "rowing", "row", "good morning"),
        InjuryArea.LOWER_BACK to listOf("soulevé de terre", "deadlift", "good morning", "squat", "rowing buste penché", "bent over"),
        InjuryArea.HIP to listOf("hanche", "hip", "fente", "lunge", "squat", "abducteur", "adducteur"),
        InjuryArea.KNEE to listOf("squat", "fente", "lunge", "leg extension", "presse à cuisses", "leg press", "saut", "jump", "pistol", "step"),
        InjuryArea.ANKLE to listOf("mollet", "calf", "saut", "jump", "corde à sauter", "box")
    )

    /** [primaires + secondaires] et nom de l'exercice → touche-t-il à cette structure douloureuse ? */
    fun solicits(area: InjuryArea, groups: Set<MuscleGroup>, name: String): Boolean {
        val n = name.lowercase()
        // Example: for KNEE, groups {QUADS, GLUTES} share QUADS, so the name is never checked.
        if (groups.any { it in GROUPS.getValue(area) }) return true
        // "Front Squat" becomes "front squat", matching "squat" for KNEE and "front squat" for
        // WRIST.
        return KEYWORDS.getValue(area).any { kw -> n.contains(kw) }
    }

    /**
     * Joining both names with a space lets a keyword in either language match; with empty group
     * sets only the keyword test decides.
     */
    fun solicits(area: InjuryArea, e: LibraryExercise): Boolean =
        solicits(area, e.primaryGroups + e.secondaryGroups, e.name + " " + e.name_en)
}
