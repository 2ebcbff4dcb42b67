/*
 * Sends transport commands to another app's media player and reads what that player is showing.
 * MediaSessionManager lists sessions only while MediaListenerService is an enabled notification
 * listener. hasAccess checks that setting, and openAccessSettings sends the user to the screen
 * that grants it. controllers ranks the sessions, and both nowPlaying and send use the first one.
 * When no session with transport controls is reachable, send falls back to a simulated
 * media-button press through AudioManager, which reaches whichever player the system routes media
 * keys to.
 */
package com.braretix.coachsante.media

import android.content.ComponentName
import android.content.Context
import android.graphics.Bitmap
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.SystemClock
import android.provider.Settings
import android.content.Intent
import android.view.KeyEvent

/**
 * Commandes transport (lecture, pause, précédent, suivant) pour l'app qui
 * diffuse l'audio.
 *
 * Stratégie : on privilégie MediaSessionManager (actions précises) via le
 * [MediaListenerService]. Si la session n'est pas accessible (accès non
 * accordé), on retombe sur les boutons média globaux (comme un clic sur le
 * casque).
 */
@Suppress("DEPRECATION")
object MediaControl {

    /**
     * label is the readable name that MediaTool puts into its confirmation sentence.
     */
    enum class Action(val label: String) {
        PLAY("Lecture"),
        PAUSE("Pause"),
        TOGGLE("Lecture / pause"),
        NEXT("Suivante"),
        PREVIOUS("Précédente"),
    }

    private fun listener(context: Context) =
        ComponentName(context, MediaListenerService::class.java)

    /**
     * The secure setting holds every enabled listener component in one string. A substring match
     * on the package name accepts any listener from this package, and a missing setting means no
     * access.
     */
    fun hasAccess(context: Context): Boolean {
        val enabled = Settings.Secure.getString(
            context.contentResolver, "enabled_notification_listeners"
        ) ?: return false
        return enabled.contains(context.packageName)
    }

    /** Ouvre la page d'accès dédiée, sinon la liste des écouteurs de notifications. */
    fun openAccessSettings(context: Context) {
        // The extra carries the flattened component name, so the settings screen can open directly
        // on this listener.
        val direct = Intent("android.settings.NOTIFICATION_LISTENER_DETAIL_SETTINGS")
            .putExtra(
                "android.provider.extra.NOTIFICATION_LISTENER_COMPONENT_NAME",
                listener(context).flattenToString()
            )
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // NEW_TASK is needed because the context may not be an Activity. If the detail screen
        // cannot start, the general listener list is tried, and a failure there is silently
        // ignored too.
        if (runCatching { context.startActivity(direct) }.isFailure) {
            runCatching {
                context.startActivity(
                    Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
        }
    }

    fun controllers(context: Context): List<MediaController> {
        // getActiveSessions answers only for an enabled listener, so without access the list is
        // empty. runCatching also turns a refused call into an empty list.
        if (!hasAccess(context)) return emptyList()
        val msm = context.getSystemService(MediaSessionManager::class.java) ?: return emptyList()
        // Playing sessions rank first, then sessions with a title. Example: a paused session with
        // a title and a playing one without a title gives the playing one first. sortedWith is
        // stable, so ties keep the system's order.
        return runCatching { msm.getActiveSessions(listener(context)) }.getOrNull()
            .orEmpty()
            .sortedWith(
                compareByDescending<MediaController> { it.playbackState?.state == PlaybackState.STATE_PLAYING }
                    .thenByDescending { it.metadata?.getString(MediaMetadata.METADATA_KEY_TITLE) != null }
            )
    }

    /** En cours de lecture (lecteur « principal »). */
    data class NowPlaying(
        val title: String?, val artist: String?, val app: String?,
        val playing: Boolean, val art: Bitmap?
    )

    fun nowPlaying(context: Context): NowPlaying? {
        val c = controllers(context).firstOrNull() ?: return null
        val md = c.metadata
        /**
         * The label lookup fails if the package cannot be resolved, and app is then null.
         */
        val app = runCatching {
            context.packageManager.getApplicationLabel(
                context.packageManager.getApplicationInfo(c.packageName, 0)
            ).toString()
        }.getOrNull()
        /**
         * Artist falls back to album artist, and album art falls back to generic art. Missing
         * metadata leaves each field null.
         */
        return NowPlaying(
            title = md?.getString(MediaMetadata.METADATA_KEY_TITLE),
            artist = md?.getString(MediaMetadata.METADATA_KEY_ARTIST)
                ?: md?.getString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST),
            app = app,
            playing = c.playbackState?.state == PlaybackState.STATE_PLAYING,
            art = md?.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART)
                ?: md?.getBitmap(MediaMetadata.METADATA_KEY_ART),
        )
    }

    /** Envoie [action] à la session active, sinon bouton média global. */
    fun send(context: Context, action: Action): Boolean {
        // Only the top-ranked controller is driven. If it exposes no transport controls, the
        // global media-key path below is used.
        val ctrl = controllers(context).firstOrNull()
        if (ctrl != null) {
            val tc = ctrl.transportControls
            if (tc != null) {
                val playing = controllers(context).firstOrNull()
                    ?.playbackState?.state == PlaybackState.STATE_PLAYING
                when (action) {
                    Action.PLAY -> tc.play()
                    Action.PAUSE -> tc.pause()
                    Action.NEXT -> tc.skipToNext()
                    Action.PREVIOUS -> tc.skipToPrevious()
                    // TOGGLE becomes pause when the top session reports playing, and play for any
                    // other state, including a null state.
                    Action.TOGGLE -> if (playing) tc.pause() else tc.play()
                }
                // true means the command was handed to the session, not that the player obeyed it.
                return true
            }
        }
        // Repli : boutons médias globaux (dispatch par clavier média)
        val key = when (action) {
            Action.PLAY -> KeyEvent.KEYCODE_MEDIA_PLAY
            Action.PAUSE -> KeyEvent.KEYCODE_MEDIA_PAUSE
            Action.NEXT -> KeyEvent.KEYCODE_MEDIA_NEXT
            Action.PREVIOUS -> KeyEvent.KEYCODE_MEDIA_PREVIOUS
            Action.TOGGLE -> KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
        }
        // The fallback returns false only when AudioManager is unavailable.
        val am = context.getSystemService(AudioManager::class.java) ?: return false
        val now = SystemClock.uptimeMillis()
        // A down event then an up event with the same timestamp and repeat count 0 imitate a
        // single button press.
        am.dispatchMediaKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, key, 0))
        am.dispatchMediaKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_UP, key, 0))
        return true
    }

    /** Vrai si l'audio multimédia est déjà actif (repli best-effort). */
    fun isMusicActive(context: Context): Boolean =
        context.getSystemService(AudioManager::class.java)?.isMusicActive() == true
}
