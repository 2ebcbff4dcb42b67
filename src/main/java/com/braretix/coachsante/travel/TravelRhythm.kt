package com.braretix.coachsante.travel

import com.braretix.coachsante.alarm.AlarmConfig
import com.braretix.coachsante.data.TimeLabels
import com.braretix.coachsante.data.TravelState
import com.braretix.coachsante.data.Trip
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlin.math.abs
import kotlin.math.sign

/**
 * Alarmes en voyage : garder le rythme de chez soi, ou se caler
 * progressivement sur l'heure d'ici.
 */
object TravelRhythm {

    /**
     * These values match the mode strings in the set_travel_rhythm instructions written by
     * welcome.
     */
    const val KEEP = "keep"            // garde le rythme de chez soi
    const val GRADUAL = "gradual"      // calage progressif

    /** Vitesse de recalage : 60 min/j vers l'est, 90 min/j vers l'ouest. */
    const val EAST_RATE_MIN = 60
    /**
     * These rates also appear as text in welcome ("1 h" / "1 h 30"), so change both together.
     */
    const val WEST_RATE_MIN = 90

    /** Décalage ville - maison (minutes ; + = est de maison). */
    fun diffMin(trip: Trip, travel: TravelState): Int =
        trip.offsetMin - travel.home.rules.getOffset(Instant.ofEpochMilli(trip.start)).totalSeconds / 60

    /** Vitesse retenue pour ce décalage (minutes par jour). */
    fun rate(diff: Int): Int = if (diff > 0) EAST_RATE_MIN else WEST_RATE_MIN

    /** Jours de calage nécessaires, arrondis au jour entamé. */
    fun daysToAdapt(diff: Int): Int =
        if (diff == 0) 0 else (abs(diff) + rate(diff) - 1) / rate(diff)

    /** Date d'arrivée (heure locale). */
    fun arrival(trip: Trip): LocalDate =
        Instant.ofEpochMilli(trip.start)
            .atOffset(ZoneOffset.ofTotalSeconds(trip.offsetMin * 60))
            .toLocalDate()

    /**
     * Décalage (min, signé comme [diffMin]) à appliquer aux alarmes du JOUR
     * [date], selon le choix du voyage. 0 = pas de changement
     * (pas de voyage, heure locale non choisie, rythme non choisi, ou déjà calé).
     */
    fun shiftMin(travel: TravelState, date: LocalDate): Int {
        val t = travel.activeTrip ?: return 0
        if (!t.useLocal || t.rhythm == null) return 0
        val diff = diffMin(t, travel)
        if (diff == 0) return 0
        // Any rhythm value other than KEEP or GRADUAL gives no shift.
        return when (t.rhythm) {
            KEEP -> diff                     // garde ton rythme de chez toi
            GRADUAL -> {
                // Days since arrival, floored at 0. The arrival day and earlier dates get the full
                // diff.
                val k = (date.toEpochDay() - arrival(t).toEpochDay())
                    .toInt().coerceAtLeast(0)
                // Catch-up grows by rate per day, capped at |diff|, with diff's sign. Example:
                // diff=+180, k=2 gives 120 applied and a shift of 60; from k=3 the shift is 0. For
                // diff=-150, k=1 gives -90 applied and a shift of -60.
                val applied = (rate(diff) * k).coerceAtMost(abs(diff)) * diff.sign
                diff - applied               // rattrape le retard vers 0
            }
            else -> 0
        }
    }

    /** Minute du jour [minute] décalée de [shift], ramenée dans 0..1439. */
    fun shifted(minute: Int, shift: Int): Int =
        ((minute + shift) % 1440 + 1440) % 1440

    /**
     * Plan jour par jour (date, réveil, coucher à l'heure d'ici) si le voyage
     * [trip] passe en calage progressif.
     */
    fun plan(trip: Trip, travel: TravelState, wakeHome: Int, bedHome: Int): List<Triple<LocalDate, Int, Int>> {
        val diff = diffMin(trip, travel)
        val n = daysToAdapt(diff)
        // Matched by identity (===), so only this exact instance becomes GRADUAL. shiftMin still
        // reads activeTrip and useLocal from the copy.
        val g = travel.copy(trips = travel.trips.map { if (it === trip) it.copy(rhythm = GRADUAL) else it })
        // Starts the day after arrival. Example: diff=180 gives n=3 with shifts 120, 60, 0, so the
        // last day is fully adapted.
        return (1..n).map { i ->
            val date = arrival(trip).plusDays(i.toLong())
            val sh = shiftMin(g, date)
            Triple(date, shifted(wakeHome, sh), shifted(bedHome, sh))
        }
    }

    /** Décalage min→h,mm lisible. */
    private fun hm(m: Int): String = "%d h %02d".format(m / 60, m % 60)

    /** Écart lisible « 2 h de plus » / « 1 h 30 de moins ». */
    fun gapLabel(diff: Int): String {
        val a = abs(diff)
        // Example: 90 gives "1 h 30", 120 gives "2 h".
        val amount = if (a % 60 == 0) "${a / 60} h" else "${a / 60} h ${"%02d".format(a % 60)}"
        return "$amount de ${if (diff > 0) "plus" else "moins"}"
    }

    /** Une alarme concernée, en double repère : son heure chez soi et celle d'ici. */
    data class Item(val label: String, val homeMinute: Int)

    /**
     * Message de bienvenue. SANS décalage : on le dit. AVEC : chaque repère à
     * l'heure de chez soi et à l'heure d'ici, la proposition de calage avec
     * ses choix, puis le contexte pour Halyn.
     */
    fun welcome(
        city: String?,
        trip: Trip,
        travel: TravelState,
        items: List<Item>,
    ): String {
        val ici = city?.let { "à $it" } ?: "ici"
        val diff = diffMin(trip, travel)
        val maison = travel.homeLabel
        val n = daysToAdapt(diff)
        val sb = StringBuilder()
        sb.append(if (city != null) "Bienvenue à $city !\n\n" else "Bienvenue !\n\n")
        if (diff == 0) {
            sb.append("Même heure qu'à $maison : rien ne change pour tes réveils et tes rappels.")
        } else {
            sb.append("Ici, il est ${gapLabel(diff)} qu'à $maison " +
                "(${TimeLabels.utc(trip.offsetMin)}). Tes repères, à l'heure de $maison et à l'heure d'ici, au même moment pour ton corps :\n")
            for (it in items) {
                // Adding the full diff turns a home clock time into the same moment in local time.
                sb.append("• ${it.label} : ${hm(it.homeMinute)} à $maison, soit ${hm(shifted(it.homeMinute, diff))} $ici\n")
            }
            sb.append("\nTu restes combien de temps ? Pour 2 ou 3 jours, mieux vaut garder ton rythme de $maison : je laisse ton réveil à l'heure de chez toi. ")
            sb.append("Pour plus longtemps, je peux t'aider à te caler sur l'heure d'ici : je décale ton réveil et ton coucher d'environ ")
            sb.append("${if (diff > 0) "1 h" else "1 h 30"} par jour")
            if (n > 1) sb.append(", en $n jours")
            sb.append(". Tu veux ?\n")
            sb.append("⟦choix⟧ Aide-moi à me caler sur l'heure d'ici | Je reste 2-3 jours, garde mon rythme | Je verrai plus tard")
            sb.append("\n\n⟦Contexte pour Halyn⟧\n")
            sb.append("Voyage à ${city ?: "l'étranger"}, ${gapLabel(diff)} qu'à $maison. ")
            sb.append("Réponse « me caler » : appelle set_travel_rhythm(mode=\"gradual\") puis donne le plan jour par jour ")
            sb.append("(réveil et coucher à l'heure d'ici). Réponse « garder mon rythme » : appelle set_travel_rhythm(mode=\"keep\") et rappelle qu'au retour tout revient. ")
            sb.append("« Plus tard » : ne change rien, l'heure d'ici s'applique. Ne promets rien de médical.")
        }
        return sb.toString()
    }

    /**
     * [cfg] ajusté au jour [date] :
     * heures (minute, latest, deadline) décalées du même pas.
     */
    fun adjust(cfg: AlarmConfig, travel: TravelState, date: LocalDate): AlarmConfig {
        val sh = shiftMin(travel, date)
        // With no shift, the same cfg instance is returned.
        if (sh == 0) return cfg
        return cfg.copy(
            minute = shifted(cfg.minute, sh),
            latestMinute = shifted(cfg.latestMinute, sh),
            deadlineMinute = shifted(cfg.deadlineMinute, sh))
    }
}
