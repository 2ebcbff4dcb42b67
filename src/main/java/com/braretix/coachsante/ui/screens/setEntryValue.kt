package com.braretix.coachsante.ui.screens

import com.braretix.coachsante.data.db.JournalDefEntity
import com.braretix.coachsante.journal.JournalRepository

import java.time.LocalDate

/** Write one entry value under a specific definition, for [date]. */
suspend fun setEntryValue(repo: JournalRepository, date: LocalDate, def: JournalDefEntity, v: Int) =
    repo.set(date, def.id, v)
