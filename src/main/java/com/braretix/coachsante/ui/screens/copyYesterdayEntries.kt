package com.braretix.coachsante.ui.screens

import com.braretix.coachsante.journal.JournalRepository

import java.time.LocalDate

/**
 * One-tap carry-over: copy yesterday's entries into [date]
 * (see [JournalRepository.copyYesterday]).
 * `suspend`: call from a coroutine scope.
 */
suspend fun copyYesterdayEntries(repo: JournalRepository, date: LocalDate) =
    repo.copyYesterday(date)
