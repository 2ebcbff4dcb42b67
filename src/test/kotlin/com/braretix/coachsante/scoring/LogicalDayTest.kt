package com.braretix.coachsante.scoring

import org.junit.Assert.assertEquals
import org.junit.Test
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId

/** A day runs from wake to wake: before 04:00 a log still belongs to the evening before, unless one woke since midnight. */
class LogicalDayTest {
    private val zone = ZoneId.of("Europe/Paris")
    private fun at(d: Int, h: Int, m: Int = 0) = LocalDateTime.of(2026, 3, d, h, m).atZone(zone).toInstant().toEpochMilli()

    @Test fun nightLogCountsForTheEveningBeforeUnlessAWakeCameSinceMidnight() {
        // from 04:00 on, the calendar date, whatever the last wake
        assertEquals(LocalDate.of(2026, 3, 8), LogicalDay.today(at(8, 4), zone, lastWake = null))
        // 02:30 with no wake known, or the last wake yesterday: still the 7th
        assertEquals(LocalDate.of(2026, 3, 7), LogicalDay.today(at(8, 2, 30), zone, lastWake = null))
        assertEquals(LocalDate.of(2026, 3, 7), LogicalDay.today(at(8, 2, 30), zone, lastWake = at(7, 7)))
        // 02:30 after a wake at 01:00: the 8th has begun
        assertEquals(LocalDate.of(2026, 3, 8), LogicalDay.today(at(8, 2, 30), zone, lastWake = at(8, 1)))
    }
}
