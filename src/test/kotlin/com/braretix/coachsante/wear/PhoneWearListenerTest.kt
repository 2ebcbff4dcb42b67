/*
 * Builds the phone's PhoneWearListener service under Robolectric and feeds it two watch messages
 * by hand: one on an unrelated path and one on OrbeLink.CMD_PATH. It then polls the app
 * container's alarm store until the minute from the accepted command shows up.
 */
package com.braretix.coachsante.wear

import com.braretix.coachsante.CoachSanteApp
import com.braretix.coachsante.link.OrbeLink
import com.braretix.coachsante.link.WatchCmd
import com.braretix.coachsante.stubs.keystore.FakeAndroidKeyStoreProvider
import com.google.android.gms.wearable.MessageEvent
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** X2: a command message from the watch (/orbe/cmd) reaches WearBridge.handle through the app's listener. */
@RunWith(RobolectricTestRunner::class)
class PhoneWearListenerTest {
    /**
     * Wraps a WatchCmd as a MessageEvent: the payload is OrbeLink.encode's string as bytes, and
     * the source node and request id are fixed.
     */
    private fun message(path: String, cmd: WatchCmd) = object : MessageEvent {
        override fun getPath() = path
        override fun getData() = OrbeLink.encode(cmd).toByteArray()
        override fun getSourceNodeId() = "watch-1"
        override fun getRequestId() = 1
    }

    @Test fun alarmSetFromTheWatchIsSavedAndOtherPathsIgnored() = runBlocking {
        // Installed before the container is first read.
        FakeAndroidKeyStoreProvider.install()
        val c = (RuntimeEnvironment.getApplication() as CoachSanteApp).container
        val listener = Robolectric.buildService(PhoneWearListener::class.java).create().get()
        // This message carries minute 300; handling it could leave 300 in the store instead of
        // 405.
        listener.onMessageReceived(message("/orbe/other", WatchCmd("alarm_set", "NORMAL", 300)))
        listener.onMessageReceived(message(OrbeLink.CMD_PATH, WatchCmd("alarm_set", "NORMAL", 405)))
        var minute = 0
        // Handling runs off the test thread, so the test polls up to 100 × 50 ms (5 s) and stops
        // as soon as 405 is read.
        repeat(100) { if (minute != 405) { Thread.sleep(50); minute = c.space.alarms.get().minute } }
        assertEquals(405, minute)
    }
}
