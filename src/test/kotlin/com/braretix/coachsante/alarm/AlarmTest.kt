package com.braretix.coachsante.alarm

import android.app.AlarmManager
import android.content.Intent
import android.os.Looper
import android.os.Vibrator
import com.braretix.coachsante.CoachSanteApp
import com.braretix.coachsante.commitWakeGoal
import com.braretix.coachsante.strength.RestAlarmReceiver
import com.braretix.coachsante.testing.Screen
import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

/** The alarm and the tracked night, from their starts: scheduler, receivers, services and tile. */
@RunWith(RobolectricTestRunner::class)
class AlarmTest {
    private val app = RuntimeEnvironment.getApplication() as CoachSanteApp
    private val c get() = app.container
    private val am get() = app.getSystemService(AlarmManager::class.java)!!

    @Before fun exactAlarms() = ShadowAlarmManager.setCanScheduleExactAlarms(true)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Waits for background coroutines (Dispatchers.Default) while running the main looper. */
    private fun until(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "timed out: $what" }
            idle(); Thread.sleep(20)
        }
    }

    /** The armed RING broadcast (WorkManager arms alarms of its own). */
    private fun ringAlarm() = shadowOf(am).scheduledAlarms.firstOrNull { shadowOf(it.operation).savedIntent.action == AlarmScheduler.ACTION_RING }

    private fun startedServices(): List<Intent> = generateSequence { shadowOf(app).nextStartedService }.toList()

    private fun inMinutes(min: Int): Int = LocalDateTime.now().plusMinutes(min.toLong()).let { it.hour * 60 + it.minute }

    @Test fun configuredAlarmIsArmedAsAlarmClockForTheRingBroadcast() = runBlocking {
        c.space.alarms.save(AlarmConfig(type = AlarmType.NORMAL, minute = 6 * 60 + 30, days = emptySet()))
        AlarmScheduler.reschedule(app)
        val next = ringAlarm()!!
        val expected = AlarmTimes.toMillis(AlarmTimes.next(6 * 60 + 30, emptySet(), LocalDateTime.now()), ZoneId.systemDefault())
        assertEquals(expected, next.alarmClockInfo!!.triggerTime)
        assertEquals(expected, c.space.alarms.nextRing())
        val fired = shadowOf(next.operation).savedIntent
        assertEquals(AlarmScheduler.ACTION_RING, fired.action)
        assertEquals(AlarmReceiver::class.java.name, fired.component!!.className)
        // "Aucune" leaves nothing armed.
        c.space.alarms.save(AlarmConfig(type = AlarmType.NONE))
        AlarmScheduler.reschedule(app)
        assertEquals(null, ringAlarm())
    }

    @Test fun bootReschedulesTheAlarm() {
        runBlocking { c.space.alarms.save(AlarmConfig(type = AlarmType.NORMAL, minute = 7 * 60, days = emptySet())) }
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        until("alarm armed after boot") { ringAlarm() != null }
    }

    @Test fun ringBroadcastStartsThePhoneRing() {
        runBlocking { c.space.alarms.setNextRing(System.currentTimeMillis()) }
        app.sendBroadcast(Intent(app, AlarmReceiver::class.java).setAction(AlarmScheduler.ACTION_RING))
        until("ring service started") { startedServices().any { it.component?.className == AlarmRingService::class.java.name } }
        until("ring noted") { runBlocking { WakeCoordinator.memo(c) }.ringAt != null }
        val memo = runBlocking { WakeCoordinator.memo(c) }
        assertFalse(memo.watchFirst)
    }

    @Test fun ringingStopsOnStopAndSnoozeArmsTheNextRing() {
        // The app's own start reschedules the alarm (nothing set: cancelled) in the background; on a device the
        // snooze comes long after, so let that start settle first.
        val settled = System.currentTimeMillis() + 3_000
        until("start settled") { System.currentTimeMillis() > settled }
        val svc = Robolectric.buildService(AlarmRingService::class.java, Intent()).create().startCommand(0, 1)
        assertTrue(AlarmRingService.ringing.value)
        svc.get().onStartCommand(Intent(AlarmRingService.ACTION_SNOOZE), 0, 2)
        assertFalse(AlarmRingService.ringing.value)
        val snoozeMin = AlarmConfig().snoozeMin
        until("snooze armed") { ringAlarm() != null }
        val at = ringAlarm()!!.alarmClockInfo!!.triggerTime
        assertTrue(at - System.currentTimeMillis() in (snoozeMin - 1) * 60_000L..snoozeMin * 60_000L)

        val again = Robolectric.buildService(AlarmRingService::class.java, Intent()).create().startCommand(0, 1)
        AlarmRingService.send(app, AlarmRingService.ACTION_STOP)
        val stop = startedServices().last()
        assertEquals(AlarmRingService.ACTION_STOP, stop.action)
        again.get().onStartCommand(stop, 0, 3)
        assertFalse(AlarmRingService.ringing.value)
        // The phone's stop confirms the wake.
        until("stop noted") { runBlocking { WakeCoordinator.memo(c).phoneStopAt } != null }
    }

    @Test fun ringingScreenStopButtonStopsTheRing() {
        Robolectric.buildService(AlarmRingService::class.java, Intent()).create().startCommand(0, 1)
        Screen.resetCompose()
        val activity = Robolectric.buildActivity(AlarmActivity::class.java).setup().get()
        val screen = Screen(activity)
        screen.idle()
        assertTrue(screen.allText().toString(), screen.has("Bonjour"))
        screen.click("Arrêter")
        assertEquals(AlarmRingService.ACTION_STOP, startedServices().last().action)
        assertTrue(activity.isFinishing)
    }

    @Test fun smartWindowRingsEarlyInLightSleep() = runBlocking {
        val cfg = AlarmConfig(type = AlarmType.SMART, minute = inMinutes(10), windowMin = 30, days = emptySet())
        c.space.alarms.save(cfg)
        val planned = System.currentTimeMillis() + 10 * 60_000L
        c.space.alarms.setNextRing(planned)
        val svc = Robolectric.buildService(NightService::class.java).create().get()
        svc.bedtime = System.currentTimeMillis() - 7 * 3_600_000L
        val t = System.currentTimeMillis() - 30 * 30_000L
        // Still, then moving in the last two minutes.
        repeat(30) { i -> svc.epochs.add(Epoch(t + i * 30_000L, if (i >= 26) 0.6f else 0.05f)) }
        svc.decide(cfg, AlarmTimes.nightDate(svc.bedtime).toString())
        assertTrue(startedServices().any { it.component?.className == AlarmRingService::class.java.name })
        assertEquals(planned, WakeCoordinator.memo(c).decidedFor)
    }

    @Test fun nightStartsFromTheTileAndStopsWithNoData() {
        val tile = Robolectric.buildService(SleepTileService::class.java).create().get()
        tile.onClick()
        val start = startedServices().single { it.component?.className == NightService::class.java.name }
        val night = Robolectric.buildService(NightService::class.java, start).create().startCommand(0, 1)
        until("night running") { NightService.state.value.running }
        val date = AlarmTimes.nightDate(night.get().bedtime).toString()

        NightService.stop(app)
        val stop = startedServices().single()
        assertEquals(NightService.ACTION_STOP, stop.action)
        night.get().onStartCommand(stop, 0, 2)
        until("night finished") { !NightService.state.value.running && shadowOf(night.get()).isStoppedBySelf }
        val row = runBlocking { c.db.nights().get(date) }!!
        assertEquals("[]", row.epochsJson)
        assertEquals(null, row.estimatedOnsetMs)
    }

    @Test fun screenEventsAreLoggedForTheNight() {
        val from = System.currentTimeMillis()
        ScreenReceiver().onReceive(app, Intent(Intent.ACTION_USER_PRESENT))
        assertEquals(listOf(com.braretix.coachsante.screen.ScreenEventKind.UNLOCK), NightService.screenEvents(from).map { it.kind })
    }

    @Test fun restEndVibratesInFullMode() {
        app.sendBroadcast(Intent(app, RestAlarmReceiver::class.java).putExtra("warn", false))
        until("vibrating") { shadowOf(app.getSystemService(Vibrator::class.java)!!).isVibrating }
    }

    @Test fun wakeGoalStepBecomesTheAlarmTime() = runBlocking {
        c.space.alarms.save(AlarmConfig(type = AlarmType.NONE))
        val goal = WakeGoals.start(9 * 60, 7 * 60, WakePace.NORMAL, weekends = true, today = java.time.LocalDate.now())
        commitWakeGoal(c, goal)
        val cfg = c.space.alarms.get()
        assertEquals(AlarmType.NORMAL, cfg.type)
        assertEquals(8 * 60 + 40, cfg.minute)
        assertEquals((1..7).toSet(), cfg.days)
        assertNotNull(ringAlarm())
    }

    /** Each morning is judged against the alarm it woke to, not against a step taken later that day. */
    @Test fun wakeGoalJudgesEachMorningAgainstItsOwnAlarm() {
        val zone = ZoneId.systemDefault()
        val s = java.time.LocalDate.now(zone).minusDays(10)
        val start = WakeGoals.start(9 * 60, 7 * 60, WakePace.FAST, weekends = true, today = s,
            now = s.atStartOfDay(zone).toInstant().toEpochMilli())
        assertEquals(8 * 60 + 30, start.minuteOn(s.toEpochDay()))
        val wakes = listOf(8 * 60 + 55, 8 * 60 + 55, 8 * 60 + 55, 8 * 60 + 25, 8 * 60 + 25)
        val wakeOf = { d: java.time.LocalDate -> wakes.getOrNull((d.toEpochDay() - s.toEpochDay()).toInt()) }
        val first = WakeGoals.evaluate(start, s.plusDays(2), zone, wakeOf)!!
        assertEquals(8 * 60, first.currentMin)
        // The third day's 8:55 woke to the 8:30 alarm, so it holds and the full step is taken.
        assertEquals(7 * 60 + 30, WakeGoals.evaluate(first, s.plusDays(4), zone, wakeOf)!!.currentMin)
    }
}
