/*
 * Turns a health state, a date window, biology snapshots, journal definitions and entries, and an
 * optional morphology file into French fact sentences, one string per report section. Input
 * derives the window's days, the same-length period just before it, and each journal item's start
 * date; build reads these and compares most window averages with the previous period through evo.
 * build also calls statusFacts, breakdown and journalFacts. parse turns a JSON object into a
 * HealthReport and returns null if any section is missing or has no title. fallback builds the
 * same sections straight from build's output.
 */
package com.braretix.coachsante.ai

import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.data.db.JournalDefEntity
import com.braretix.coachsante.data.db.JournalEntryEntity
import com.braretix.coachsante.journal.JournalSince
import com.braretix.coachsante.scoring.BioCategory
import com.braretix.coachsante.scoring.DayMetrics
import com.braretix.coachsante.scoring.DayScores
import com.braretix.coachsante.scoring.StatusKind
import com.braretix.coachsante.ui.F
import com.braretix.coachsante.ui.screens.biology.BioSnapshot
import com.braretix.coachsante.ui.screens.biology.BiologyData
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.TextStyle
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Faits chiffrés des comptes rendus, section par section.
 *
 * Chaque moyenne est comparée à celle de la période précédente de même durée
 * quand elle existe ; sinon on la donne seule.
 */
object ReportFacts {

    // ── Morpho : l'analyse morphologique la plus récente ──

    /**
     * Dossier et préfixe attendus de l'analyse morphologique ; à défaut, tout
     * fichier dont le nom contient « morpholog » est retenu.
     */
    const val MORPHO_FOLDER = "Analyses"
    const val MORPHO_PREFIX = "Analyse morphologique"

    /**
     * Folder and prefix are matched without regard to case, and so is the "morpholog" substring.
     * Among the matching files the one with the largest updatedAt wins; on a tie, maxByOrNull
     * keeps the first in list order. An empty or non-matching list gives null.
     */
    fun latestMorpho(files: List<OrbeFile>): OrbeFile? =
        files.filter { f ->
            (f.folder.equals(MORPHO_FOLDER, true) && f.name.startsWith(MORPHO_PREFIX, true)) ||
                f.name.contains("morpholog", true)
        }.maxByOrNull { it.updatedAt }

    // ── Outils de mise en forme ──

    private fun avg(l: List<Double>): Double? = if (l.isEmpty()) null else l.average()

    /** Variation en pourcentage, ou null sans référence (absente ou nulle). */
    private fun pct(now: Double?, prev: Double?): Double? {
        if (now == null || prev == null || prev == 0.0) return null
        // Example: now 55 and prev 50 give (55 − 50) / 50 × 100 = 10.0. A zero reference returns
        // null above, so the division never runs on zero.
        return (now - prev) / prev * 100.0
    }

    /**
     * « valeur (période précédente X, ±écart) ».
     * Sans période précédente, on n'affiche que la valeur.
     */
    private fun evo(now: Double?, prev: Double?, unit: String = "", oneDecimal: Boolean = false): String {
        // A missing current value gives a dash even when a previous value exists.
        if (now == null) return "—"
        // The formatter is picked once, so the value, the previous value and the gap all use the
        // same precision.
        val f: (Double) -> String = { if (oneDecimal) F.n1(it) else F.n0(it) }
        val t = f(now) + unit
        // Without a reference only the value and its unit are shown, with no comparison text.
        if (prev == null) return t
        val d = now - prev
        // The sign comes from the raw difference and the magnitude is formatted from its absolute
        // value, so a difference of 0 shows "+". Example: now 62, prev 58.4 gives d = 3.6, sign
        // "+", and the absolute value 3.6 is formatted after it.
        val sign = if (d >= 0) "+" else "−"
        return "$t (période précédente ${f(prev)}$unit, $sign${f(kotlin.math.abs(d))})"
    }

    /** Heure d'une moyenne de « min dans la journée ». */
    private fun clock(m: Double): String = F.clock(((m.roundToInt() % 1440) + 1440) % 1440)

    /**
     * Each minute of the day is shifted by 720 modulo 1440, so a run of times across midnight
     * averages on a continuous noon-to-noon scale before the 720 is taken back off. Example: 1380
     * (23:00) becomes 660 and 60 (01:00) becomes 780. Their mean is 720, and 720 − 720 = 0, which
     * is midnight. A result can be negative, such as −120 for 22:00 alone; clock folds it back to
     * 1320.
     */
    private fun meanNight(ms: List<Long>): Double? =
        if (ms.isEmpty()) null else ms.map { ((F.minuteOfDay(it) + 720) % 1440).toDouble() }.average() - 720

    // ── La fabrique ──

    data class Input(
        val state: HealthState,
        val window: ClosedRange<LocalDate>,
        val bioNow: BioSnapshot?,
        val bioPrev: BioSnapshot?,
        val defs: List<JournalDefEntity>,
        val entries: List<JournalEntryEntity>,
        val morpho: OrbeFile?,
        val today: LocalDate,
        /** Type de période (semaine, mois, année). */
        val period: ReportPeriod = ReportPeriod.WEEK,
        /** Historique dont on tire la période et la précédente. */
        val history: List<DayMetrics> = state.days,
        val since: JournalSince? = null,
        val alwaysNo: Set<String> = emptySet()
    ) {
        /**
         * Inclusive day count: a window from the 8th to the 14th gives 14 − 8 + 1 = 7.
         */
        private val len: Long get() = window.endInclusive.toEpochDay() - window.start.toEpochDay() + 1
        /**
         * This getter filters the history again on every access. Days missing from the history are
         * simply absent, so averages use fewer days.
         */
        val days: List<DayMetrics> get() = history.filter { it.localDate in window }
        /** Période de même durée juste avant la fenêtre. */
        val prevDays: List<DayMetrics> get() = history.filter {
            // The previous period runs from start − len inclusive up to start exclusive. For a
            // window from the 8th to the 14th, that is the 1st to the 7th.
            it.localDate >= window.start.minusDays(len) && it.localDate < window.start
        }

        /** Depuis quand chaque item du journal compte. */
        val journalSince: JournalSince
            get() = since ?: JournalSince.compute(
                defs,
                entries.filter { it.value != 0 }.groupBy { it.defId }
                    .mapNotNull { (id, es) -> runCatching { LocalDate.parse(es.minOf { it.date }) }.getOrNull()?.let { id to it } }
                    .toMap(),
                null,
                emptyMap(),
                today
            )
        /** Y a-t-il de quoi faire un bilan ? */
        val hasData: Boolean get() = days.any { it.hasAnyData } || bioNow?.result?.age != null
    }

    /**
     * Sections are inserted in a fixed order into a LinkedHashMap, so iteration follows GLOBAL,
     * BIO_AGE, BODY, SLEEP, RECOVERY, ACTIVITY, JOURNAL.
     */
    fun build(i: Input): Map<ReportSection, String> {
        val d = i.days
        val p = i.prevDays
        // Only days for which the state returns a score enter the score averages. A window with no
        // scores makes every score average null, so evo shows a dash.
        val sc = d.mapNotNull { i.state.score(it.localDate) }
        val psc = p.mapNotNull { i.state.score(it.localDate) }
        val out = LinkedHashMap<ReportSection, String>()

        // GLOBAL : le résumé, avec les scores, le statut déclaré et le contexte du compte.
        out[ReportSection.GLOBAL] = buildString {
            // Days with data are counted among the history days in the window. The divisor on the
            // next line is the calendar length of the window, whether or not each day exists in
            // the history.
            append("Jours avec des données : ").append(d.count { it.hasAnyData })
            append(" sur ").append(i.window.endInclusive.toEpochDay() - i.window.start.toEpochDay() + 1).append(". ")
            append("Score de sommeil moyen : ")
                .append(evo(scoreAverage(sc) { it.sleep }, scoreAverage(psc) { it.sleep })).append(". ")
            append("Récupération moyenne : ")
                .append(evo(scoreAverage(sc) { it.recovery }, scoreAverage(psc) { it.recovery })).append(". ")
            append("Effort moyen : ").append(evo(scoreAverage(sc) { it.effort }, scoreAverage(psc) { it.effort })).append(". ")
            // The current status is read independently of the window, so it can describe a day
            // after the window ends.
            i.state.statusNow()?.let { append("Statut déclaré en ce moment : ").append(it.kind.label.lowercase()).append(". ") }
            statusFacts(i)?.let { append(it).append(" ") }
            i.bioNow?.result?.age?.let { append("Âge biologique ").append(F.n1(it)).append(" ans. ") }
            // The caveat is added only when the account was opened after the window began.
            // journalSince is a getter, so JournalSince.compute runs again here and again in
            // journalFacts when no since is given.
            i.journalSince.account.takeIf { it > i.window.start }?.let { acc ->
                append("Compte ouvert le ").append(acc)
                append(" : avant, ni journal ni statut déclaré, donc aucune cause connue (maladie, alcool…) pour ces jours-là ; seules les mesures de la montre comptent. ")
            }
            // breakdown returns null for weekly reports and when fewer than two sub-periods have
            // data; in those cases no extra line is added.
            breakdown(i)?.let { append("\n").append(it) }
        }.trim()

        // BIO_AGE : âge biologique, écarts par catégorie et marqueurs les plus marquants.
        out[ReportSection.BIO_AGE] = i.bioNow?.result?.takeIf { it.age != null }?.let { r ->
            buildString {
                // age is non-null here because of the takeIf above. The delta text and confidence
                // come straight from the result.
                append("Âge biologique ").append(F.n1(r.age!!)).append(" ans pour ")
                    .append(F.n1(r.realAgeExact)).append(" ans réels (")
                    .append(BiologyData.deltaText(r.delta)).append("), confiance ")
                    .append(r.confidence).append(" %. ")
                // Comparaison avec l'instantané précédent.
                i.bioPrev?.result?.age?.let { prev ->
                    append("Semaine précédente : ").append(F.n1(prev))
                        .append(" ans (").append(F.signed1(r.age!! - prev)).append(" an). ")
                }
                // Les écarts par catégorie
                BioCategory.entries.forEach { cat ->
                    r.byCategory(cat)?.let { append(cat.label).append(" : ").append(BiologyData.deltaText(it)).append(". ") }
                }
                // Markers without a delta are left out of both rankings.
                val marked = r.markers.filter { it.deltaYears != null }
                // The three lowest deltas are taken first, then only the negative ones are kept,
                // so at most three markers appear. Example: deltas −2, −0.5, 1, 3 give −2 and
                // −0.5.
                val young = marked.sortedBy { it.deltaYears }.take(3).filter { it.deltaYears!! < 0 }
                if (young.isNotEmpty()) append("Ce qui rajeunit : ").append(young.joinToString("; ") { "${it.label} ${it.valueText ?: ""} (${F.signed1(it.deltaYears!!)} an)" }).append(". ")
                // Mirror of the line above: the three highest deltas, keeping only the positive
                // ones. With the same deltas this gives 3, then 1.
                val old = marked.sortedByDescending { it.deltaYears }.take(3).filter { it.deltaYears!! > 0 }
                if (old.isNotEmpty()) append("Ce qui vieillit : ").append(old.joinToString("; ") { "${it.label} ${it.valueText ?: ""} (${F.signed1(it.deltaYears!!)} an)" }).append(".")
            }
        } ?: "Pas encore assez de marqueurs pour estimer l'âge biologique (âge du profil, sommeil, FC au repos, pas…)."

        // BODY : composition actuelle et son évolution (30 j, 2 mois pour la VO₂ max).
        out[ReportSection.BODY] = buildString {
            // Each long-term series is a list of (timestamp, value) pairs, and lastPoint takes its
            // final element as the latest.
            val lt = i.state.longTerm
            fun lastPoint(l: List<Pair<Long, Double>>) = l.lastOrNull()
            // This takes the last point in list order dated on or before the latest point's date
            // minus `days`, so the series must be in ascending time order.
            fun agoPoint(l: List<Pair<Long, Double>>, days: Long) =
                l.lastOrNull()?.let { last ->
                    l.lastOrNull { ReportSchedule.dateOf(it.first) <= ReportSchedule.dateOf(last.first).minusDays(days) }
                }
            // The weight sentence carries the date of the latest point.
            lastPoint(lt.weight)?.let { (ts, v) ->
                append("Poids ").append(F.n1(v)).append(" kg (").append(ReportSchedule.dateOf(ts)).append(")")
                // The change is appended only if some point lies at least 30 days before the
                // latest one. A series spanning less than that gives the weight without a change.
                agoPoint(lt.weight, 30L)?.let { append(", ").append(F.signed1(v - it.second)).append(" kg en 30 jours") }
                append(". ")
            }
            lastPoint(lt.bodyFat)?.let { (_, v) ->
                append("Masse grasse ").append(F.n1(v)).append(" %")
                // Body fat change is shown in percentage points, using the same 30-day cutoff as
                // weight.
                agoPoint(lt.bodyFat, 30L)?.let { append(" (").append(F.signed1(v - it.second)).append(" point en 30 jours)") }
                append(". ")
            }
            // Lean mass gets no change figure.
            lastPoint(lt.leanMass)?.let { (_, v) -> append("Masse maigre ").append(F.n1(v)).append(" kg. ") }
            lastPoint(lt.vo2max)?.let { (_, v) ->
                append("VO₂ max ").append(F.n1(v))
                // VO₂ max uses a 60-day cutoff, written as "2 mois".
                agoPoint(lt.vo2max, 60L)?.let { append(" (").append(F.signed1(v - it.second)).append(" en 2 mois)") }
                append(". ")
            }
            i.morpho?.let { f ->
                append("\nDernière analyse morphologique (« ").append(f.name).append(" », du ")
                    .append(ReportSchedule.dateOf(f.updatedAt)).append(") :\n")
                // The analysis text is trimmed and cut to its first 1800 characters. The elvis
                // branch runs only when no morphology file is given.
                append(f.content.trim().take(1800))
            } ?: append("Aucune analyse morphologique enregistrée.")
        }.trim()

        // SLEEP
        out[ReportSection.SLEEP] = run {
            // Previous nights are used only for the comparison. With no current night, the section
            // is a single sentence even if the previous period had nights.
            val nsP = p.mapNotNull { it.sleep }
            val ns = d.mapNotNull { it.sleep }
            if (ns.isEmpty()) "Aucune nuit mesurée sur la période."
            else buildString {
                append("Nuits mesurées : ").append(ns.size).append(". ")
                // Sleep duration is averaged over nights that exist. Each side of the comparison
                // can have a different number of nights.
                append("Sommeil moyen : ").append(evo(avg(ns.map { it.asleepMin.toDouble() }), avg(nsP.map { it.asleepMin.toDouble() }), " min")).append(". ")
                meanNight(ns.map { it.onset })?.let { append("Endormissement moyen vers ").append(clock(it)).append(". ") }
                meanNight(ns.map { it.wake })?.let { append("Réveil moyen vers ").append(clock(it)).append(". ") }
                // Onsets are shifted onto the same noon-to-noon scale as meanNight, so a spread
                // across midnight is not counted as nearly a full day.
                val onsets = ns.map { ((F.minuteOfDay(it.onset) + 720) % 1440).toDouble() }
                if (onsets.size >= 3) {
                    val m = onsets.average()
                    // This is the sample standard deviation, dividing by n − 1, which is why at
                    // least three nights are required. Example: 23:00, 23:30 and 00:30 become 660,
                    // 690 and 750. The mean is 700, the squared gaps sum to 4200, and sqrt(4200 /
                    // 2) ≈ 45.8 min.
                    val sd = kotlin.math.sqrt(onsets.sumOf { (it - m) * (it - m) } / (onsets.size - 1))
                    append("Écart-type de l'heure d'endormissement : ").append(F.n0(sd)).append(" min. ")
                }
                // Average REM only over nights that report it. Nights without REM neither count
                // nor pull the mean down.
                ns.mapNotNull { it.remMin }.takeIf { it.isNotEmpty() }
                    ?.let { append("Paradoxal moyen : ").append(F.n0(it.average())).append(" min. ") }
                append("Score de sommeil moyen : ").append(evo(scoreAverage(sc) { it.sleep }, scoreAverage(psc) { it.sleep })).append(".")
            }
        }

        // RECOVERY
        out[ReportSection.RECOVERY] = buildString {
            // HRV and resting heart rate are averaged over days that have a value; days without
            // one are skipped, not counted as zero.
            append("VFC moyenne : ").append(evo(avg(d.mapNotNull { it.hrv }), avg(p.mapNotNull { it.hrv }), " ms")).append(". ")
            append("FC au repos moyenne : ").append(evo(avg(d.mapNotNull { it.restingHr }), avg(p.mapNotNull { it.restingHr }), " bpm")).append(". ")
            append("Score de récupération moyen : ").append(evo(scoreAverage(sc) { it.recovery }, scoreAverage(psc) { it.recovery })).append(". ")
            // This finds the lowest recovery score and its date. On a tie, minByOrNull keeps the
            // earliest entry in sc order, and the same rule applies to the highest below.
            sc.mapNotNull { s -> s.recovery?.let { s.date to it } }.minByOrNull { it.second }
                ?.let { append("Jour le plus bas : ").append(it.first).append(" (").append(it.second).append("). ") }
            sc.mapNotNull { s -> s.recovery?.let { s.date to it } }.maxByOrNull { it.second }
                ?.let { append("Jour le plus haut : ").append(it.first).append(" (").append(it.second).append("). ") }
            // Stress compares only if the previous period has stress values. The day count shown
            // is the number of current days with a value.
            val st = d.mapNotNull { it.stressAvg?.toDouble() }
            if (st.isNotEmpty()) append("Stress moyen de la journée : ")
                .append(evo(st.average(), p.mapNotNull { it.stressAvg?.toDouble() }.takeIf { it.isNotEmpty() }?.average())).append(" sur 100 (").append(st.size).append(" jours).")
            else append("Pas de mesure de stress sur la période.")
        }

        // ACTIVITY
        out[ReportSection.ACTIVITY] = buildString {
            // Workouts from all days of each period are pooled, so counts and minutes are totals,
            // not daily averages.
            val ws = d.flatMap { it.workouts }
            val wsP = p.flatMap { it.workouts }
            append("Séances : ").append(ws.size).append(" (période précédente ").append(wsP.size).append("), ")
                .append(ws.sumOf { it.minutes }).append(" min au total (avant : ").append(wsP.sumOf { it.minutes }).append(" min). ")
            if (ws.isNotEmpty()) {
                // Types are ranked by number of sessions, and each shows its count and total
                // minutes.
                append("Par type : ").append(ws.groupBy { it.typeLabel }.entries.sortedByDescending { it.value.size }
                    .joinToString("; ") { "${it.key} ${it.value.size}× ${it.value.sumOf { w -> w.minutes }} min" }).append(". ")
            }
            // Zone minutes are summed per index over the window. Indexes past 5 are ignored, and a
            // shorter array only adds to its own indexes.
            val zs = d.fold(DoubleArray(6)) { acc, day ->
                day.zoneMinutes.forEachIndexed { idx, m -> if (idx < 6) acc[idx] += m }
                acc
            }
            // Zones 0 and 1 count toward the non-zero test but are not printed. Only 2+3 and 4+5
            // appear.
            if (zs.sum() > 0) {
                append("Minutes en zones 2-3 : ").append(F.n0(zs[2] + zs[3])).append(", zones 4-5 : ")
                    .append(F.n0(zs[4] + zs[5])).append(". ")
            }
            // Steps are averaged over days that have a step count, for both periods.
            append("Pas par jour : ").append(evo(avg(d.mapNotNull { it.steps?.toDouble() }), avg(p.mapNotNull { it.steps?.toDouble() }))).append(". ")
            append("Effort moyen : ").append(evo(scoreAverage(sc) { it.effort }, scoreAverage(psc) { it.effort })).append(".")
        }

        // JOURNAL : chaque item compté depuis sa propre date de départ.
        out[ReportSection.JOURNAL] = journalFacts(i)

        return out
    }

    /**
     * Returns null when no day in the list has the selected score.
     */
    private fun scoreAverage(l: List<DayScores>, f: (DayScores) -> Int?): Double? =
        avg(l.mapNotNull(f).map { it.toDouble() })

    // ── Le journal sur la période ──

    fun journalFacts(i: Input): String {
        // The journal start is the later of the window start and the account opening date. The
        // early return covers an account opened after the window and a journal with neither
        // non-zero entries nor default-no items.
        val anchor = i.journalSince
        val since = maxOf(i.window.start, anchor.account)
        if (since > i.window.endInclusive || (i.entries.none { it.value != 0 } && i.alwaysNo.isEmpty())) {
            return "Rien de noté dans le journal sur la période."
        }
        // The ISO date strings from a to the window end, compared with entry dates as strings. The
        // set is empty when a is after the window end.
        fun daysFrom(a: LocalDate) = generateSequence(a) { it.plusDays(1) }
            .takeWhile { it <= i.window.endInclusive }.map { it.toString() }.toSet()
        val base = daysFrom(since)
        // Hidden and AUTO items are skipped. Each remaining item yields a sentence and a weight;
        // lines are sorted by weight in descending order and the first 16 are kept.
        val lines = i.defs.filter { !it.hidden && it.kind != "AUTO" }.mapNotNull { d ->
            val a = maxOf(since, anchor.forId(d.id))
            // The shared day set is reused when the item starts with the journal, so the sequence
            // is not rebuilt.
            val days = if (a == since) base else daysFrom(a)
            // Any non-zero value counts as an answer, negative ones included.
            val yes = i.entries.filter { it.defId == d.id && it.date in days && it.value != 0 }
            // The "added on" note appears only when the item started later than the journal.
            val entered = if (a > since) ", ajoutée le $a" else ""
            // Order matters here. A default-no TRI item is listed even with no answers, because it
            // is tested before the empty check; its weight is every day since its start.
            when {
                // Oui/non d'office : un jour sans réponse compte comme un non, sur tous les
                // jours depuis la date de départ de l'item.
                d.kind == "TRI" && i.alwaysNo.contains(d.id) && days.isNotEmpty() ->
                    "${d.label} : oui ${yes.count { it.value > 0 }} jour(s) sur ${days.size} (non d'office les jours sans réponse$entered)" to days.size
                // Other items with no non-zero entry in their days produce no line.
                yes.isEmpty() -> null
                // For TRI items, positive values are yeses, out of all answered days, since
                // negative values count as no.
                d.kind == "TRI" -> "${d.label} : oui ${yes.count { it.value > 0 }} jour(s) sur ${yes.size} renseigné(s)$entered" to yes.size
                else -> "${d.label} : moyenne ${F.n1(yes.map { it.value.toDouble() }.average())}${d.unit?.let { " $it" }.orEmpty()} (${yes.size} jour(s)$entered)" to yes.size
            }
        }.sortedByDescending { it.second }.take(16).map { it.first }
        // Every item may have been filtered out even though entries exist.
        if (lines.isEmpty()) return "Rien de noté dans le journal sur la période."
        // This counts distinct dates with any non-zero entry, across all items including hidden
        // and AUTO ones, within the journal days.
        val answeredBase = i.entries.filter { it.date in base && it.value != 0 }.map { it.date }.toSet().size
        // When the account opened inside the window, the sentence names that date as the journal
        // start.
        return if (since > i.window.start)
            "Journal tenu depuis le $since (début du compte) : rempli $answeredBase jour(s) sur ${base.size}. " +
                lines.joinToString(". ") + "."
        else "Journal rempli $answeredBase jour(s) sur ${base.size}. " + lines.joinToString(". ") + "."
    }

    // Statuts déclarés (hors actif) qui chevauchent la période.
    fun statusFacts(i: Input, zone: ZoneId = ZoneId.systemDefault()): String? {
        // The window becomes a half-open span of milliseconds, from the first day's start to the
        // start of the day after the last day, in the given zone.
        val startMs = i.window.start.atStartOfDay(zone).toInstant().toEpochMilli()
        val endMs = i.window.endInclusive.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
        // ACTIVE periods are excluded. A period overlaps when it starts before the span ends and
        // ends after it starts; a period with no end is treated as lasting forever.
        val hits = i.state.statusPeriods.filter { it.kind != StatusKind.ACTIVE &&
            it.start < endMs && (it.end ?: Long.MAX_VALUE) > startMs }
        if (hits.isEmpty()) return null
        return "Statuts déclarés sur la période : " + hits.joinToString("; ") { p ->
            val s = p.kind.label.lowercase()
            // Start dates are printed in the same zone as the window bounds.
            val d = ReportSchedule.dateOf(p.start, zone)
            // The end is treated as exclusive: one millisecond is subtracted so an end at exactly
            // midnight is dated to the previous day. An open period reads "à aujourd'hui".
            val e = p.end?.let { " au ${ReportSchedule.dateOf(it - 1, zone)}" } ?: " à aujourd'hui"
            "$s du $d$e"
        } + "."
    }

    // ── Long terme : moyenne par semaine (mois) ou par mois (année) ──

    fun breakdown(i: Input): String? {
        // The weekly case returns null from the whole function, not just from the when.
        val groups: List<Pair<String, List<DayMetrics>>> = when (i.period) {
            ReportPeriod.WEEK -> return null
            // The week index is the day offset from the window start divided by 7. Example: start
            // 1 Mar and date 15 Mar give 14 / 7 = 2, so the week is 15–21 Mar.
            ReportPeriod.MONTH -> {
                // semaine par semaine depuis le 1er jour de la fenêtre.
                i.days.groupBy { (it.localDate.toEpochDay() - i.window.start.toEpochDay()) / 7 }
                    .toSortedMap().map { (w, ds) ->
                        // La dernière semaine s'arrête à la fin de la fenêtre.
                        val s = i.window.start.plusDays(w * 7)
                        // The last week is cut at the window end, so it can be shorter than 7
                        // days.
                        val e = minOf(s.plusDays(6), i.window.endInclusive)
                        "Du $s au $e" to ds
                    }
            }
            // Calendar months are sorted chronologically and named in French.
            ReportPeriod.YEAR -> i.days.groupBy { YearMonth.from(it.localDate) }.toSortedMap().map { (ym, ds) ->
                "${ym.month.getDisplayName(TextStyle.FULL, Locale.FRENCH)} ${ym.year}" to ds
            }
        }
        // Sub-periods without data are dropped. Each row lists only the metrics that have values,
        // after its label and day count.
        val rows = groups.filter { (_, ds) -> ds.any { it.hasAnyData } }.map { (label, ds) ->
            listOf(
                "$label (${ds.count { it.hasAnyData }} j)",
                avg(ds.mapNotNull { it.sleep?.asleepMin?.toDouble() })?.let { "sommeil ${F.n0(it)} min" },
                avg(ds.mapNotNull { it.hrv })?.let { "VFC ${F.n0(it)} ms" },
                avg(ds.mapNotNull { it.restingHr })?.let { "FC repos ${F.n0(it)} bpm" },
                avg(ds.mapNotNull { it.steps?.toDouble() })?.let { "${F.n0(it)} pas/j" },
                ds.sumOf { it.workouts.size }.takeIf { it > 0 }?.let { "$it séance(s)" }
            ).filterNotNull().joinToString(", ")
        }
        // With fewer than two rows with data, no breakdown is returned.
        if (rows.size < 2) return null
        val what = if (i.period == ReportPeriod.YEAR) "Mois par mois" else "Semaine par semaine"
        return "$what : " + rows.joinToString(" ; ") + "."
    }

    // ── Validation de la réponse du modèle : tout ou rien ──

    private fun parseStr(j: JsonObject?, k: String, max: Int): String =
        j?.get(k)?.let { runCatching { it.jsonPrimitive.content }.getOrNull() }?.trim()?.take(max) ?: ""

    /**
     * The result is all or nothing. A section key that is missing or not an object, or a blank
     * title, makes parse return null, because the return inside map's lambda leaves parse itself.
     */
    fun parse(
        o: JsonObject,
        input: Input,
        freq: ReportFrequency,
        facts: Map<ReportSection, String>,
        now: Long
    ): HealthReport? {
        val sections = ReportSection.entries.map { sec ->
            val j = runCatching { o[sec.key]?.jsonObject }.getOrNull() ?: return null
            // The title is trimmed and cut to 90 characters before the blank check.
            val headline = parseStr(j, "titre", 90)
            if (headline.isBlank()) return null
            // The detail is cut to 600 characters and the question to 140, with a default
            // question. The trend must be one of three words or it becomes "stable". The section's
            // facts are attached unchanged.
            HealthReport.Section(
                sec.key,
                headline,
                parseStr(j, "detail", 600),
                parseStr(j, "question", 140).ifBlank {
                    "Que me conseilles-tu pour ${sec.label.lowercase()} ?"
                },
                parseStr(j, "tendance", 20).let { if (it in setOf("bien", "stable", "a_surveiller")) it else "stable" },
                facts[sec].orEmpty()
            )
        }
        // The opening is cut to 200 characters and falls back to a default text. This passes true
        // where fallback passes false.
        return HealthReport(
            now,
            input.window.start.toString(),
            input.window.endInclusive.toString(),
            freq.name,
            parseStr(o, "ouverture", 200).ifBlank { "Ton bilan ${input.period.of}." },
            sections,
            true,
            input.period.name
        )
    }

    /** Repli sans IA : les chiffres bruts, mêmes sections. */
    fun fallback(input: Input, freq: ReportFrequency, now: Long = System.currentTimeMillis()): HealthReport {
        // The facts are built here from the input rather than received, so they follow the current
        // Input.
        val facts = build(input)
        // Only the BIO_AGE title changes, depending on whether an age exists.
        val ageLabel = input.bioNow?.result?.age?.let { "${F.n1(it)} ans d'âge biologique" }
            ?: "Âge biologique en attente"
        // getValue below throws if a ReportSection entry has no title in this map.
        val titles = mapOf(
            ReportSection.GLOBAL to "Tes grandes tendances",
            ReportSection.BIO_AGE to ageLabel,
            ReportSection.BODY to "Ta composition",
            ReportSection.SLEEP to "Tes nuits",
            ReportSection.RECOVERY to "Ta récupération",
            ReportSection.ACTIVITY to "Tes séances",
            ReportSection.JOURNAL to "Tes habitudes"
        )
        return HealthReport(
            now,
            input.window.start.toString(),
            input.window.endInclusive.toString(),
            freq.name,
            "Voici tes chiffres de la période. Active Halyn pour un bilan commenté.",
            ReportSection.entries.map {
                // The detail is the facts cut to 600 characters, while the full facts text is kept
                // as the last argument. The question is the default one and the trend is always
                // "stable".
                HealthReport.Section(
                    it.key,
                    titles.getValue(it),
                    facts[it].orEmpty().take(600),
                    "Que me conseilles-tu pour ${it.label.lowercase()} ?",
                    "stable",
                    facts[it] ?: ""
                )
            },
            false,
            input.period.name
        )
    }
}
