/*
 * Keeps the routines planned for a given day, today by default, in their original order.
 */
package com.braretix.coachsante.widget

import com.braretix.coachsante.strength.Routine
import com.braretix.coachsante.strength.plannedOn
import java.time.LocalDate

fun todayRoutines(
    all: List<Routine>,
    today: LocalDate = LocalDate.now(),
): List<Routine> = all.filter { it.plannedOn(today) }
