package com.braretix.coachsante.alarm

import android.app.AlarmManager
import com.braretix.coachsante.CoachSanteApp
import com.braretix.coachsante.ai.ChatMode
import com.braretix.coachsante.stubs.healthconnect.ShadowHealthConnectClientCompanion
import com.braretix.coachsante.stubs.keystore.FakeAndroidKeyStoreProvider
import com.braretix.coachsante.stubs.messagesapi.MessagesApiStandIn
import com.braretix.coachsante.testing.Screen
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager

/** The alarm page's latest wake against the ring, and the trip's rhythm (V2) on the armed alarm. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp-xxhdpi", shadows = [ShadowHealthConnectClientCompanion::class])
class AlarmTravelTest {
    companion object {
        @BeforeClass @JvmStatic fun up() = MessagesApiStandIn.start()
        @AfterClass @JvmStatic fun down() = MessagesApiStandIn.stop()
    }

    private val app = RuntimeEnvironment.getApplication() as CoachSanteApp
    private val c get() = app.container
    private val am get() = app.getSystemService(AlarmManager::class.java)!!

    @Before fun setUp() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        FakeAndroidKeyStoreProvider.install()
    }

    private fun ringAt(): Long? = shadowOf(am).scheduledAlarms
        .firstOrNull { shadowOf(it.operation).savedIntent.action == AlarmScheduler.ACTION_RING }?.alarmClockInfo?.triggerTime

    private fun hm(ms: Long) = Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).let { "%02d:%02d".format(it.hour, it.minute) }

    /** One turn of the app's chat; its tool answer. */
    private fun ask(text: String): String = runBlocking(Dispatchers.IO) {
        var reply = ""
        c.space.chat.send(text, { reply = it }, {}, null, "c:test", ChatMode.FAST, null, { true }, emptyList())
        reply
    }

    /** Lands in Tokyo at noon of [day], staying on local time; the minutes Tokyo is ahead of home. */
    private fun landInTokyo(day: LocalDate): Int {
        val travel = c.health.travel
        val arrival = day.atTime(12, 0).atZone(ZoneId.of("Asia/Tokyo")).toInstant().toEpochMilli()
        val home = runBlocking {
            travel.ensureHome(ZoneId.systemDefault())
            travel.onSystemZone(ZoneId.of("Asia/Tokyo"), now = arrival)
            travel.answerAway(useLocal = true, vacationUntil = null)
            travel.get().home
        }
        return 9 * 60 - home.rules.getOffset(Instant.ofEpochMilli(arrival)).totalSeconds / 60
    }

    @Test fun latestWakeRowShowsTheTimeTheSleepNeedAlarmRingsAt() {
        // As after a sleep-need plan: "latest" written after the deadline, which rings.
        runBlocking { c.space.alarms.save(AlarmConfig(type = AlarmType.NONE, latestMinute = 10 * 60 + 2, deadlineMinute = 8 * 60, days = emptySet())) }
        val s = Screen.launch("alarm")
        s.until("alarm page") { s.has("Réveil au plus tard") }
        s.click(AlarmType.SLEEP_NEED.label)
        s.until("row at the ring") { ringAt()?.let(::hm) == s.allText().let { it[it.indexOf("Réveil au plus tard") + 1] } }
    }

    @Test fun tripRhythmShiftsTheArmedAlarm() {
        runBlocking {
            c.apiKeys.save("sk-ant-test-0123456789")
            c.space.alarms.save(AlarmConfig(type = AlarmType.NORMAL, minute = 7 * 60, days = emptySet()))
        }
        val noTrip = ask("""set_travel_rhythm {"mode":"keep"}""")
        assertTrue(noTrip, noTrip.contains("Aucun voyage en cours."))
        // Landed in Tokyo two days before the wake.
        val diff = landInTokyo(AlarmTimes.next(7 * 60, emptySet(), LocalDateTime.now()).toLocalDate().minusDays(2))
        // No rhythm chosen: local time; keep: home time.
        for ((mode, shift) in listOf(null to 0, "keep" to diff)) {
            // The tool re-arms the alarm itself.
            if (mode != null) ask("""set_travel_rhythm {"mode":"$mode"}""") else runBlocking { AlarmScheduler.reschedule(app) }
            val expected = AlarmTimes.toMillis(AlarmTimes.next((7 * 60 + shift).mod(1440), emptySet(), LocalDateTime.now()))
            assertEquals("$mode", expected, ringAt())
        }
    }

    @Test fun gradualRhythmOnArrivalDayArmsThatDaysShift() {
        val now = LocalDateTime.now()
        // Landed in Tokyo today: the arrival day keeps the full shift, tomorrow one hour less.
        val diff = landInTokyo(now.toLocalDate())
        // The home time has passed today, the time shifted by the arrival day's shift is still ahead.
        val minute = minOf(now.hour * 60 + now.minute - 2, 1437 - diff).coerceAtLeast(0)
        runBlocking {
            c.apiKeys.save("sk-ant-test-0123456789")
            c.space.alarms.save(AlarmConfig(type = AlarmType.NORMAL, minute = minute, days = emptySet()))
        }
        // The tool re-arms the alarm itself.
        ask("""set_travel_rhythm {"mode":"gradual"}""")
        val expected = AlarmTimes.toMillis(now.toLocalDate().atStartOfDay().plusMinutes((minute + diff).toLong()))
        assertEquals(hm(expected) + " vs " + ringAt()?.let(::hm), expected, ringAt())
    }
}
