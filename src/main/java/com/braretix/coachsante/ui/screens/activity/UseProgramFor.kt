/*
 * Asks the store to use a program between two dates, passing its id with both bounds.
 */
package com.braretix.coachsante.ui.screens.activity

import com.braretix.coachsante.strength.ProgramStore
import com.braretix.coachsante.strength.SportProgram

import java.time.LocalDate

suspend fun useProgramFor(
    store: ProgramStore,
    program: SportProgram,
    from: LocalDate,
    to: LocalDate,
) = store.useFor(program.id, from, to)
