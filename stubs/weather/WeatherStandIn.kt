// Stand-in for the Open-Meteo forecast server (GET /v1/forecast), which can't be reached here: a plain local HTTPS
// server, not a weather model. Each answer is computed from the query: the days from past_days and forecast_days
// around today, temperatures from the latitude and the day of the year, a weather code picked from the place and the
// date, and the current block when it is asked for. The app reaches it unchanged by host name: the JVM's hosts file
// (-Djdk.net.hosts.file) maps api.open-meteo.com to a loopback address, which this server binds, and the trust store
// (-Djavax.net.ssl.trustStore) holds server.crt; server.p12 holds its key. Used by the tests and the start command;
// main() runs it as its own process.
package com.braretix.coachsante.stubs.weather

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

object WeatherStandIn {
    const val HOST = "api.open-meteo.com"
    private val PASS = "changeit".toCharArray()
    private var server: HttpsServer? = null

    /** Query strings received, newest last. */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    private fun dir(): File = listOf(File("stubs/weather"), File("../stubs/weather")).first { it.isDirectory }

    /**
     * Starts on the address that the hosts file gives [HOST], port [port]. Call it before Robolectric puts Conscrypt
     * first (a JUnit @BeforeClass): the SSLContext is made and warmed up here, while the JDK's own providers answer.
     */
    @Synchronized
    fun start(port: Int = 443) {
        if (server != null) return
        val ks = KeyStore.getInstance("PKCS12")
        File(dir(), "server.p12").inputStream().use { ks.load(it, PASS) }
        val kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(ks, PASS) }
        val ctx = SSLContext.getInstance("TLS", "SunJSSE").apply { init(kmf.keyManagers, null, null) }
        ctx.createSSLEngine()
        server = HttpsServer.create(InetSocketAddress(InetAddress.getByName(HOST), port), 0).apply {
            httpsConfigurator = HttpsConfigurator(ctx)
            createContext("/v1/forecast") { ex -> runCatching { handle(ex) }.onFailure { ex.close() } }
            start()
        }
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(ex: HttpExchange) {
        val raw = ex.requestURI.rawQuery.orEmpty()
        requests += raw
        val q = raw.split('&').filter { '=' in it }.associate {
            val (k, v) = it.split('=', limit = 2)
            k to URLDecoder.decode(v, "UTF-8")
        }
        val lat = q["latitude"]?.toDoubleOrNull()
        val lon = q["longitude"]?.toDoubleOrNull()
        if (lat == null || lon == null || abs(lat) > 90 || abs(lon) > 180)
            return send(ex, 400, """{"error":true,"reason":"latitude and longitude are required"}""")
        send(ex, 200, forecast(lat, lon, q).toString())
    }

    /** The answer for one place: the daily series and, when asked, the current block. */
    fun forecast(lat: Double, lon: Double, q: Map<String, String>, now: LocalDateTime = LocalDateTime.now(ZoneOffset.UTC)) =
        buildJsonObject {
            // timezone=auto: the local time is estimated from the longitude, one hour per 15 degrees.
            val offset = if (q["timezone"] == "auto") (lon / 15).roundToInt() else 0
            val local = now.plusHours(offset.toLong())
            val today = local.toLocalDate()
            val past = q["past_days"]?.toIntOrNull()?.coerceIn(0, 92) ?: 0
            val ahead = q["forecast_days"]?.toIntOrNull()?.coerceIn(0, 16) ?: 7
            val days = (-past until ahead).map { today.plusDays(it.toLong()) }
            put("latitude", lat)
            put("longitude", lon)
            put("utc_offset_seconds", offset * 3600)
            val daily = q["daily"].orEmpty().split(',')
            putJsonObject("daily") {
                put("time", buildJsonArray { days.forEach { add(kotlinx.serialization.json.JsonPrimitive(it.toString())) } })
                if ("weather_code" in daily) put("weather_code", array(days) { code(lat, lon, it) })
                if ("temperature_2m_max" in daily) put("temperature_2m_max", array(days) { mean(lat, it) + spread(lat, lon, it) + 4 })
                if ("temperature_2m_min" in daily) put("temperature_2m_min", array(days) { mean(lat, it) + spread(lat, lon, it) - 4 })
            }
            val current = q["current"].orEmpty().split(',')
            if (current.any { it.isNotBlank() }) putJsonObject("current") {
                put("time", local.withSecond(0).withNano(0).toString())
                // Coolest near 5 h, warmest near 17 h, within the day's min..max.
                val t = mean(lat, today) + spread(lat, lon, today) - 4 * cos((local.hour - 5) / 24.0 * 2 * PI)
                if ("temperature_2m" in current) put("temperature_2m", round1(t))
                if ("weather_code" in current) put("weather_code", code(lat, lon, today))
            }
        }

    private fun array(days: List<LocalDate>, f: (LocalDate) -> Number) = buildJsonArray {
        days.forEach { d -> f(d).let { add(kotlinx.serialization.json.JsonPrimitive(if (it is Double) round1(it) else it)) } }
    }

    private fun round1(v: Double) = (v * 10).roundToInt() / 10.0

    /** Seasonal mean: warmer towards the equator, coldest in mid-January north and mid-July south. */
    private fun mean(lat: Double, d: LocalDate): Double {
        val annual = 30 * cos(Math.toRadians(lat)) - 8
        val season = cos(2 * PI * (d.dayOfYear - 15) / 365.0) * 0.18 * lat
        return annual - season
    }

    /** Day-to-day swing of ±3 °C, fixed for a place and a date. */
    private fun spread(lat: Double, lon: Double, d: LocalDate) = sin(seed(lat, lon, d) * 0.7) * 3

    private fun seed(lat: Double, lon: Double, d: LocalDate) =
        ((lat * 100).roundToInt() * 31 + (lon * 100).roundToInt()) * 17 + d.toEpochDay().toInt()

    /** A WMO code for the day: snow when it is freezing, storms only in the heat. */
    private fun code(lat: Double, lon: Double, d: LocalDate): Int {
        val tMax = mean(lat, d) + spread(lat, lon, d) + 4
        val pick = listOf(0, 1, 2, 3, 3, 45, 51, 61, 63, 80)[Math.floorMod(seed(lat, lon, d) * 7 + 3, 10)]
        return when {
            pick in 51..80 && tMax < 2 -> 73
            pick == 80 && tMax > 24 -> 95
            else -> pick
        }
    }

    private fun send(ex: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    @JvmStatic
    fun main(args: Array<String>) {
        start(args.firstOrNull()?.toIntOrNull() ?: 443)
        println("Open-Meteo stand-in on https://$HOST/v1/forecast")
    }
}
