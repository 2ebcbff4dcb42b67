/*
 * Pauses or resumes a program, sending its id and the flag to the store.
 */
package com.braretix.coachsante.ui.screens.activity

import com.braretix.coachsante.strength.ProgramStore
import com.braretix.coachsante.strength.SportProgram

suspend fun setProgramPaused(store: ProgramStore, program: SportProgram, paused: Boolean) = store.setPaused(program.id, paused)
