/*
 * Gets daily and current weather for the device's coarse position from Open-Meteo and keeps a
 * single serialized copy in the key-value table under KEY. get() decides whether that copy is
 * enough. It checks the copy's age, then the permission, then the location, and only then calls
 * fetch(). fetch() builds the query and passes the JSON to parse(). location() prefers a recent
 * last-known fix, and city() names the place through Geocoder. When fetching or parsing fails, the
 * previously stored copy is returned instead.
 */
package com.braretix.coachsante.weather

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.CancellationSignal
import androidx.core.content.ContextCompat
import com.braretix.coachsante.data.db.AppDatabase
import com.braretix.coachsante.data.db.KvEntity
import com.braretix.coachsante.ui.theme.AutoAppearance
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import kotlin.math.abs

/**
 * Météo Open-Meteo (JSON, pas de clé). Réseau limité à l'unique hôte [HOST], en HTTPS.
 * Sans autorisation de localisation, seul le cache est rendu. Cache 2 h.
 */
class WeatherRepository(private val context: Context, private val db: AppDatabase) {

    /**
     * ignoreUnknownKeys lets a stored copy still decode when its JSON carries fields that
     * WeatherCache does not declare.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        // Toute destination autre que HOST en HTTPS est un défaut : levée ici.
        .addInterceptor { chain ->
            val url = chain.request().url
            // require throws before the request goes out, so the call fails instead of reaching
            // another host; get() catches that exception through runCatching.
            require(url.isHttps && url.host == HOST) {
                "Destination météo non autorisée : ${url.host}"
            }
            chain.proceed(chain.request())
        }
        .build()

    /** Octroi COARSE seul. */
    fun hasPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    suspend fun cached(): WeatherCache? =
        db.kv().get(KEY)?.let {
            // Stored JSON that no longer decodes is treated like an empty cache, so get() fetches
            // again.
            runCatching { json.decodeFromString(WeatherCache.serializer(), it) }.getOrNull()
        }

    /**
     * Météo récente (cache valable 2 h, sauf rafraîchissement explicite via [force]),
     * sinon le cache, sinon null. Échec réseau ⇒ le cache périmé prime.
     */
    suspend fun get(force: Boolean = false): WeatherCache? = withContext(Dispatchers.IO) {
        val cached = cached()
        // 2 × 3,600,000 ms is two hours: a copy fetched at 10:00 counts as fresh until just before
        // 12:00.
        val fresh = cached != null && System.currentTimeMillis() - cached.fetchedAt < 2 * 3_600_000L
        if (!force && fresh) return@withContext cached
        // Without permission, even force = true returns the old copy, or null.
        if (!hasPermission()) return@withContext cached // sans autorisation : cache seul
        val loc = location() ?: return@withContext cached
        // On mémorise la position exploitée.
        AutoAppearance.remember(context, loc.latitude, loc.longitude)
        // Rounding to two decimals limits the precision sent out, e.g. 48.8566 becomes 48.86
        // (roughly a kilometre).
        val lat = Math.round(loc.latitude * 100.0) / 100.0
        val lon = Math.round(loc.longitude * 100.0) / 100.0
        // The cached city is kept when both coordinates moved less than 0.1°: 48.86 to 48.80
        // (0.06) reuses it, 48.86 to 48.98 (0.12) geocodes again. A null cached city is also
        // geocoded again, using the unrounded fix.
        runCatching {
            // Ville : réutilisée si la zone n'a pas changé, sinon géocodée.
            val cachedCity = if (cached != null && abs(cached.lat - lat) < 0.1 &&
                abs(cached.lon - lon) < 0.1
            ) cached.city else null
            fetch(lat, lon, cachedCity ?: city(loc))
        }.getOrNull()?.also { c ->
            db.kv().put(KvEntity(KEY, json.encodeToString(WeatherCache.serializer(), c)))
        } ?: cached
    }

    @Throws(IOException::class)
    private fun fetch(lat: Double, lon: Double, city: String?): WeatherCache {
        // The daily arrays cover 92 past days plus 16 forecast days, and timezone=auto dates them
        // in the local time of the coordinates.
        val url = "https://$HOST/v1/forecast" +
            "?latitude=$lat&longitude=$lon" +
            "&daily=weather_code,temperature_2m_max,temperature_2m_min" +
            "&current=temperature_2m,weather_code" +
            "&past_days=92&forecast_days=16&timezone=auto"
        // use closes the response. A non-2xx status raises IllegalStateException through error(),
        // which get() turns into a fallback to the cache.
        client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
            if (!resp.isSuccessful) error("Open-Meteo : HTTP ${resp.code}")
            val o = json.parseToJsonElement(resp.body!!.string()).jsonObject
            return parse(o, lat, lon, city)
        }
    }

    /** Dernière position connue récente (moins de 6 h), sinon position courante ponctuelle. */
    private suspend fun location(): Location? {
        // A provider whose isProviderEnabled throws counts as disabled. FUSED is only listed on
        // API 31 and above.
        val lm = context.getSystemService(LocationManager::class.java) ?: return null
        val providers = listOf(
            LocationManager.NETWORK_PROVIDER,
            LocationManager.FUSED_PROVIDER.takeIf { Build.VERSION.SDK_INT >= 31 },
            LocationManager.GPS_PROVIDER,
        ).filterNotNull().filter { runCatching { lm.isProviderEnabled(it) }.getOrDefault(false) }
        // Ne jamais rapporter un vieux point comme position courante.
        val fresh = providers
            .mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
            .filter { System.currentTimeMillis() - it.time < 6 * 3_600_000L }
        // The newest of the fixes younger than six hours wins.
        fresh.maxByOrNull { it.time }?.let { return it }
        // getCurrentLocation is unavailable below API 30, so the first provider's last known fix
        // is used here whatever its age.
        if (Build.VERSION.SDK_INT < 30) {
            return providers.firstNotNullOfOrNull {
                runCatching { lm.getLastKnownLocation(it) }.getOrNull()
            }
        }
        // API 30+ sans cache récent : position courante ponctuelle, plafonnée à 10 s.
        val provider = providers.firstOrNull() ?: return null
        // After 10 s the result is null. Cancellation calls signal.cancel(), which stops the
        // pending request. The callback itself may also deliver null.
        return withTimeoutOrNull(10_000) {
            suspendCancellableCoroutine { cont ->
                val signal = CancellationSignal()
                cont.invokeOnCancellation { signal.cancel() }
                lm.getCurrentLocation(
                    provider, signal, ContextCompat.getMainExecutor(context),
                ) { loc -> cont.resume(loc) }
            }
        }
    }

    /** Nom de ville via le Geocoder, best-effort. */
    private fun city(loc: Location): String? = runCatching {
        // Any exception, for example an IOException when no geocoding backend answers, becomes
        // null, and so does a missing locality.
        @Suppress("DEPRECATION")
        Geocoder(context, Locale.FRENCH).getFromLocation(loc.latitude, loc.longitude, 1)
            ?.firstOrNull()?.locality
    }.getOrNull()

    companion object {
        const val HOST = "api.open-meteo.com"
        const val KEY = "weather_cache"

        // "daily" and its four arrays are required: a missing one throws through !!, and get()
        // then falls back to the cache. A day is dropped when its code or either temperature is
        // null or its array is shorter, while "current" is optional. fetchedAt is stamped when
        // parsing happens.
        fun parse(o: JsonObject, lat: Double, lon: Double, city: String?): WeatherCache {
            val d = o["daily"]!!.jsonObject
            val time = d["time"]!!.jsonArray.map { it.jsonPrimitive.content }
            val code = d["weather_code"]!!.jsonArray.map { it.jsonPrimitive.intOrNull }
            val tmax = d["temperature_2m_max"]!!.jsonArray.map { it.jsonPrimitive.doubleOrNull }
            val tmin = d["temperature_2m_min"]!!.jsonArray.map { it.jsonPrimitive.doubleOrNull }
            val days = time.indices.mapNotNull { i ->
                DayWeather(time[i], code.getOrNull(i) ?: return@mapNotNull null,
                    tmax.getOrNull(i) ?: return@mapNotNull null,
                    tmin.getOrNull(i) ?: return@mapNotNull null)
            }
            val current = o["current"]?.jsonObject
            return WeatherCache(
                fetchedAt = System.currentTimeMillis(), lat = lat, lon = lon, city = city,
                currentTemp = current?.get("temperature_2m")?.jsonPrimitive?.doubleOrNull,
                currentCode = current?.get("weather_code")?.jsonPrimitive?.intOrNull,
                days = days,
            )
        }
    }
}
