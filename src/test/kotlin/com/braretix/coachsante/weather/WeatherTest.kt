/*
 * Runs WeatherRepository against WeatherStandIn, a local server started once for the class, with
 * Robolectric's location manager placed at a chosen point. The first test grants coarse location,
 * fetches, and checks the coordinate rounding and the day count. It then checks that a second call
 * reuses the cache. The second test shows that without the permission a forced get returns null
 * and sends nothing. A third test checks the WeatherCodes mapping.
 */
package com.braretix.coachsante.weather

import android.Manifest
import android.location.Location
import android.location.LocationManager
import com.braretix.coachsante.data.db.AppDatabase
import com.braretix.coachsante.stubs.weather.WeatherStandIn
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** H16: the forecast that WeatherRepository fetches over HTTPS from the Open-Meteo stand-in, and its cache. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class WeatherTest {
    companion object {
        /**
         * The server lives for the whole class, so requests accumulates across tests; the tests
         * compare counts before and after rather than totals.
         */
        @BeforeClass @JvmStatic fun server() = WeatherStandIn.start()
        @AfterClass @JvmStatic fun stop() = WeatherStandIn.stop()
    }

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Grants coarse location, enables the network provider and pushes a fix stamped with the
     * current time, so the repository has a fresh network location to read.
     */
    private fun placeAt(lat: Double, lon: Double) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        lm.simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = lat; longitude = lon; time = System.currentTimeMillis()
        })
    }

    @Test fun forecastIsFetchedForThePlaceAndCached() = runBlocking {
        // 48.8566 rounds to 48.86, the value expected both in the request and in the stored
        // forecast.
        placeAt(48.8566, 2.3522)
        // A non-demo database, so the repository fetches rather than reading demo data.
        val db = AppDatabase.open(app, demo = false)
        val repo = WeatherRepository(app, db)
        val w = repo.get(force = true)
        assertNotNull(w)
        // Rounded to two decimals in the request; 92 past days and 16 ahead.
        assertEquals(48.86, w!!.lat, 0.0)
        assertTrue(WeatherStandIn.requests.last().contains("latitude=48.86"))
        assertEquals(108, w.days.size)
        val today = w.day(LocalDate.now())
        assertNotNull(today)
        assertTrue(today!!.tMin < today.tMax)
        assertNotNull(w.currentTemp)
        assertTrue(WeatherCodes.label(w.currentCode!!).isNotBlank())
        // A second call within two hours is served from the cache, without a request.
        val before = WeatherStandIn.requests.size
        // The whole forecast object must equal the fetched one, not just some of its fields.
        assertEquals(w, repo.get())
        assertEquals(before, WeatherStandIn.requests.size)
        db.close()
    }

    @Test fun withoutLocationPermissionOnlyTheCacheIsRead() = runBlocking {
        // This test grants nothing, and Robolectric builds a new application for each test, so the
        // permission from the first test is gone.
        val db = AppDatabase.open(app, demo = false)
        val before = WeatherStandIn.requests.size
        assertEquals(null, WeatherRepository(app, db).get(force = true))
        assertEquals(before, WeatherStandIn.requests.size)
        db.close()
    }

    @Test fun codesMapToKindsAndLabels() {
        assertEquals(WeatherCodes.Kind.CLEAR, WeatherCodes.kind(0))
        assertEquals(WeatherCodes.Kind.RAIN, WeatherCodes.kind(81))
        assertEquals(WeatherCodes.Kind.SNOW, WeatherCodes.kind(86))
        assertEquals(WeatherCodes.Kind.STORM, WeatherCodes.kind(99))
        assertEquals("Brouillard givrant", WeatherCodes.label(48))
        // An unlisted code takes the label of its kind.
        assertEquals("Bruine", WeatherCodes.label(52))
    }
}
