package com.braretix.coachsante.screen

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.Process
import com.braretix.coachsante.data.db.AppDatabase
import com.braretix.coachsante.scoring.LogicalDay
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowUsageStatsManager

/** The screen-time page's data (A9): UsageStatsManager events summed per day, kept and turned into facts. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ScreenTimeTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val db = AppDatabase.open(ctx, demo = false)

    @After fun close() = db.close()

    private fun event(t: Long, type: Int, pkg: String = "android") {
        shadowOf(ctx.getSystemService(UsageStatsManager::class.java)!!).addEvent(
            ShadowUsageStatsManager.EventBuilder.buildEvent().setTimeStamp(t).setEventType(type).setPackage(pkg).build(),
        )
    }

    private fun allow(mode: Int) = shadowOf(ctx.getSystemService(AppOpsManager::class.java)!!)
        .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), ctx.packageName, mode)

    @Test fun refreshSumsForegroundTimeWhileTheScreenIsOn() = runBlocking {
        val zone = ZoneId.systemDefault()
        // Yesterday noon: in the past and well inside one day, whatever the hour of the run.
        val yesterday = LogicalDay.today().minusDays(1)
        val t0 = yesterday.atTime(12, 0).atZone(zone).toInstant().toEpochMilli()
        event(t0, UsageEvents.Event.SCREEN_INTERACTIVE)
        event(t0 + 1_000, UsageEvents.Event.KEYGUARD_HIDDEN)
        event(t0 + 60_000, UsageEvents.Event.ACTIVITY_RESUMED, "com.whatsapp")
        event(t0 + 31 * 60_000, UsageEvents.Event.ACTIVITY_PAUSED, "com.whatsapp")
        event(t0 + 32 * 60_000, UsageEvents.Event.SCREEN_NON_INTERACTIVE)
        allow(AppOpsManager.MODE_ALLOWED)

        ScreenTime.refresh(ctx, db, { null }, demo = false)

        val day = ScreenTime.Cache.day(yesterday.toString())!!
        assertEquals(30, day.totalMin)
        assertEquals(1, day.unlocks)
        assertEquals(listOf("WhatsApp" to 30), day.topApps.map { it.label to it.minutes })
        val facts = ScreenTime.facts(yesterday, day, null, emptyList())
        assertTrue(facts, facts.startsWith("Temps d'écran le $yesterday : 30 min, 1 déverrouillages."))
        // Kept in the database: a fresh load reads the same day back.
        ScreenTime.Cache.loadedFor = null
        ScreenTime.ensureLoaded(db)
        assertEquals(30, ScreenTime.Cache.day(yesterday.toString())!!.totalMin)
    }

    @Test fun withoutUsageAccessNothingIsRead() = runBlocking {
        event(System.currentTimeMillis() - 60_000, UsageEvents.Event.SCREEN_INTERACTIVE)
        allow(AppOpsManager.MODE_IGNORED)
        ScreenTime.Cache.loadedFor = null
        ScreenTime.refresh(ctx, db, { null }, demo = false)
        assertTrue(!ScreenTime.hasAccess(ctx))
        assertNull(ScreenTime.Cache.day(LogicalDay.today().toString()))
    }
}
