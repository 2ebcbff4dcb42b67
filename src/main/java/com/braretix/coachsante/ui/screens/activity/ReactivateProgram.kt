/*
 * Reactivates a program by handing its id to the store's reactivate call.
 */
package com.braretix.coachsante.ui.screens.activity

import com.braretix.coachsante.strength.ProgramStore
import com.braretix.coachsante.strength.SportProgram

suspend fun reactivateProgram(store: ProgramStore, program: SportProgram) = store.reactivate(program.id)
