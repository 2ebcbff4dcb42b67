package com.braretix.coachsante.scoring

import java.util.Locale
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Facteur de régularité : `sleepRegularityPct` s'il est fourni,
 * sinon dérivé de l'écart-type en minutes via [BioAge.regularityPct].
 */
fun BioInputs.regularity(): Double? =
    sleepRegularityPct ?: sleepRegularitySdMin?.let { BioAge.regularityPct(it) }

/**
 * Âge biologique estimé : chaque marqueur décale l'âge réel d'un certain nombre d'années
 * (+ = vieillit, − = rajeunit). Modèle additif.
 */
object BioAge {

    // VO₂max attendu selon l'âge et le sexe : 41 (F) / 48 (H) à 20 ans, puis −0,28 / −0,32 par an.
    fun vo2Norm(age: Int, female: Boolean): Double = vo2Norm(age.toDouble(), female)
    fun vo2Norm(age: Double, female: Boolean): Double =
        if (female) 41.0 - 0.28 * (age - 20.0) else 48.0 - 0.32 * (age - 20.0)

    /**
     * Example: a standard deviation of 50 min gives 55 %. From about 111 min the score is 0.
     */
    fun regularityPct(sdMin: Double): Double = (100.0 - 0.9 * sdMin).coerceIn(0.0, 100.0)

    // ── Courbes → Δ en années (+ = vieillit, − = rajeunit) ──
    private fun lerp(x: Double, x0: Double, x1: Double, y0: Double, y1: Double): Double {
        // t is clamped, so any x outside [x0, x1] returns the nearest endpoint. This is why the
        // curves flatten past their last threshold.
        val t = ((x - x0) / (x1 - x0)).coerceIn(0.0, 1.0)
        return y0 + (y1 - y0) * t
    }

    // Format décimal français (virgule) : évite "16.0" / "103.2".
    private fun f1(v: Double) = String.format(Locale.FRENCH, "%.1f", v)

    // Force : 0 min/sem = +0,5 a ; 30 à 150 min/sem = −1,3 a ; 300 min/sem = −1,0 a.
    fun strengthYears(minWeek: Double): Double = when {
        minWeek <= 0.0 -> +0.5
        minWeek < 30.0 -> lerp(minWeek, 0.0, 30.0, +0.5, -1.3)
        minWeek <= 150.0 -> -1.3
        else -> lerp(minWeek, 150.0, 300.0, -1.3, -1.0)
    }

    // Régularité du sommeil (score 0–100) : 40 % = +2,0 a ; 70 % = 0,0 ; 85 % = −1,1 a ; 95 % = −1,4 a (max).
    fun regularityYears(pct: Double): Double = when {
        // The branches go from the highest threshold down; each range relies on the ones above it
        // having already matched.
        pct >= 85.0 -> lerp(pct, 85.0, 95.0, -1.1, -1.4)
        pct >= 70.0 -> lerp(pct, 70.0, 85.0, 0.0, -1.1)
        else -> lerp(pct, 40.0, 70.0, +2.0, 0.0)
    }

    // VO₂max : écart à la norme de l'âge, 0,3 a par ml/kg/min sous la norme, 0,2 a au-dessus ; borné −4 à +6 a.
    fun vo2Years(vo2: Double, age: Double, female: Boolean): Double {
        val delta = vo2Norm(age, female) - vo2
        // A positive delta means below the norm. Example: a woman aged 40 has a norm of 35,4; with
        // 30 that is 5,4 × 0,3 = +1,62 a.
        val corrected = delta * if (delta > 0.0) 0.3 else 0.2
        return corrected.coerceIn(-4.0, +6.0)
    }

    // Pas : sous 8 000/j, +1 a par 2 600 pas manquants (max +4 a) ; de 8 000 à 14 000/j, jusqu'à −1,5 a.
    fun stepsYears(steps: Double): Double = if (steps < 8000.0)
        ((8000.0 - steps) / 2600.0).coerceAtMost(4.0)
    else -lerp(steps, 8000.0, 14000.0, 0.0, 1.5)

    // Zones 2–3 : 0 min = +1,7 a ; 150 min/sem = 0,0 ; 300 min/sem = −1,5 a.
    fun zone23Years(min: Double): Double =
        if (min < 150.0) (150.0 - min) / 150.0 * 1.7
        else -lerp(min, 150.0, 300.0, 0.0, 1.5)

    // Zones 4–5 : 0 min = +0,2 a ; 20 min/sem = 0,0 ; 75 min/sem = −0,8 a.
    fun zone45Years(min: Double): Double =
        if (min < 20.0) (20.0 - min) / 20.0 * 0.2
        else -lerp(min, 20.0, 75.0, 0.0, 0.8)

    // Durée de sommeil : sous 6 h, +1,5 a plus 1,5 a par heure manquante ; de 6 à 7,5 h, +1 a par heure sous 7,5 h ;
    // 7,5–8,5 h = 0 ; au-delà, +1,2 a par heure.
    fun sleepYears(hours: Double): Double = when {
        // Both branches give +1,5 a at 6 h, so the curve is continuous.
        hours < 6.0 -> (6.0 - hours) * 1.5 + 1.5
        hours < 7.5 -> (7.5 - hours) * 1.0
        hours <= 8.5 -> 0.0
        else -> (hours - 8.5) * 1.2
    }

    // FC au repos : 60 = neutre ; +0,045 a par bpm au-dessus (max +3 a) ; −0,04 a par bpm en dessous (max −0,8 a).
    fun rhrYears(bpm: Double): Double =
        if (bpm >= 60.0) ((bpm - 60.0) * 0.045).coerceAtMost(3.0)
        else -((60.0 - bpm) * 0.04).coerceAtMost(0.8)

    // Relations sociales : 0,5/sem ou moins = +1,5 a ; 2/sem = 0,0 ; 4/sem = −0,5 a.
    fun socialYears(perWeek: Double): Double = when {
        perWeek <= 0.5 -> +1.5
        perWeek < 2.0 -> lerp(perWeek, 0.5, 2.0, +1.5, 0.0)
        else -> -lerp(perWeek, 2.0, 4.0, 0.0, 0.5)
    }

    // Vie amoureuse : couple = −0,4 a ; compliqué jusqu'à +0,6 a et rupture jusqu'à +1,0 a selon la difficulté (sur 10) ; autres = 0.
    fun relationshipYears(rel: String, difficulty: Int?): Double = when (rel) {
        "rupture"    -> (difficulty ?: 6) / 10.0 * 1.0
        "complique"  -> (difficulty ?: 4) / 10.0 * 0.6
        "couple"     -> -0.4
        else         -> 0.0
    }

    // Stress perçu : 0–20 = −0,3 a ; 35 = neutre ; 65 = +1 a.
    fun stressYears(avg: Double): Double = when {
        avg <= 20.0 -> -0.3
        avg < 35.0 -> lerp(avg, 20.0, 35.0, -0.3, 0.0)
        else -> lerp(avg, 35.0, 65.0, 0.0, 1.0)
    }

    // ── Habitudes journalisées ──
    // span = jours journalisés (1–30, 30 par défaut) ; per30 ramène un nombre de jours sur 30 jours ;
    // damp atténue l'effet tant que moins de 14 jours sont journalisés.
    fun span(i: BioInputs, key: String): Int = (i.journalSpan[key] ?: 30).coerceIn(1, 30)
    /**
     * span is at least 1, so this never divides by zero. Example: 4 days over a span of 10 gives
     * 12 days over 30.
     */
    fun per30(i: BioInputs, key: String, d: Int): Double = d * 30.0 / span(i, key)
    /**
     * Example: 7 journaled days give 0,5, so the effect is halved. From 14 days onward the factor
     * stays at 1.
     */
    fun damp(i: BioInputs, key: String): Double = (span(i, key) / 14.0).coerceAtMost(1.0)
    // Lecture commune : « X j / portée ».
    fun daysText(i: BioInputs, key: String, d: Int): String = "$d j / ${span(i, key)}"

    // Alimentation : légumes tous les jours = −0,8 a, jamais = +0,4 a ; transformé jusqu'à +0,5 a ;
    // total borné de −0,8 à +0,9 a. null = rien journalisé.
    fun dietYears(vegDays30: Int?, processedDays30: Int?): Double? {
        if (vegDays30 == null && processedDays30 == null) return null
        // 0 vegetable days give +0,4 and 30 days give −0,8. A missing series contributes 0.
        val veg = vegDays30?.let { 0.4 - (it / 30.0).coerceIn(0.0, 1.0) * 1.2 } ?: 0.0
        val upf = processedDays30?.let { (it / 30.0).coerceIn(0.0, 1.0) * 0.5 } ?: 0.0
        return (veg + upf).coerceIn(-0.8, 0.9)
    }

    // Temps d'écran : ≤ 3 h/j = 0,0 ; +0,35 a par heure au-delà (max +1,5 a).
    fun screenYears(hoursDay: Double): Double =
        if (hoursDay <= 3.0) 0.0 else ((hoursDay - 3.0) * 0.35).coerceAtMost(1.5)

    // Écran la nuit : ≤ 5 min = 0,0 ; 45 min = +0,8 a (max).
    fun nightScreenYears(min: Double): Double =
        if (min <= 5.0) 0.0 else lerp(min, 5.0, 45.0, 0.0, 0.8)

    // Sauna : < 0,5/sem = 0,0 ; < 2/sem = −0,1 a ; < 4/sem = −0,3 a ; 4+/sem = −0,6 a.
    fun saunaYears(perWeek: Double): Double = when {
        perWeek < 0.5 -> 0.0
        perWeek < 2.0 -> -0.1
        perWeek < 4.0 -> -0.3
        else -> -0.6
    }

    // Lumière du jour : 0/sem = +0,2 a ; 7/sem = −0,4 a.
    fun daylightYears(perWeek: Double): Double =
        lerp(perWeek, 0.0, 7.0, +0.2, -0.4)

    // Masse maigre : seuil 68 % (F) / 78 % (H) ; +0,2 a par % en dessous, −0,08 a par % au-dessus ; borné −1 à +3 a.
    fun leanYears(pct: Double, female: Boolean): Double {
        val seuil = if (female) 68.0 else 78.0
        val d = seuil - pct
        // Example: a man with 70 % lean mass is 8 points under the threshold, giving +1,6 a.
        return (if (d > 0) d * 0.2 else d * 0.08).coerceIn(-1.0, 3.0)
    }

    fun compute(age: Int, female: Boolean, i: BioInputs, exactAge: Double = age.toDouble()): BioAgeResult {
        // Âge exact (décimal) : référence pour la norme VO₂ et l'âge sanguin.
        val ne = exactAge
        val ms = mutableListOf<BioMarker>()
        // A marker is fresh only with at least 20 days of activity data; a stale delta still
        // counts toward the age.
        ms += BioMarker("strength", "Entraînement de force", BioCategory.ACTIVITY, i.strengthMinWeek?.let { "${it.roundToInt()} min / sem." }, i.strengthMinWeek?.let { strengthYears(it) }, 1.0, i.activityDays >= 20)
        ms += BioMarker("regularity", "Régularité du sommeil", BioCategory.SLEEP, i.regularity()?.let { "${it.roundToInt()} %" }, i.regularity()?.let { regularityYears(it) }, 1.0, i.sleepDays >= 20)
        // The VO₂ norm uses the decimal age, not the whole years.
        ms += BioMarker("vo2", "VO₂ max", BioCategory.CARDIO, i.vo2max?.let { f1(it) }, i.vo2max?.let { vo2Years(it, ne, female) }, 1.0, i.vo2Fresh)
        ms += BioMarker("steps", "Compteur de pas", BioCategory.ACTIVITY, i.steps?.let { "%,.0f".format(it).replace(',', ' ') }, i.steps?.let { stepsYears(it) }, 1.0, i.stepDays >= 20)
        ms += BioMarker("zone23", "Zones 2–3", BioCategory.ACTIVITY, i.zone23MinWeek?.let { "${it.roundToInt()} min / sem." }, i.zone23MinWeek?.let { zone23Years(it) }, 1.0, i.activityDays >= 20)
        // Minutes are truncated for display, while scoring uses the exact hours.
        ms += BioMarker("sleep", "Durée du sommeil", BioCategory.SLEEP, i.sleepMinutes?.let { val m = it.toInt(); "%d h %02d".format(m / 60, m % 60) }, i.sleepMinutes?.let { sleepYears(it / 60.0) }, 1.0, i.sleepDays >= 20)
        ms += BioMarker("zone45", "Zones 4–5", BioCategory.ACTIVITY, i.zone45MinWeek?.let { "${it.roundToInt()} min / sem." }, i.zone45MinWeek?.let { zone45Years(it) }, 1.0, i.activityDays >= 20)
        ms += BioMarker("rhr", "FC au repos", BioCategory.CARDIO, i.restingHr?.let { "${f1(it)} bpm" }, i.restingHr?.let { rhrYears(it) }, 1.0, i.rhrDays >= 20)
        ms += BioMarker("lean", "Masse maigre", BioCategory.CARDIO, i.leanPct?.let { "${f1(it)} %" }, i.leanPct?.let { leanYears(it, female) }, 1.0, i.bodyFatFresh)
        // Alcool : au-delà d'1 jour/sem, +0,4 a par jour/sem supplémentaire (max +2,5 a).
        ms += BioMarker("alcohol", "Alcool", BioCategory.LIFESTYLE, i.alcoholDays30?.let { daysText(i, "alcohol", it) }, i.alcoholDays30?.let { val perWeek = per30(i, "alcohol", it) / 30.0 * 7.0; (if (perWeek <= 1.0) 0.0 else ((perWeek - 1.0) * 0.4).coerceAtMost(2.5)) * damp(i, "alcohol") }, 1.0, span(i, "alcohol") >= 14)
        // Tabac : +2 a dès qu'on fume, plus jusqu'à +4 a selon la fréquence.
        ms += BioMarker("tobacco", "Tabac", BioCategory.LIFESTYLE, i.tobaccoDays30?.let { if (it == 0) "Non-fumeur" else daysText(i, "tobacco", it) }, i.tobaccoDays30?.let { d -> if (d == 0) 0.0 else (per30(i, "tobacco", d) / 30.0 * 4.0 + 2.0) * damp(i, "tobacco") }, 1.0, span(i, "tobacco") >= 14)
        // Journaled days are converted to occasions per week: days / 30 × 7.
        ms += BioMarker("social", "Liens sociaux", BioCategory.LIFESTYLE, i.socialDays30?.let { daysText(i, "social", it) }, i.socialDays30?.let { socialYears(per30(i, "social", it) / 30.0 * 7.0) * damp(i, "social") }, 1.0, span(i, "social") >= 14)
        ms += BioMarker("relationship", "Vie amoureuse", BioCategory.LIFESTYLE, i.relationship?.let { relationshipLabel(it) }, i.relationship?.let { relationshipYears(it, i.relationshipDifficulty) }, 1.0, true)
        // The value is displayed with any number of days, but it only shifts the age from 7 days
        // on; it is fresh from 20 days on.
        ms += BioMarker("stress", "Stress", BioCategory.LIFESTYLE, i.stressAvg?.let { "${it.roundToInt()} / 100" }, if (i.stressDays >= 7) i.stressAvg?.let { stressYears(it) } else null, 1.0, i.stressDays >= 20)
        // Each count is scaled to 30 days and rounded before scoring. The shorter of the two
        // journals sets both the damping and the freshness, and a key that is absent counts as 30
        // days.
        ms += BioMarker("diet", "Alimentation", BioCategory.LIFESTYLE, (i.vegDays30?.let { "légumes " + daysText(i, "veg", it) } ?: listOfNotNull(i.processedDays30?.let { "transformé " + daysText(i, "processed", it) }).firstOrNull())?.let { _ -> listOfNotNull(i.vegDays30?.let { "légumes " + daysText(i, "veg", it) }, i.processedDays30?.let { "transformé " + daysText(i, "processed", it) }).joinToString(" · ") }, dietYears(i.vegDays30?.let { per30(i, "veg", it).roundToInt() }, i.processedDays30?.let { per30(i, "processed", it).roundToInt() })?.let { it * min(damp(i, "veg"), damp(i, "processed")) }, 1.0, minOf(span(i, "veg"), span(i, "processed")) >= 14)
        // Screen time and night screen share screenDays for both the scoring threshold and
        // freshness.
        ms += BioMarker("screen", "Temps d'écran", BioCategory.LIFESTYLE, i.screenMinDay?.let { val m = it.toInt(); "%d h %02d / jour".format(m / 60, m % 60) }, if (i.screenDays >= 7) i.screenMinDay?.let { screenYears(it / 60.0) } else null, 1.0, i.screenDays >= 20)
        ms += BioMarker("night_screen", "Écran au lit et la nuit", BioCategory.SLEEP, i.screenNightMin?.let { "${it.roundToInt()} min / nuit" }, if (i.screenDays >= 7) i.screenNightMin?.let { nightScreenYears(it) } else null, 1.0, i.screenDays >= 20)
        ms += BioMarker("sauna", "Sauna", BioCategory.LIFESTYLE, i.saunaDays30?.let { daysText(i, "sauna", it) }, i.saunaDays30?.let { saunaYears(per30(i, "sauna", it) / 30.0 * 7.0) * damp(i, "sauna") }, 1.0, span(i, "sauna") >= 14)
        ms += BioMarker("daylight", "Lumière du jour", BioCategory.LIFESTYLE, i.daylightDays30?.let { daysText(i, "daylight", it) }, i.daylightDays30?.let { daylightYears(per30(i, "daylight", it) / 30.0 * 7.0) * damp(i, "daylight") }, 1.0, span(i, "daylight") >= 14)
        // Âge sanguin : moitié de l'écart à l'âge réel, borné à ±5 a.
        ms += BioMarker("blood", "Âge phénotypique (sang)", BioCategory.BLOOD, i.bloodAge?.let { "${f1(it)} ans" }, i.bloodAge?.let { ((it - ne) * 0.5).coerceIn(-5.0, 5.0) }, 1.0, i.bloodFresh)

        val avail = ms.filter { it.deltaYears != null }
        // With no usable delta, the result carries no biological age, no delta and zero
        // confidence, but still lists every marker for display.
        if (avail.isEmpty()) return BioAgeResult(null, age, null, 0, ms, ne)

        // Redondance au sein d'un groupe : pour chaque signe, l'effet le plus fort compte en entier, les autres à 90 %.
        val cardioActive = setOf("vo2", "rhr", "steps", "zone23", "zone45")
        val strengthLean = setOf("strength", "lean")
        fun overlap(keys: Set<String>): Double {
            val n = avail.filter { it.key in keys }.map { it.deltaYears!! }
            var sum = 0.0
            // Positive and negative deltas are ranked separately, so opposite effects never damp
            // each other. Example: +2, +1 and −0,5 give 2 + 1 × 0,9 − 0,5 = 2,4 a.
            for (group in listOf(n.filter { it > 0 }, n.filter { it < 0 })) {
                val sorted = group.sortedByDescending { abs(it) }
                sum += sorted.firstOrNull()?.let { it + sorted.drop(1).sum() * 0.9 } ?: 0.0
            }
            return sum
        }
        // Markers outside both groups add at full weight; each key belongs to at most one group,
        // so no delta is counted twice.
        val base = overlap(cardioActive) + overlap(strengthLean) + avail.filter { it.key !in cardioActive && it.key !in strengthLean }.sumOf { it.deltaYears!! }
        val delta = base
        // Confiance : part des marqueurs physiologiques frais, le sang comptant pour 3 points.
        val physio = setOf("strength","regularity","vo2","steps","zone23","sleep","zone45","rhr","lean")
        val fresh = ms.count { it.key in physio && it.deltaYears != null && it.fresh }
        val blood = ms.any { it.key == "blood" && it.deltaYears != null && it.fresh }
        val pts = fresh + (if (blood) 3 else 0)
        val maxPts = physio.size + 3
        // maxPts is 9 + 3 = 12. Example: 6 fresh physiological markers without blood give 50 %.
        val confidence = (pts * 100.0 / maxPts).roundToInt().coerceIn(0, 100)
        // The biological age is the exact age plus the unrounded delta, while the integer age is
        // passed back alongside it.
        return BioAgeResult(ne + delta, age, delta, confidence, ms, ne)
    }

    fun relationshipLabel(rel: String) = when (rel) {
        "complique" -> "C'est compliqué"
        "couple"    -> "En couple"
        "celibataire" -> "Célibataire"
        "rupture"   -> "Rupture"
        "rencontre" -> "Quelqu'un en vue"
        else        -> rel
    }
    fun trendLabel(first: Double?, last: Double?, tolerance: Double): String? {
        // Without both ends there is no trend, so null is returned rather than a label.
        if (first == null || last == null) return null
        val d = last - first
        return when {
            // The tolerance is inclusive: a change equal to it still counts as stable.
            abs(d) <= tolerance -> "Stable"
            d > 0 -> "En hausse"
            else -> "En baisse"
        }
    }
}
