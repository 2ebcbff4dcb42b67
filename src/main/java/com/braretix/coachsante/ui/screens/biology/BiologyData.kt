/*
 * Computes, for the week starting on a given Monday, the inputs to a biological-age estimate,
 * drawn from the 28 days before that Monday. These inputs are daily averages, two sleep-regularity
 * measures, weekly workout minutes, the latest VO2max, body-fat and complete blood-test readings,
 * and habit-day counts from the journal over 30 days. snapshot packs them into BioInputs, passes
 * them with age and sex to BioAge.compute, and returns a BioSnapshot. The other functions turn an
 * input key into a display Scale, and a category or age gap into a colour, icon or text. Dates use
 * the device's default time zone, and the current-week case also reads today's date.
 */
package com.braretix.coachsante.ui.screens.biology

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.braretix.coachsante.bio.BloodTest
import com.braretix.coachsante.bio.PhenoAge
import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.data.db.JournalEntryEntity
import com.braretix.coachsante.data.prefs.Profile
import com.braretix.coachsante.data.prefs.Sex
import com.braretix.coachsante.journal.JournalSince
import com.braretix.coachsante.scoring.BioAge
import com.braretix.coachsante.scoring.BioCategory
import com.braretix.coachsante.scoring.BioInputs
import com.braretix.coachsante.scoring.DayMetrics
import com.braretix.coachsante.scoring.WorkoutCategory
import com.braretix.coachsante.scoring.WorkoutSummary
import com.braretix.coachsante.scoring.regularity
import com.braretix.coachsante.screen.ScreenDay
import com.braretix.coachsante.strength.WorkoutSession
import com.braretix.coachsante.ui.F
import com.braretix.coachsante.ui.theme.CoachColors
import com.braretix.coachsante.ui.theme.Lucide
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.abs
import kotlin.math.sqrt

object BiologyData {

    /**
     * The zone is read on every call, so dates follow any change to the device time zone.
     */
    private fun zone(): ZoneId = ZoneId.systemDefault()
    private fun dayOf(ms: Long): LocalDate = Instant.ofEpochMilli(ms).atZone(zone()).toLocalDate()

    /** Lundi de la semaine de [today]. */
    fun currentMonday(today: LocalDate = LocalDate.now()): LocalDate = today.with(DayOfWeek.MONDAY)

    /**
     * Every window ends the day before monday, so a week's snapshot never uses data from that
     * week. If no age is known, bio is null but the inputs are still computed.
     */
    fun snapshot(
        state: HealthState, profile: Profile, demo: Boolean, blood: List<BloodTest>,
        journal: List<JournalEntryEntity>, alwaysNo: Set<String>, journalDefs: Set<String>,
        monday: LocalDate, screenDays: Map<String, ScreenDay> = emptyMap(),
        strength: List<WorkoutSession> = emptyList(), since: JournalSince? = null,
    ): BioSnapshot {
        // The fallback age of 34 applies only in demo mode.
        val age = profile.age ?: if (demo) 34 else null
        val female = profile.sex == Sex.FEMALE
        // Les 28 jours qui précèdent le lundi.
        val win = state.days.filter { it.localDate < monday && it.localDate >= monday.minusDays(28) }

        val lt = state.longTerm
        val wkW = win.flatMap { it.workouts }
        // Jours portés : fréquence cardiaque, séance ou pas enregistrés.
        val daysOfData = win.count { it.hrSamples > 0 || it.workouts.isNotEmpty() || (it.steps ?: 0L) > 0L }
        // This is the number of weeks used to turn workout minutes into weekly rates. Days with
        // data are clamped to 7..28, so 3 days count as one full week (7/7 = 1.0) and 10 days give
        // 10/7 ≈ 1.43. Each app session below is capped at 240 minutes.
        val wn = daysOfData.coerceIn(7, 28) / 7.0
        // Séances saisies dans l'app, hors séances déjà importées (même id ou départ à moins de 20 min).
        val appStrength = strength.filter { ses ->
            val d = dayOf(ses.startedAt); d < monday && d >= monday.minusDays(28) &&
                ses.exercises.isNotEmpty() && wkW.none { w -> w.id == ses.linkedWorkout || abs(w.start - ses.startedAt) < 20 * 60_000 }
        }.sumOf { ses -> minOf(ses.elapsedMs((ses.endedAt ?: ses.startedAt)) / 60_000.0, 240.0) }

        // Indice de régularité du sommeil : moyenne sur les paires de nuits consécutives.
        val nights = win.sortedBy { it.date }.mapNotNull { d -> d.sleep?.let { d.localDate to (F.minuteOfDay(it.onset) to F.minuteOfDay(it.wake)) } }
        // Écart circulaire en minutes sur 24 h.
        fun circ(a: Int, b: Int): Int = abs(a - b).let { minOf(it, 1440 - it) }
        // Only pairs of nights on adjacent calendar days count, and each pair scores 100 × (1 −
        // (onset gap + wake gap)/1440). For example, onsets 23:00 and 23:30 with wakes 07:00 and
        // 07:30 give 1 − 60/1440, about 95.8. circ(1430, 10) is 20, not 1420. Fewer than 5
        // qualifying pairs gives null.
        val sri = nights.zipWithNext().filter { (a, b) -> b.first.toEpochDay() - a.first.toEpochDay() == 1L }
            .map { (a, b) -> (1.0 - (circ(a.second.first, b.second.first) + circ(a.second.second, b.second.second)) / 1440.0).coerceIn(0.0, 1.0) * 100.0 }
            .takeIf { it.size >= 5 }?.average()

        // This takes the last entry, in list order, dated before monday. Its date also sets the
        // 90-day recency flags in BioInputs.
        val vo2T = lt.vo2max.lastOrNull { dayOf(it.first) < monday }
        val fatT = lt.bodyFat.lastOrNull { dayOf(it.first) < monday }

        // Écart type de l'heure d'endormissement, décalée de 12 h pour éviter la coupure de minuit.
        val regularity = win.mapNotNull { it.sleep?.onset }.let { onsets ->
            onsets.map { ((F.minuteOfDay(it) + 720) % 1440).toDouble() }.takeIf { values -> values.size >= 5 }?.let { values ->
                val mean = values.average(); sqrt(values.sumOf { (it - mean) * (it - mean) } / (values.size - 1))
            }
        }

        // Dernier bilan sanguin complet avant le lundi ; PhenoAge à l'âge du bilan.
        val blood1 = blood.lastOrNull { it.complete && it.localDate < monday }
        // PhenoAge uses the age at the blood test. The day gap divided by −365.25 is subtracted,
        // so age 40 with a test 365 days earlier gives about 39.0. It is null without an age or a
        // complete test.
        val phenoAge = age?.takeIf { blood1 != null }?.let { PhenoAge.compute(blood1!!, it + (monday.toEpochDay() - blood1.localDate.toEpochDay()) / -365.25) }

        // Jours distincts du journal sur les 30 jours précédant le lundi ; null si l'habitude n'est pas suivie.
        val okD = (1..30).map { monday.minusDays(it.toLong()).toString() }.toSet()
        // Counts distinct dates, among the 30 days before monday, that have a positive value for
        // any of the ids; when since is given, it must also accept the entry. The result is null,
        // meaning not tracked, unless an id is both always-no and defined, or some entry in the
        // window is non-zero. An always-no habit can therefore yield 0. Dates match as ISO
        // strings.
        fun days(vararg ids: String): Int? {
            val saved = ids.any { it in alwaysNo && it in journalDefs }
            return if (saved || ids.any { id -> journal.any { it.defId == id && it.date in okD && it.value != 0 } }) {
                journal.filter { it.defId in ids && it.date in okD && it.value > 0 && (since == null || since.counts(it.defId, LocalDate.parse(it.date))) }
                    .map { it.date }.toSet().size
            } else null
        }
        // Ancienneté du suivi d'une habitude, de 1 à 30 jours.
        fun span(ids: List<String>): Int? {
            // An always-no habit starts at the earliest since date among its always-no ids. That
            // list is never empty here, because saved requires one such id. Without since, the
            // result is null.
            val saved = ids.any { it in alwaysNo && it in journalDefs }
            val d = if (saved) {
                if (since == null) return null
                ids.filter { it in alwaysNo }.minOf { since.forId(it) }
            } else {
                // Otherwise the start is the earliest non-zero entry by string order, and an
                // unparseable date gives null. With since, the later of that date and the earliest
                // since date is used.
                val first = journal.filter { it.defId in ids && it.value != 0 }
                    .minOfOrNull { it.date }?.let { value -> runCatching { LocalDate.parse(value) }.getOrNull() } ?: return null
                since?.let { s -> maxOf(first, ids.minOf { s.forId(it) }) } ?: first
            }
            // Days from the start to monday, clamped to 1..30. A start 10 days before gives 10, a
            // start on monday gives 0 then 1, and a start 45 days before is first moved to
            // monday−30 and gives 30.
            return (monday.toEpochDay() - maxOf(d, monday.minusDays(30)).toEpochDay()).toInt().coerceIn(1, 30)
        }

        // Keys whose span is null are left out of the map.
        val spans = mapOf(
            "alcohol" to listOf("alcohol"),
            "tobacco" to listOf("lib_tobacco", "lib_vape"),
            "social" to listOf("lib_social"),
            "veg" to listOf("lib_veggies"),
            "processed" to listOf("lib_processed", "lib_fast_food"),
            "sauna" to listOf("lib_sauna"),
            "daylight" to listOf("lib_morning_sun"),
        ).mapNotNull { (key, ids) -> span(ids)?.let { key to it } }.toMap()
        // Tobacco days are only counted when lib_tobacco or lib_vape is defined or always-no;
        // otherwise the input is null.
        val tobaccoIds = listOf("lib_tobacco", "lib_vape").filter { it in journalDefs || it in alwaysNo }

        // The arguments are positional, so their order must match the BioInputs constructor. Zone
        // minutes sum indices 2–3 and 4–5, with missing indices counted as 0. Weekly minutes
        // divide by wn. The blood-test flag requires a date within 182 days of monday.
        val i = BioInputs(
            vo2T?.second,
            avg(win) { it.restingHr }, avg(win) { it.hrv },
            avg(win) { it.sleep?.asleepMin?.toDouble() }, regularity,
            sri, avg(win) { it.steps?.toDouble() },
            fatT?.second,
            vo2T != null && dayOf(vo2T.first) > monday.minusDays(90),
            fatT != null && dayOf(fatT.first) > monday.minusDays(90),
            phenoAge,
            blood1 != null && blood1.localDate > monday.minusDays(182),
            days("alcohol"), if (tobaccoIds.isEmpty()) null else days(*tobaccoIds.toTypedArray()),
            days("lib_social"), days("lib_veggies"),
            days("lib_processed", "lib_fast_food"),
            profile.relationship, profile.relationshipDifficulty, avg(win) { it.stressAvg?.toDouble() },
            win.count { it.stressAvg != null },
            run {
                // screenWin is recomputed for each of the three screen inputs, and all three use
                // the same rule.
                val w = screenWin(screenDays, monday); if (w.isEmpty()) null else w.map { d -> d.totalMin }.average()
            },
            screenWin(screenDays, monday).mapNotNull { d -> d.night }.takeIf { it.isNotEmpty() }
                ?.map { (it.inBedMin + it.nightMin).toDouble() }?.average(),
            screenWin(screenDays, monday).size,
            days("lib_sauna"), days("lib_morning_sun"),
            spans,
            (wkW.filter { isStrength(it) }.sumOf { it.minutes } + appStrength) / wn,
            wkW.sumOf { (it.zoneMinutes.getOrNull(2) ?: 0.0) + (it.zoneMinutes.getOrNull(3) ?: 0.0) } / wn,
            wkW.sumOf { (it.zoneMinutes.getOrNull(4) ?: 0.0) + (it.zoneMinutes.getOrNull(5) ?: 0.0) } / wn,
            fatT?.let { 100.0 - it.second },
            win.count { it.sleep != null }, win.count { (it.steps ?: 0L) > 0L },
            win.count { it.restingHr != null }, daysOfData,
        )
        // Âge exact depuis la date de naissance, sinon l'âge déclaré.
        val exact = profile.birthDate?.let { value -> runCatching { LocalDate.parse(value) }.getOrNull() }
            ?.let { birth -> (monday.toEpochDay() - birth.toEpochDay()) / 365.25 } ?: age?.toDouble()
        // The exact age is measured at monday from the birth date, so 12,000 days gives about
        // 32.85. If the birth date is missing or unparseable, the declared age is used.
        val bio = age?.let { BioAge.compute(it, female, i, exact ?: it.toDouble()) }
        return BioSnapshot(bio, i, age, monday, blood1)
    }

    // Journées d'écran complètes des 28 jours précédant le lundi ; pour la semaine en cours, jusqu'à hier si moins de 7 jours.
    private fun screenWin(screens: Map<String, ScreenDay>, monday: LocalDate): List<ScreenDay> {
        // Dates compare as strings, which orders correctly only for ISO yyyy-MM-dd values like
        // LocalDate.toString().
        val win = screens.values.filter { !it.partial }.filter { it.date < monday.toString() && it.date >= monday.minusDays(28).toString() }
        // Only for the current week with fewer than 7 complete days, the upper bound becomes
        // yesterday. On a Wednesday, Monday and Tuesday of this week are then added.
        return if (win.size < 7 && monday == currentMonday()) screens.values.filter { !it.partial && it.date >= monday.minusDays(28).toString() && it.date < LocalDate.now().toString() } else win
    }

    /**
     * Labels match case-insensitively anywhere in the text, so any label containing a listed word
     * counts. The category check alone is enough.
     */
    private val strengthWords = Regex("renfo|muscu|force|halt[ée]ro|strength|functional|fonctionnel|core|crossfit|poids du corps|calisth|weight", RegexOption.IGNORE_CASE)
    fun isStrength(w: WorkoutSummary): Boolean = w.category == WorkoutCategory.STRENGTH || strengthWords.containsMatchIn(w.typeLabel)

    // Moyenne des valeurs présentes, null si aucune.
    private fun avg(win: List<DayMetrics>, f: (DayMetrics) -> Double?): Double? = win.mapNotNull(f).takeIf { it.isNotEmpty() }?.average()

    /** Échelle d'affichage : bornes, valeur et libellés des extrémités. */
    data class Scale(val min: Double, val max: Double, val value: Double?, val lo: String, val hi: String)

    /**
     * Unknown keys return null. Habit keys pass their 30-day count through BioAge.per30 with the
     * key. Diet shows BioAge.dietYears negated and divided by 0.9, and is null when that is null.
     * Regularity uses the regularity() extension rather than a raw field. Any relationship value
     * outside the three listed gets 2.5.
     */
    fun scale(key: String, i: BioInputs): Scale? = when (key) {
        "sleep" -> Scale(240.0, 660.0, i.sleepMinutes, "4 h", "11 h")
        "regularity" -> Scale(40.0, 100.0, i.regularity(), "40 %", "100 %")
        "steps" -> Scale(0.0, 16000.0, i.steps, "0", "16k")
        "strength" -> Scale(0.0, 300.0, i.strengthMinWeek, "0", "300 min")
        "zone23" -> Scale(0.0, 300.0, i.zone23MinWeek, "0", "300 min")
        "zone45" -> Scale(0.0, 90.0, i.zone45MinWeek, "0", "90 min")
        "rhr" -> Scale(40.0, 100.0, i.restingHr, "40", "100")
        "hrv" -> Scale(10.0, 120.0, i.hrv, "10", "120")
        "fat" -> Scale(5.0, 45.0, i.bodyFatPct, "5 %", "45 %")
        "lean" -> Scale(55.0, 95.0, i.leanPct, "55 %", "95 %")
        "alcohol" -> Scale(0.0, 20.0, i.alcoholDays30?.let { BioAge.per30(i, "alcohol", it) }, "0", "20 j")
        "tobacco" -> Scale(0.0, 30.0, i.tobaccoDays30?.let { BioAge.per30(i, "tobacco", it) }, "Non-fumeur", "Quotidien")
        "sauna" -> Scale(0.0, 20.0, i.saunaDays30?.let { BioAge.per30(i, "sauna", it) }, "0", "20 j")
        "daylight" -> Scale(0.0, 30.0, i.daylightDays30?.let { BioAge.per30(i, "daylight", it) }, "0", "30 j")
        "diet" -> Scale(-1.0, 1.0, BioAge.dietYears(i.vegDays30, i.processedDays30)?.let { -it / 0.9 }, "Transformé", "Frais")
        "social" -> Scale(0.0, 30.0, i.socialDays30?.let { BioAge.per30(i, "social", it) }, "Isolé", "Tous les jours")
        "screen" -> Scale(0.0, 480.0, i.screenMinDay, "0", "8 h")
        "night_screen" -> Scale(0.0, 60.0, i.screenNightMin, "0", "1 h")
        "stress" -> Scale(0.0, 100.0, i.stressAvg, "Calme", "Stressé")
        "relationship" -> Scale(0.0, 4.0, i.relationship?.let { when (it) { "couple" -> 3.5; "complique" -> 1.5; "rupture" -> 0.5; else -> 2.5 } }, "Difficile", "En couple")
        "vo2" -> Scale(15.0, 65.0, i.vo2max, "15", "65")
        else -> null
    }

    /** Couleur d'appartenance. */
    fun categoryColor(c: BioCategory): Color = when (c) {
        // The when is exhaustive over BioCategory, so a new category needs a branch here and in
        // categoryIcon.
        BioCategory.SLEEP -> CoachColors.sleepEnd; BioCategory.ACTIVITY -> CoachColors.effortEnd
        BioCategory.CARDIO -> CoachColors.effortStart; BioCategory.LIFESTYLE -> CoachColors.recoveryStart
        BioCategory.BLOOD -> CoachColors.alert
    }
    /** Icône par catégorie. */
    fun categoryIcon(c: BioCategory): ImageVector = when (c) {
        BioCategory.SLEEP -> Lucide.moon; BioCategory.ACTIVITY -> Lucide.footprints
        BioCategory.CARDIO -> Lucide.heartPulse; BioCategory.LIFESTYLE -> Lucide.sparkles
        BioCategory.BLOOD -> Lucide.testTube
    }

    /** Écart signé en années, avec virgule décimale. */
    fun deltaText(d: Double?): String = when {
        // A gap below 0.05 in size reads as no gap. The plural "s" starts at 2, so −1.5 reads in
        // the singular as years fewer.
        d == null -> "Aucune donnée disponible"; abs(d) < 0.05 -> "0,0 an d'écart"
        d < 0 -> "${F.n1(-d)} an${if (-d >= 2) "s" else ""} de moins"
        else -> "${F.n1(d)} an${if (d >= 2) "s" else ""} de plus"
    }
    /**
     * Zero or negative gaps (younger) use the normal colour, any positive gap uses warn, and null
     * uses tertiary text.
     */
    fun deltaColor(d: Double?): Color = when { d == null -> CoachColors.textTertiary; d <= 0 -> CoachColors.normal; else -> CoachColors.warn }
}
