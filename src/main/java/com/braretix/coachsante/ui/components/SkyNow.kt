package com.braretix.coachsante.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.braretix.coachsante.ui.theme.GeoPoint
import com.braretix.coachsante.ui.theme.SunDay
import com.braretix.coachsante.ui.theme.SunTimes
import java.time.Instant
import java.time.ZoneId
import kotlin.random.Random

/**
 * État « ciel » partagé : la phase du jour se lit sur l'heure du téléphone × le lever/coucher
 * du soleil réels ; le code météo, le lieu source et l'instant du fetch sont publiés ici.
 * `null` tant que rien n'a été reçu.
 */
object SkyNow {
    var code by mutableStateOf<Int?>(null)
    var place by mutableStateOf<GeoPoint?>(null)
    var fetchedAt by mutableStateOf(0L)

    private val PARIS = GeoPoint(48.85, 2.35)

    /** Phase du ciel :
     *  nuit (< lever−60) · aube (jusqu'à lever+45) · matin (< 660 min) · midi (< 870) · après-midi ·
     *  jour (coucher−100 → −25) · braise (coucher−25 → +30) · aube II (+30 → +75) · nuit (≥ coucher+75). */
    fun phase(now: Long, place: GeoPoint?, zone: ZoneId = ZoneId.systemDefault()): Atmosphere {
        val t = Instant.ofEpochMilli(now).atZone(zone)
        // With no place received yet, sun times are computed for the Paris coordinates.
        return when (val day = SunTimes.of(t.toLocalDate(), place ?: PARIS, zone)) {
            is SunDay.Times -> {
                val rise = day.sunrise.toEpochMilli(); val set = day.sunset.toEpochMilli()
                // mi is the local wall-clock minute in zone, so 660 is 11:00 and 870 is 14:30.
                val m = 60_000L; val mi = t.hour * 60 + t.minute
                // Order matters: evening bands are tested from latest to earliest, so each >= only
                // sees times before the previous cutoff.
                when {
                    now < rise - 60 * m -> Atmosphere.NUIT // nuit AVANT l'aube (plus d'une heure avant le lever)
                    now < rise + 45 * m -> Atmosphere.AUBE
                    now >= set + 75 * m -> Atmosphere.NUIT
                    now >= set + 30 * m -> Atmosphere.AUBE   // aurore de SOIR : la nuit se relève
                    now >= set - 25 * m -> Atmosphere.BRAISE // de 25 min avant à 30 min après le coucher
                    now >= set - 100 * m -> Atmosphere.JOUR  // lumière éteinte, sans braise encore
                    mi < 660 -> Atmosphere.MATIN
                    mi < 870 -> Atmosphere.MIDI
                    else -> Atmosphere.APREM
                }
            }
            // Jour sans fin → midi ; nuit polaire → nuit.
            SunDay.AlwaysUp -> Atmosphere.MIDI
            SunDay.AlwaysDown -> Atmosphere.NUIT
        }
    }

    /** Temps effectif à dessiner : dérivé du code WMO s'il est frais, sinon tirage pondéré
     *  par tranche de 3 h (neige possible seulement en hiver). Une donnée de PLUS de 3 h = inconnue. */
    fun weather(now: Long, code: Int?, fetchedAt: Long): SkyWeather {
        // With no code, or data 3 h old or more, weather falls through to the random draw.
        if (code != null && now - fetchedAt < 3 * 3_600_000L) return when (code) {
            in 95..99 -> SkyWeather.STORM
            in 51..67, in 80..82 -> SkyWeather.RAIN
            in 71..77, 85, 86 -> SkyWeather.SNOW
            3, 45, 48 -> SkyWeather.CLOUDY
            else -> SkyWeather.CLEAR
        }
        // Seeding with the 3 h bucket gives one stable draw per window, e.g. every now in
        // 0..10_799_999 uses bucket 0.
        val bucket = now / (3 * 3_600_000L)
        val rnd = Random(bucket).nextFloat()
        val winter = Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault()).monthValue.let { it == 12 || it <= 2 }
        return when {
            rnd < 0.03f -> SkyWeather.STORM
            rnd < 0.11f -> SkyWeather.RAIN
            // Thresholds are cumulative: storm 3 %, rain 8 %, snow 6 % in winter. Outside winter
            // those snow draws become cloudy, giving 13 %.
            winter && rnd < 0.17f -> SkyWeather.SNOW
            rnd < 0.24f -> SkyWeather.CLOUDY
            else -> SkyWeather.CLEAR
        }
    }
}
