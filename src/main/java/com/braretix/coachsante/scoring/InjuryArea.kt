/*
 * Body areas for injuries, each carrying a French label for display.
 */
package com.braretix.coachsante.scoring

enum class InjuryArea(val label: String) {
    NECK("Cou"),
    SHOULDER("Épaule"),
    ELBOW("Coude"),
    WRIST("Poignet"),
    BACK("Dos"),
    LOWER_BACK("Lombaires"),
    HIP("Hanche"),
    KNEE("Genou"),
    ANKLE("Cheville")
}
