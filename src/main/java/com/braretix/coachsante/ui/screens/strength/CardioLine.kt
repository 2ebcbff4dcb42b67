package com.braretix.coachsante.ui.screens.strength

import com.braretix.coachsante.sport.CardioProgram
import com.braretix.coachsante.sport.SportCatalog
import com.braretix.coachsante.strength.Routine

/** Ligne courte d'une routine cardio : activité, puis volume des blocs (ou durée prévue). */
fun cardioLine(r: Routine): String {
    val swim = r.sport?.startsWith("swimming") == true
    val volume = CardioProgram.summary(r.blocks, swim).takeIf { it.isNotEmpty() } ?: r.plannedMinutes?.let { "$it min" }
    return listOfNotNull(r.sport?.let { SportCatalog.label(it) }, volume).joinToString(" · ")
}
