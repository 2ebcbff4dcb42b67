package com.braretix.coachsante.ui.theme

import com.braretix.coachsante.sport.GeoPoint
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime

/**
 * Heures de lever et de coucher du soleil pour un jour et un lieu donnés.
 */
internal object SunTimes {

    /**
     * 90° plus about 50′: 34′ of refraction and 16′ of solar radius.
     */
    private const val ZENITH = 90.833 // levé/couché au bord supérieur du disque, réfraction incluse

    /**
     * Lever et coucher du soleil le jour [date] au point [place], ou le cas polaire quand l'un
     * des deux n'a pas lieu. Les instants sont comptés depuis minuit UTC du jour UTC qui
     * contient le midi local.
     */
    fun of(date: LocalDate, place: GeoPoint, zone: ZoneId): SunDay {
        // Midi local, ramené en UTC : son jour UTC sert de référence aux calculs.
        val midday = LocalTime.NOON.atDate(date).atZone(zone).toInstant()
        // Beyond ±12 h the UTC day can differ from date. At UTC+13, local noon falls at 23:00 UTC
        // the day before.
        val utcDate = ZonedDateTime.ofInstant(midday, ZoneOffset.UTC).toLocalDate()
        // Jour julien à minuit UTC de ce jour.
        val jd0 = utcDate.toEpochDay() + 2_440_587.5

        // A missing sunrise returns before sunset is computed. Either gap yields the polar case.
        val rise = eventMinutes(rise = true, jd0 = jd0, place = place) ?: return polar(jd0, place)
        val set = eventMinutes(rise = false, jd0 = jd0, place = place) ?: return polar(jd0, place)

        // The minutes may be negative or above 1440, so the instants can fall outside utcDate.
        val midnight = utcDate.atStartOfDay().toInstant(ZoneOffset.UTC)
        return SunDay.Times(
            sunrise = midnight.plusMillis((rise * 60_000).toLong()),
            sunset = midnight.plusMillis((set * 60_000).toLong()),
        )
    }

    // Sans lever ni coucher : si le soleil ne peut atteindre l'horizon à midi, il reste dessous ;
    // sinon il ne le quitte pas.
    private fun polar(jd0: Double, place: GeoPoint): SunDay =
        if (hourAngleArg(place.lat, declination(julianCentury(jd0 + 0.5))) > 1.0) SunDay.AlwaysDown else SunDay.AlwaysUp

    /**
     * The first pass is taken at UTC midnight. The second recomputes at the estimated time, e.g.
     * 360 min → jd0 + 0.25. Null from either pass means no event.
     */
    private fun eventMinutes(rise: Boolean, jd0: Double, place: GeoPoint): Double? =
        utcMinutes(rise, jd0, place)?.let { first -> utcMinutes(rise, jd0 + first / 1440.0, place) }

    // Minutes depuis minuit UTC du jour jd0. Le second appel, avec jd0 ainsi avancé, raffine.
    private fun utcMinutes(rise: Boolean, jd: Double, place: GeoPoint): Double? {
        val t = julianCentury(jd)
        val cosHour = hourAngleArg(place.lat, declination(t))
        if (cosHour > 1 || cosHour < -1) return null // jour sans levé ni couché ce midi-là
        // acos gives 0–180°, the sun's hour angle at the horizon.
        val degArc = Math.toDegrees(Math.acos(cosHour))
        val solarNoonDeg = if (rise) degArc else -degArc
        val eot = equationOfTime(t)
        // 720 is noon, and each degree of longitude is 4 minutes. Example: lon 0, arc 90, eot 0 →
        // rise at 360 min (06:00 UTC), set at 1080.
        return 720 - 4 * (place.lon + solarNoonDeg) - eot
    }

    // ----- Algèbre solaire -----------------------------------------------------------------

    private fun hourAngleArg(lat: Double, decl: Double): Double {
        val latRad = Math.toRadians(lat)
        val declRad = Math.toRadians(decl)
        val zenithRad = Math.toRadians(ZENITH)
        return Math.cos(zenithRad) / (Math.cos(latRad) * Math.cos(declRad)) -
            Math.tan(latRad) * Math.tan(declRad)
    }

    /**
     * Julian centuries since J2000.0 (JD 2451545.0).
     */
    private fun julianCentury(jd: Double) = (jd - 2_451_545.0) / 36_525.0

    /**
     * Adding 360 before the second % keeps the result in [0, 360), since Kotlin's % keeps the
     * dividend's sign when t < 0.
     */
    private fun meanLongitude(t: Double) =
        ((280.466_46 + t * (36_000.769_83 + 0.000_303_2 * t)) % 360 + 360) % 360

    private fun meanAnomaly(t: Double) = 357.529_11 + t * (35_999.050_29 - 0.000_153_7 * t)

    private fun eccentricity(t: Double) = 0.016_708_634 - t * (0.000_042_037 + 0.000_000_1267 * t)

    private fun equationOfCenter(t: Double): Double {
        val m = Math.toRadians(meanAnomaly(t))
        return Math.sin(m) * (1.914_602 - t * (0.004_817 + 0.000_014 * t)) +
            Math.sin(2 * m) * (0.019_993 - 0.000_101 * t) +
            Math.sin(3 * m) * 0.000_289
    }

    private fun apparentLongitude(t: Double): Double {
        val omega = 125.04 - 1934.136 * t
        return meanLongitude(t) + equationOfCenter(t) - 0.005_69 -
            0.004_78 * Math.sin(Math.toRadians(omega))
    }

    private fun obliquity(t: Double): Double {
        // 23°26′21.448″ minus drift terms, converted from arcseconds.
        val e0 = 23 + (26 + (21.448 - t * (46.815 + t * (0.000_59 - t * 0.001_813))) / 60) / 60
        val omega = 125.04 - 1934.136 * t
        return e0 + 0.002_56 * Math.cos(Math.toRadians(omega))
    }

    private fun declination(t: Double): Double {
        val e = Math.toRadians(obliquity(t))
        val lambda = Math.toRadians(apparentLongitude(t))
        return Math.toDegrees(Math.asin(Math.sin(e) * Math.sin(lambda)))
    }

    private fun equationOfTime(t: Double): Double {
        val e = Math.toRadians(obliquity(t))
        val l0 = Math.toRadians(meanLongitude(t))
        val ecc = eccentricity(t)
        val m = Math.toRadians(meanAnomaly(t))
        // y = tan²(ε/2).
        val y = Math.tan(e / 2).let { it * it }
        val eot = y * Math.sin(2 * l0) - 2 * ecc * Math.sin(m) +
            4 * ecc * y * Math.sin(m) * Math.cos(2 * l0) -
            0.5 * y * y * Math.sin(4 * l0) - 1.25 * ecc * ecc * Math.sin(2 * m)
        // Radians to degrees, then 4 minutes per degree: the result is in minutes.
        return Math.toDegrees(eot) * 4
    }
}
