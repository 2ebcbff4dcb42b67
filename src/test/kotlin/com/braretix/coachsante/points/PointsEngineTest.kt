package com.braretix.coachsante.points

import android.Manifest
import android.app.NotificationManager
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.stubs.keystore.FakeAndroidKeyStoreProvider
import com.braretix.coachsante.stubs.messagesapi.MessagesApiStandIn
import java.time.LocalTime
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** I9: the points engine as DataSpace builds it, writing through the Messages API stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PointsEngineTest {
    companion object {
        @BeforeClass @JvmStatic fun up() = MessagesApiStandIn.start()
        @AfterClass @JvmStatic fun down() = MessagesApiStandIn.stop()
    }

    private val app = RuntimeEnvironment.getApplication()
    private val c = run { FakeAndroidKeyStoreProvider.install(); AppContainer(app) }

    @After fun close() { c.db.close() }

    private suspend fun slotNow() {
        val t = LocalTime.now()
        c.space.points.config.save(PointsConfig(slots = listOf(Slot((1..7).toSet(), t.hour * 60 + t.minute)),
            weeklyEnabled = false, monthlyEnabled = false))
    }

    @Test fun dueSlotWritesOnePointAndPostsIt() = runBlocking {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        c.apiKeys.save("sk-ant-test-0123456789")
        slotNow()
        c.space.points.evaluate()
        c.space.points.evaluate()
        val feed = c.space.points.feed.first()
        assertEquals(listOf("SCHEDULED"), feed.map { it.kind })
        assertTrue(feed[0].title.isNotBlank())
        assertEquals(AiStatus.OK, c.space.points.observeStatus().first())
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size)
    }

    @Test fun withoutApiKeyNothingIsSentAndTheStatusSaysSo() = runBlocking {
        slotNow()
        val before = MessagesApiStandIn.requests.size
        c.space.points.manual()
        assertEquals(AiStatus.NO_KEY, c.space.points.observeStatus().first())
        assertEquals(0, c.db.points().count())
        assertEquals(before, MessagesApiStandIn.requests.size)
    }
}
