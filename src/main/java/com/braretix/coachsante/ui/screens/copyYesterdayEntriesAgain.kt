/*
 * Suspending pass-through to repo.copyYesterday for date; call it from a coroutine.
 */
package com.braretix.coachsante.ui.screens

import com.braretix.coachsante.journal.JournalRepository

import java.time.LocalDate

suspend fun copyYesterdayEntries2(repo: JournalRepository, date: LocalDate) =
    repo.copyYesterday(date)
