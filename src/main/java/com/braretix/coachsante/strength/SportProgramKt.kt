@file:JvmName("SportProgramKt")

package com.braretix.coachsante.strength

/**
 * Vrai si la routine est prévue le jour [d] : à la seule date [onlyOn] si
 * elle est fixée, sinon l'un des [days] où son programme est en vigueur,
 * hors jours excusés.
 */
internal fun Routine.plannedOn(d: java.time.LocalDate): Boolean = if (onlyOn != null) onlyOn == d.toString() && !ProgramSchedule.excusedDay(d) else d.dayOfWeek.value in days && ProgramSchedule.inForce(programId, d) && !ProgramSchedule.excusedDay(d)
