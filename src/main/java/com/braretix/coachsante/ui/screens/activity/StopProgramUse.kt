/*
 * Stops using a program, giving the store its id and the caller's current date.
 */
package com.braretix.coachsante.ui.screens.activity

import com.braretix.coachsante.strength.ProgramStore
import com.braretix.coachsante.strength.SportProgram

import java.time.LocalDate

suspend fun stopProgramUse(store: ProgramStore, program: SportProgram, today: LocalDate) = store.stopUse(program.id, today)
