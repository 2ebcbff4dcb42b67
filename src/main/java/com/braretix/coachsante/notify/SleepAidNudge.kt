package com.braretix.coachsante.notify

import com.braretix.coachsante.ai.Persona
import com.braretix.coachsante.bio.Medication
import com.braretix.coachsante.scoring.HrSample
import com.braretix.coachsante.scoring.IntervalValue
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale

object SleepAidNudge {
    private const val MIN = 60_000L

    const val LAST_HOUR = 5            // jamais proposé entre 05 h et 18 h
    const val DELAY_MIN = 90           // délai minimal après l'heure de coucher
    const val WINDOW_MIN = 150         // durée de la fenêtre qui suit ce délai

    const val CALM_MIN = 30            // période récente examinée
    const val FRESH_MIN = 15           // le cœur doit avoir été entendu dans les 15 dernières min
    const val MIN_SAMPLES = 3
    const val MAX_SPREAD = 12.0        // écart haut/bas max, en battements
    const val ABOVE_REST = 15.0        // au-dessus du repos déjà appris
    const val FALLBACK_MAX_BPM = 85.0  // plafond sans repos appris
    const val MAX_STEPS = 30.0
    const val AFTER_ACTIVITY_MIN = 60

    /** La « nuit » couverte : avant midi on rattache la veille. */
    fun night(now: Long, zone: ZoneId): LocalDate {
        val t = Instant.ofEpochMilli(now).atZone(zone)
        return if (t.hour < 12) t.toLocalDate().minusDays(1) else t.toLocalDate()
    }

    fun sentKey(night: LocalDate): String = "notif.sleepaid.$night"

    /** Minutes écoulées depuis l'heure de coucher habituelle, dans [0, 1440). */
    fun minutesSinceBed(now: Long, zone: ZoneId, bedMin: Int): Int {
        val t = Instant.ofEpochMilli(now).atZone(zone)
        // floorMod keeps the result non-negative across midnight: bed at 1380 (23:00) and now
        // 01:00 give 60 - 1380 = -1320, which becomes 120.
        return Math.floorMod(t.hour * 60 + t.minute - bedMin, 1440)
    }

    fun inWindow(now: Long, zone: ZoneId, bedMin: Int): Boolean {
        // This hour check applies whatever the bedtime, so a late bedtime's window is cut off at
        // 05:00.
        if (Instant.ofEpochMilli(now).atZone(zone).hour in LAST_HOUR until 18) return false
        val since = minutesSinceBed(now, zone, bedMin)
        // Both ends are inclusive. With bed at 22:30 the window runs from 00:00 to 02:30.
        return since in DELAY_MIN..DELAY_MIN + WINDOW_MIN
    }

    /** Vrai si un endormissement a eu lieu depuis une heure avant le coucher. */
    fun sleepDetected(
        bedAt: Long,
        now: Long,
        sleeps: List<Pair<Long, Long>>,
        nightOnset: Long?,
    ): Boolean {
        // Début de nuit suivi, situé entre une heure avant le coucher et maintenant.
        if (nightOnset != null && bedAt - 60 * MIN <= nightOnset && nightOnset <= now) return true
        // Any sleep period overlapping the span from one hour before bedAt up to now counts.
        return sleeps.any { (start, end) -> end >= bedAt - 60 * MIN && start <= now }
    }

    /** Cœur bas et stable depuis la dernière demi-heure, sans effort. */
    fun atRest(
        now: Long,
        hr: List<HrSample>,
        steps: List<IntervalValue>,
        activity: List<Pair<Long, Long>>,
        restingMean: Double?,
    ): Boolean {
        val from = now - CALM_MIN * MIN
        val w = hr.filter { it.time in from..now }
        if (w.size < MIN_SAMPLES) return false
        // The newest sample must be at most 15 minutes old. Otherwise a silent sensor could pass
        // as a calm heart.
        if (now - w.maxOf { it.time } > FRESH_MIN * MIN) return false // silence capteur
        val hi = w.maxOf { it.bpm }
        val lo = w.minOf { it.bpm }
        if (hi - lo > MAX_SPREAD) return false
        // With a learned resting mean of 58, the ceiling is 73 bpm.
        val max = if (restingMean != null) restingMean + ABOVE_REST else FALLBACK_MAX_BPM
        if (hi > max) return false
        if (UnusualHeart.stepsIn(steps, from, now) > MAX_STEPS) return false
        // An activity blocks if it began by now and ended less than 60 minutes before the examined
        // period, so within 90 minutes of now.
        return activity.none { (start, end) ->
            start <= now && end + AFTER_ACTIVITY_MIN * MIN >= from
        }
    }

    /**
     * A nudge needs all of these: at least one sleep aid, not already sent, a known bedtime, now
     * inside the window, no detected sleep and a resting heart.
     */
    fun due(
        now: Long,
        zone: ZoneId,
        bedMin: Int?,
        sleepAids: List<Medication>,
        alreadySent: Boolean,
        nightTracking: Boolean,
        sleeps: List<Pair<Long, Long>>,
        nightOnset: Long?,
        hr: List<HrSample>,
        steps: List<IntervalValue>,
        activity: List<Pair<Long, Long>>,
        restingMean: Double?,
    ): Boolean {
        // These cheap checks run before the heart-rate and sleep lists are scanned.
        if (sleepAids.isEmpty() || alreadySent || bedMin == null) return false
        if (!inWindow(now, zone, bedMin)) return false
        // This is the latest bedtime, possibly on the previous calendar day. At 01:00 with bed at
        // 23:00, bedAt is 120 minutes back.
        val bedAt = now - minutesSinceBed(now, zone, bedMin) * MIN
        // A night onset counts only when night tracking is on. Otherwise only the sleep periods
        // are checked.
        if (sleepDetected(bedAt, now, sleeps, nightOnset.takeIf { nightTracking })) return false
        return atRest(now, hr, steps, activity, restingMean)
    }

    /** Préfère un médicament « si besoin », sinon le premier de la liste. */
    fun pick(sleepAids: List<Medication>): Medication? =
        sleepAids.firstOrNull { it.asNeeded } ?: sleepAids.firstOrNull()

    /** Texte du rappel selon la persona, accordé au genre. */
    fun message(persona: Persona, name: String, feminine: Boolean): KeyNotify.Message {
        val eveille = if (feminine) "éveillée" else "éveillé"
        val aid = "si ton médecin te l'a prescrit pour ces nuits-là, c'est peut-être le moment pour $name"
        return when (persona) {
            Persona.ZEN -> KeyNotify.Message(
                title = "Le sommeil tarde",
                body = "Toujours $eveille. ${aid.cap()}. Puis respire, simplement.",
            )
            Persona.ANALYST -> KeyNotify.Message(
                title = "Pas d'endormissement détecté",
                body = "Plus de 1 h 30 après ton coucher conseillé, cœur calme et aucun mouvement : " +
                    "tu sembles $eveille au lit. ${aid.cap()}, selon sa prescription.",
            )
            Persona.COACH -> KeyNotify.Message(
                title = "Toujours $eveille.",
                body = "${aid.cap()}, comme prescrit. Ensuite : lumière éteinte, téléphone posé.",
            )
            Persona.CHEER -> KeyNotify.Message(
                title = "Toujours $eveille ? On y va doucement",
                body = "${aid.cap()}. Ensuite lumière éteinte : demain sera une belle journée !",
            )
            Persona.GUARDIAN -> KeyNotify.Message(
                title = "Toujours $eveille ? Je veille avec toi",
                body = "Le sommeil se fait attendre. ${aid.cap()}, comme il te l'a indiqué. " +
                    "Installe-toi au calme, tout doux.",
            )
            Persona.SAGE -> KeyNotify.Message(
                title = "La nuit avance, le sommeil tarde",
                body = "${aid.cap()}, comme il te l'a indiqué. Le reste viendra.",
            )
            Persona.TEASE -> KeyNotify.Message(
                title = "Les moutons font grève ? 🐑",
                body = "Toujours $eveille… $aid. Sinon, on arrête de les compter " +
                    "et on respire lentement.",
            )
            else -> KeyNotify.Message(
                title = "Toujours $eveille…",
                body = "${aid.cap()}. Sinon, lumière éteinte et respiration lente, ça aide.",
            )
        }
    }

    /**
     * Locale.ROOT keeps the capitalisation independent of the device locale.
     */
    private fun String.cap(): String = replaceFirstChar { it.uppercase(Locale.ROOT) }
}
