package com.braretix.coachsante.media

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.service.notification.NotificationListenerService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.lang.reflect.Proxy
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Music control (X4), the listener that grants it (C12) and the sleep-music timer (S11), on Robolectric's media shadows. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class MediaControlTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val commands = mutableListOf<String>()

    /** A music app's session: its controller's transport commands land in [commands]. */
    @Before fun playing() {
        val iface = Class.forName("android.media.session.ISessionController")
        val binder = Proxy.newProxyInstance(iface.classLoader, arrayOf(iface)) { _, m, _ ->
            if (m.name in setOf("play", "pause", "next", "previous")) commands += m.name
            when (m.returnType) { java.lang.Boolean.TYPE -> false; Integer.TYPE -> 0; java.lang.Long.TYPE -> 0L; else -> null }
        }
        val token = MediaSession.Token::class.java.getConstructor(Int::class.javaPrimitiveType, iface).newInstance(Process.myUid(), binder)
        val controller = MediaController(ctx, token)
        shadowOf(controller).setPackageName("com.example.player")
        shadowOf(controller).setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1f).build())
        shadowOf(controller).setMetadata(MediaMetadata.Builder()
            .putString(MediaMetadata.METADATA_KEY_TITLE, "Clair de lune")
            .putString(MediaMetadata.METADATA_KEY_ARTIST, "Debussy").build())
        shadowOf(ctx.getSystemService(MediaSessionManager::class.java)!!).addController(controller)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun enableListener() = Settings.Secure.putString(
        ctx.contentResolver, "enabled_notification_listeners",
        "${ctx.packageName}/${MediaListenerService::class.java.name}",
    )

    @Test fun toolCommandsTheActiveSessionAndReportsWhatPlays() {
        enableListener()
        val said = MediaTool.run(ctx, "pause")
        idle()
        assertEquals(listOf("pause"), commands)
        assertEquals("Commande « Pause » envoyée. En cours : Clair de lune — Debussy (musique).", said)
        // A playing session turns TOGGLE into a pause.
        MediaControl.send(ctx, MediaControl.Action.TOGGLE)
        idle()
        assertEquals(listOf("pause", "pause"), commands)
    }

    @Test fun withoutTheListenerTheSessionIsNotReachedAndTheToolSaysSo() {
        val said = MediaTool.run(ctx, "next")
        idle()
        assertTrue(commands.isEmpty())
        assertTrue(said, said.startsWith("Commande « Suivante » envoyée. (Titre inconnu : l'accès « musique en séance » n'est pas accordé"))
        assertEquals(null, MediaControl.nowPlaying(ctx))
    }

    @Test fun listenerIsDeclaredForTheNotificationListenerBinding() {
        val found = ctx.packageManager.queryIntentServices(Intent(NotificationListenerService.SERVICE_INTERFACE).setPackage(ctx.packageName), 0)
            .single().serviceInfo
        assertEquals(MediaListenerService::class.java.name, found.name)
        assertEquals("android.permission.BIND_NOTIFICATION_LISTENER_SERVICE", found.permission)
    }

    @Test fun sleepTimerFadesPausesThenRestoresTheVolume() {
        enableListener()
        val am = ctx.getSystemService(AudioManager::class.java)!!
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0)
        SleepMusicTimer.start(ctx, 0)
        Thread.sleep(10_000)
        idle()
        assertEquals(0, am.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertTrue(commands.isEmpty())
        val deadline = System.currentTimeMillis() + 20_000
        while (SleepMusicTimer.stopAt.value != null && System.currentTimeMillis() < deadline) Thread.sleep(200)
        idle()
        assertEquals(listOf("pause"), commands)
        assertEquals(1, am.getStreamVolume(AudioManager.STREAM_MUSIC))
    }

    @Test fun cancellingTheSleepTimerDuringTheFadeRestoresTheVolume() {
        val am = ctx.getSystemService(AudioManager::class.java)!!
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0)
        SleepMusicTimer.start(ctx, 0)
        Thread.sleep(2_000)
        assertTrue(am.getStreamVolume(AudioManager.STREAM_MUSIC) < 4)
        SleepMusicTimer.cancel()
        Thread.sleep(500)
        assertEquals(4, am.getStreamVolume(AudioManager.STREAM_MUSIC))
    }
}
