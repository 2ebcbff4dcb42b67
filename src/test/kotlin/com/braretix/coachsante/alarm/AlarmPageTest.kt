package com.braretix.coachsante.alarm

import android.app.AlarmManager
import com.braretix.coachsante.CoachSanteApp
import com.braretix.coachsante.scoring.LogicalDay
import com.braretix.coachsante.stubs.healthconnect.ShadowHealthConnectClientCompanion
import com.braretix.coachsante.testing.Screen
import com.braretix.coachsante.ui.Routes
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager

/** S6 and S8 from the screens: the wake goal of the alarm page and the "Ce soir" plan's alarm, down to the RING alarm. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp-xxhdpi", shadows = [ShadowHealthConnectClientCompanion::class])
class AlarmPageTest {
    private val app = RuntimeEnvironment.getApplication() as CoachSanteApp
    private val c get() = app.container
    private val am get() = app.getSystemService(AlarmManager::class.java)!!

    @Before fun setUp() = ShadowAlarmManager.setCanScheduleExactAlarms(true)

    private fun ringAt(): Long? = shadowOf(am).scheduledAlarms
        .firstOrNull { shadowOf(it.operation).savedIntent.action == AlarmScheduler.ACTION_RING }?.alarmClockInfo?.triggerTime

    @Test fun progressiveGoalFromTheAlarmPageSetsTheRingAndTurnsOff() {
        val s = Screen.launch("alarm")
        s.until("alarm page") { s.has("Objectif progressif") }
        s.click("Objectif progressif")
        // No measured wake: the goal starts from the set 07:00 and takes a first 20-min step toward 9:00, every day.
        val expected = AlarmTimes.toMillis(AlarmTimes.next(7 * 60 + 20, (1..7).toSet(), LocalDateTime.now()))
        s.until("goal ring armed") { ringAt() == expected }
        assertTrue(s.allText().toString(), s.has("Réveil à 7:20 → 9:00"))
        s.click("Objectif progressif")
        s.until("goal off") { !runBlocking { WakeGoals.load(c.db.kv()) }.active && s.has("Désactivé") }
    }

    @Test fun planAlarmActionMovesTheSleepNeedRingToThePlannedWake() {
        runBlocking {
            c.setDemoMode(true)
            // Times far from any planned wake, so that the plan page's sync and the alarm action both write.
            c.space.alarms.save(AlarmConfig(type = AlarmType.SLEEP_NEED, minute = 19 * 60, latestMinute = 19 * 60, days = emptySet()))
            c.health.refresh(true)
        }
        val s = Screen.launch(Routes.detail("sleep", LogicalDay.today()))
        s.until("sleep page") { s.has("Voir le plan de ce soir") || s.has("Régler l'alarme") }
        if (!s.has("Régler l'alarme")) s.click("Voir le plan de ce soir")
        val wake = s.allText().first { it.matches(Regex("~\\d{1,2}:\\d{2}")) }.drop(1).split(":").let { it[0].toInt() * 60 + it[1].toInt() }
        // The page's own sync writes the need and then arms the ring from the alarm it read: let it finish.
        s.until("plan synced") { runBlocking { c.space.alarms.get() }.needAfterOnsetMin != null && ringAt() != null }
        val settled = System.currentTimeMillis() + 1_500
        s.until("plan settled") { System.currentTimeMillis() > settled }
        // A deadline just after the planned wake: only "au plus tard" rings before it.
        runBlocking { c.space.alarms.save(c.space.alarms.get().copy(deadlineMinute = (wake + 5) % 1440)) }
        s.click("Régler l'alarme")
        // The plan's wake (a minute on if the clock turned meanwhile) becomes "au plus tard", and the ring.
        s.until("ring at the planned wake") {
            val latest = runBlocking { c.space.alarms.get() }.latestMinute
            (latest - wake).mod(1440) <= 1 && ringAt()?.let { Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()) }?.let { it.hour * 60 + it.minute } == latest
        }
    }
}
