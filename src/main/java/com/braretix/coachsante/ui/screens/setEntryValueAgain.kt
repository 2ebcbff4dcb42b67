/*
 * Stores v for date under the definition's id through repo.set; suspending, and only def.id is
 * read.
 */
package com.braretix.coachsante.ui.screens

import com.braretix.coachsante.data.db.JournalDefEntity
import com.braretix.coachsante.journal.JournalRepository

import java.time.LocalDate

suspend fun setEntryValue2(repo: JournalRepository, date: LocalDate, def: JournalDefEntity, v: Int) =
    repo.set(date, def.id, v)
