package com.braretix.coachsante.ui.theme

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.CancellationSignal
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import java.time.Instant
import java.time.ZoneId
import kotlin.coroutines.resume
import kotlin.ranges.coerceIn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Holds the auto-appearance permission, the last resolved place and the resulting schedule state
 * in Compose state. [refresh] recomputes the state; [update] reloads the place and, if needed,
 * requests a single current fix. Stored positions are rounded to two decimals (~1 km).
 */
object AutoAppearance {

    private const val PREFS = "halyn_auto_appearance"

    /** Schedule state for the current time and [place]. */
    var state by mutableStateOf(AutoSchedule.state(Instant.now(), null, ZoneId.systemDefault()))
        private set

    /**
     * Last known coarse position. Null while the permission is missing or when no fix or saved
     * position is available.
     */
    var place by mutableStateOf<GeoPoint?>(null)
        private set

    /** Whether coarse-location permission was granted at the last [reloadPlace]. */
    var permitted by mutableStateOf(false)
        private set

    private var loaded = false

    /** Loads the place once, then computes the state. */
    fun ensureLoaded(context: Context) {
        if (loaded) return
        // Set before loading, so later calls never reload even if loading throws; update is the
        // way to re-read.
        loaded = true
        val app = context.applicationContext
        reloadPlace(app)
        refresh()
    }

    /** Re-derives the state from the given time and the shared [place]. */
    fun refresh(now: Instant = Instant.now()) {
        val s = AutoSchedule.state(now, place, ZoneId.systemDefault())
        state = s
    }

    fun hasPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /** Stores the position, coarsened to two decimals (~1 km). */
    fun remember(context: Context, lat: Double, lon: Double) {
        // Example: 48.8566 becomes 4885.66, rounds to 4886 and is stored as 48.86 (a Float, so not
        // exact).
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putFloat("lat", (Math.round(lat * 100.0) / 100.0).toFloat())
            .putFloat("lon", (Math.round(lon * 100.0) / 100.0).toFloat())
            .apply()
    }

    /**
     * Re-reads the permission and the position: the last-known location if there is one (which is
     * then remembered), else the saved position. Without permission the place is cleared.
     */
    fun reloadPlace(context: Context) {
        permitted = hasPermission(context)
        place = if (permitted) (lastKnown(context)?.also { remember(context, it.lat, it.lon) } ?: saved(context)) else null
    }

    private fun saved(context: Context): GeoPoint? {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Both keys must exist, so the 0f defaults are never used.
        return if (p.contains("lat") && p.contains("lon")) GeoPoint(p.getFloat("lat", 0f).toDouble(), p.getFloat("lon", 0f).toDouble()) else null
    }

    /** Location providers to try, in order of preference; the fused provider exists on Android 12+ only. */
    private fun providers(lm: LocationManager): List<String> = listOfNotNull(
        LocationManager.FUSED_PROVIDER.takeIf { Build.VERSION.SDK_INT >= 31 },
        LocationManager.NETWORK_PROVIDER,
        LocationManager.GPS_PROVIDER,
        LocationManager.PASSIVE_PROVIDER,
    )

    @SuppressLint("MissingPermission") // only called after hasPermission()
    private fun lastKnown(context: Context): GeoPoint? = runCatching {
        // This return leaves lastKnown with null.
        val lm = context.getSystemService(LocationManager::class.java) ?: return null
        // Each provider is guarded on its own so one failure does not drop the rest. The fix with
        // the latest time wins.
        providers(lm).mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
            .maxByOrNull { it.time }
            ?.let { GeoPoint(it.latitude, it.longitude) }
    }.getOrNull()

    /**
     * Reloads the permission and place off the main thread. When permitted but no place is known,
     * requests one current fix from the first enabled non-passive provider (Android 11+), bounded
     * by a 10 s timeout, and remembers it. Always ends with [refresh].
     */
    @SuppressLint("MissingPermission") // guarded by `permitted`
    suspend fun update(context: Context) {
        val app = context.applicationContext
        withContext(Dispatchers.IO) { reloadPlace(app) }
        // Skip the fix request when permission is missing or a place is known, but still refresh
        // so the state follows a cleared place.
        if (!permitted || place != null) {
            refresh()
            return
        }
        val loc: Location? = if (Build.VERSION.SDK_INT >= 30) {
            app.getSystemService(LocationManager::class.java)?.let { lm ->
                val provider = providers(lm).firstOrNull { it != LocationManager.PASSIVE_PROVIDER && runCatching { lm.isProviderEnabled(it) }.getOrDefault(false) }
                if (provider == null) null
                else withTimeoutOrNull(10_000) {
                    // The callback may deliver null, which resumes with null and leaves place
                    // unset.
                    suspendCancellableCoroutine<Location?> { cont ->
                        val signal = CancellationSignal()
                        cont.invokeOnCancellation { signal.cancel() }
                        lm.getCurrentLocation(provider, signal, ContextCompat.getMainExecutor(app)) { cont.resume(it) }
                    }
                }
            }
        } else null
        // A fresh fix is both persisted and published, so the next reloadPlace finds it even
        // without a last-known location.
        loc?.let { remember(app, it.latitude, it.longitude); place = GeoPoint(it.latitude, it.longitude) }
        refresh()
    }
}

/**
 * Tient le thème automatique à jour : à chaque reprise de l'écran, l'apparence est
 * réévaluée puis mise à jour, et une boucle la réévalue peu après chaque basculement prévu.
 */
@Composable
fun AutoAppearanceClock() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        AutoAppearance.refresh()
        // update runs in the composable's coroutine scope, so it is cancelled when this composable
        // leaves the composition.
        scope.launch { AutoAppearance.update(context) }
    }

    // Attend le prochain basculement (+1 s), au plus 5 minutes et au moins 1 seconde.
    LaunchedEffect(Unit) {
        while (true) {
            // With no next switch, the one-hour fallback is still capped to five minutes, so the
            // loop keeps waking regularly.
            val wait = AutoAppearance.state.next?.at?.toEpochMilli()
                ?.minus(System.currentTimeMillis())
                ?.plus(1_000)
                ?: 3_600_000L
            delay(wait.coerceIn(1_000L, 300_000L))
            AutoAppearance.refresh()
        }
    }
}
