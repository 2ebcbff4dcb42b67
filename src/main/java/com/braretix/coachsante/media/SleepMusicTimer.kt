package com.braretix.coachsante.media

import android.content.Context
import android.media.AudioManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Minuterie « musique de sommeil » : après N minutes, on baisse
 * progressivement le volume multimédia puis on met la lecture en pause,
 * avant de restaurer le volume. Une seule minuterie à la fois.
 */
object SleepMusicTimer {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var job: Job? = null

    private val _stopAt = MutableStateFlow<Long?>(null)
    /** Epoch (ms) de l'arrêt prévu, ou null si aucune temporisation. */
    val stopAt: StateFlow<Long?> = _stopAt

    /**
     * Starting again replaces any running timer.
     */
    fun start(context: Context, minutes: Int) {
        val ctx = context.applicationContext
        // For example, 30 minutes adds 1,800,000 ms. A past target makes delay return at once.
        val at = System.currentTimeMillis() + minutes * 60_000L
        job?.cancel()
        _stopAt.value = at
        job = scope.launch {
            delay(at - System.currentTimeMillis())
            val am = ctx.getSystemService(AudioManager::class.java)
            val start = am?.getStreamVolume(AudioManager.STREAM_MUSIC)
            try {
                // Baisse progressive (~20 s), un cran à la fois
                if (am != null && start != null && start > 0) {
                    // This makes start steps of 20,000 / start ms each. For example, with start = 10
                    // it takes 10 steps of 2,000 ms, about 20 s.
                    for (v in start - 1 downTo 0) {
                        am.setStreamVolume(AudioManager.STREAM_MUSIC, v, 0)
                        delay(20_000L / start)
                    }
                }
                MediaControl.send(ctx, MediaControl.Action.PAUSE)
                // The pause gets 1.5 s before the saved volume returns, so it is not restored over
                // running audio.
                delay(1_500)
            } finally {
                if (am != null && start != null) {
                    am.setStreamVolume(AudioManager.STREAM_MUSIC, start, 0)
                }
            }
            _stopAt.value = null
        }
    }

    fun cancel() {
        job?.cancel()
        job = null
        // This clears the time so observers of stopAt see no timer.
        _stopAt.value = null
    }
}
