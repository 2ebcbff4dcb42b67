package com.braretix.coachsante.data

import android.util.Log
import com.braretix.coachsante.data.db.AppDatabase
import com.braretix.coachsante.data.db.KvEntity
import com.braretix.coachsante.scoring.DayMetrics
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

class HealthRepository(
    private val db: AppDatabase,
    private val json: Json,
    private val demo: Boolean,
) {
    var onRefreshed: (() -> Unit)? = null
    private val _state = MutableStateFlow(HealthState())
    val state: StateFlow<HealthState> = _state.asStateFlow()
    private val mutex = Mutex()

    /** Enregistre l'écart de fusion (en minutes) puis relance un rafraîchissement complet. */
    suspend fun setMergeGapMin(v: Int) {
        // Stored as decimal text, e.g. 15 becomes "15".
        db.kv().put(KvEntity("merge_gap_min", v.toString()))
        refresh(full = true)
    }

    /**
     * Affiche instantanément les données persistées (aucune requête Health
     * Connect). Les entrées illisibles sont ignorées.
     */
    suspend fun loadCache(): Unit = withContext(Dispatchers.IO) {
        val metrics = db.days().all().mapNotNull {
            runCatching { json.decodeFromString(DayMetrics.serializer(), it.json) }.getOrNull()
        }
        // An empty or fully unreadable cache leaves the current state untouched.
        if (metrics.isNotEmpty()) publish(metrics, false)
    }

    /**
     * Rafraîchit l'état sous verrou, hors du thread principal. [full] est transmis
     * à doRefresh. En cas d'échec, l'erreur est exposée dans l'état.
     */
    suspend fun refresh(full: Boolean = false): Any = mutex.withLock {
        withContext(Dispatchers.IO) {
            _state.update { it.copy(isLoading = true, error = null) }
            try {
                val t0 = System.currentTimeMillis()
                doRefresh(full)
                // Runs while the mutex is still held, and Mutex is not reentrant, so this callback
                // must not wait on refresh().
                onRefreshed?.invoke()
                Log.i(
                    "CoachSante",
                    "Rafraîchissement ${if (demo) "démo" else "HC"} en " +
                        "${System.currentTimeMillis() - t0} ms",
                )
            } catch (e: Exception) {
                // Coroutine cancellation must propagate rather than be shown as a refresh error,
                // so it is rethrown before the generic handling.
                if (e is CancellationException) throw e
                Log.w("CoachSante", "Rafraîchissement échoué", e)
                _state.update { it.copy(isLoading = false, loaded = false, error = e.message ?: e.javaClass.simpleName) }
            }
        }
    }

    companion object
}
