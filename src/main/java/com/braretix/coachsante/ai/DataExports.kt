/*
 * Builds health and training reports from one Input snapshot for two audiences, a doctor and a
 * coach, and renders them as text, PDF or semicolon-separated CSV. collect gathers the snapshot on
 * a background dispatcher. doc picks doctorDoc or coachDoc, and each assembles a ReportDoc made of
 * sections with KPIs, charts, tables and lines. write turns that document into text or a PDF file,
 * or skips it for CSV and calls dailyCsv or coachCsv instead. Both reports read the same window of
 * inWindow days and dates between from and to inclusive, and timestamps become dates in the
 * device's default zone.
 */
package com.braretix.coachsante.ai

import android.content.Context
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.bio.BloodMarker
import com.braretix.coachsante.bio.BloodTest
import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.data.db.JournalDefEntity
import com.braretix.coachsante.data.db.JournalEntryEntity
import com.braretix.coachsante.data.prefs.Profile
import com.braretix.coachsante.data.prefs.Sex
import com.braretix.coachsante.journal.Cycle
import com.braretix.coachsante.journal.JournalSince
import com.braretix.coachsante.scoring.DayMetrics
import com.braretix.coachsante.scoring.StatusKind
import com.braretix.coachsante.strength.SessionExercise
import com.braretix.coachsante.strength.SetState
import com.braretix.coachsante.strength.WorkoutSession
import com.braretix.coachsante.ui.F
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.Period
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.sqrt

/**
 * Bilans par destinataire.
 *
 *  - [Audience.DOCTOR] : synthèse clinique. Moyennes, bornes, tendances,
 *    sans plan de séance ni conseil.
 *  - [Audience.COACH] : l'entraînement séance par séance, série par série,
 *    avec la récupération du matin et le sommeil.
 *
 * Rendus : PDF et texte plat depuis le même [ReportDoc], CSV ligne par ligne.
 */
object DataExports {

    /**
     * Snapshot that every report reads. from and to bound the window inclusively, and today stamps
     * the document and anchors the age and cycle calculations.
     */
    data class Input(
        val state: HealthState,
        val days: List<DayMetrics>,
        val from: LocalDate,
        val to: LocalDate,
        val today: LocalDate,
        val profile: Profile,
        val sessions: List<WorkoutSession>,
        val defs: List<JournalDefEntity>,
        val entries: List<JournalEntryEntity>,
        /** Début du compte dans l'app : avant, le journal ne sait rien. */
        val since: JournalSince?,
        /** Habitudes actives, donc présumées non quand rien n'est coché. */
        val alwaysNo: Set<String>,
        /** Traitements / conditions déclarés : pour le médecin. */
        val medical: List<String> = emptyList(),
        /** Prises de sang saisies soi-même dans l'app. */
        val blood: List<BloodTest> = emptyList(),
        /** Appareils de santé reliés. */
        val devices: List<String> = emptyList(),
    ) {
        /**
         * Recomputed on every access, so repeated use filters days again each time. It keeps only
         * days whose localDate lies between from and to inclusive.
         */
        val inWindow get() = days.filter { it.localDate in from..to }
        /**
         * Every calendar day from from through to, one entry per day whether measured or not. It
         * is empty when from is after to.
         */
        val dates: List<LocalDate>
            get() = generateSequence(from) { it.plusDays(1) }.takeWhile { !it.isAfter(to) }.toList()
    }

    enum class Audience(val label: String) {
        DOCTOR("Médecin"), COACH("Coach sportif")
    }

    enum class Format(val label: String, val ext: String) {
        PDF("PDF", "pdf"), CSV("CSV (Excel)", "csv"), TEXT("Texte", "txt")
    }

    /** Json tolérant aux clés inconnues. */
    internal val cacheJson = Json { ignoreUnknownKeys = true }

    /**
     * Read on each call, so a change to the device time zone shows up in later conversions.
     */
    val zone: ZoneId get() = ZoneId.systemDefault()
    /**
     * Converts epoch milliseconds to the calendar date in the default zone. Session, status-period
     * and long-term timestamps all pass through here.
     */
    fun date(ms: Long): LocalDate = Instant.ofEpochMilli(ms).atZone(zone).toLocalDate()

    /** Rassemble tout hors du thread principal. */
    suspend fun collect(c: AppContainer, days: Int, today: LocalDate = LocalDate.now()): Input =
        withContext(Dispatchers.Default) { DataExportsCollectLambda(c, today, days)() }

    /** Le document du destinataire choisi. */
    fun doc(audience: Audience, i: Input): ReportDoc =
        if (audience == Audience.DOCTOR) doctorDoc(i) else coachDoc(i)

    /**
     * TEXT rend le texte du bilan ; CSV et PDF l'écrivent dans un fichier
     * et en rendent le chemin.
     */
    fun write(ctx: Context, audience: Audience, format: Format, i: Input): String {
        // The stem names the audience and the inclusive window, so exports for the same audience
        // and range get the same stem.
        val stem = (if (audience == Audience.DOCTOR) "Bilan_sante" else "Bilan_sportif") +
            "_" + i.from + "_" + i.to
        return when (format) {
            // TEXT returns the report text itself rather than a path, so the caller must know
            // which format it asked for.
            Format.TEXT -> doc(audience, i).toText()
            // CSV does not go through ReportDoc. The doctor gets one row per day, and the coach
            // gets one row per watch workout and one per strength set.
            Format.CSV -> Exports.write(
                ctx.filesDir, "csv", stem,
                if (audience == Audience.DOCTOR) dailyCsv(i) else coachCsv(i)
            )
            // PDF renders the same ReportDoc the text format would, into the file Exports.target
            // picks under filesDir. The returned path is the "exports/" prefix plus that file's
            // name.
            Format.PDF -> {
                val f = Exports.target(ctx.filesDir, stem, "pdf")
                ReportPdf.write(ctx, doc(audience, i), f)
                "exports/" + f.name
            }
        }
    }

    // ── chiffres ───────────────────────────────────────────────────────

    private fun avg(l: List<Double>): Double? = if (l.isEmpty()) null else l.average()

    /**
     * Sample standard deviation, dividing by n − 1. It returns null below three values, so no
     * spread is shown from one or two nights. Example: 1, 2, 3 give a mean of 2, squared
     * deviations summing to 2, divided by 2, square root 1.
     */
    private fun sd(l: List<Double>): Double? {
        if (l.size < 3) return null
        val m = l.average()
        return sqrt(l.sumOf { (it - m) * (it - m) } / (l.size - 1))
    }

    /** Une heure locale en minutes, ramenée entre 0 et 1439. */
    private fun clock(m: Double): String = F.clock(((Math.round(m).toInt() % 1440) + 1440) % 1440)

    /**
     * Moyenne d'horaires de coucher sans le piège de minuit : on décale
     * de 12 h, où 23 h et 1 h sont proches.
     */
    private fun meanNight(min: List<Int>): Double? {
        // With no times there is no mean, and the caller then drops the KPI through its let.
        if (min.isEmpty()) return null
        // Shifts each minute-of-day by 720 modulo 1440 so times on both sides of midnight land
        // near the middle of the range. Example: 23:00 is 1380 and 01:00 is 60. Shifted, they
        // become 660 and 780, which average 720, where a plain average would give noon.
        val m = min.map { ((it + 720) % 1440).toDouble() }.average()
        // Undoing the shift can give zero, a negative value or one past the day; here it gives 0,
        // meaning midnight. clock wraps any result back into 0–1439, so −30 becomes 1410, or
        // 23:30.
        return m - 720.0
    }

    /**
     * Adds "s" only when n is above one, so zero stays singular. That is why count replaces zero
     * with "aucun" or "aucune".
     */
    private fun plural(n: Int, w: String) = "$n $w" + if (n > 1) "s" else ""

    /** Ne pas annoncer le singulier d'un zéro : « aucune nuit », « aucun jour ». */
    private fun count(n: Int, w: String, fem: Boolean) =
        if (n == 0) "${if (fem) "aucune" else "aucun"} $w" else plural(n, w)

    /** « début 60 → fin 52 » : moyenne de la première moitié, puis de la seconde. */
    private fun halves(days: List<DayMetrics>, f: (DayMetrics) -> Double?, fmt: (Double) -> String): String? {
        // Only non-null values count, kept in day order, so gaps in measurement move the split
        // point between halves.
        val v = days.mapNotNull(f)
        // Under eight readings, each half would rest on three or fewer values. Returning null lets
        // callers fall back to showing the min and max.
        if (v.size < 8) return null
        // With an odd count the later half gets the extra value: nine readings split into four and
        // five.
        val k = v.size / 2
        return "début ${fmt(v.take(k).average())} → fin ${fmt(v.drop(k).average())}"
    }

    // ── matière commune ────────────────────────────────────────────────

    private val dayFmt = DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.FRENCH)
    private val dmFmt = DateTimeFormatter.ofPattern("d MMMM", Locale.FRENCH)
    /**
     * Abbreviated French weekday and month. Callers capitalise the first letter with
     * replaceFirstChar for table rows and titles.
     */
    private val shortFmt = DateTimeFormatter.ofPattern("EEE d MMM", Locale.FRENCH)
    private val axisFmt = DateTimeFormatter.ofPattern("d MMM", Locale.FRENCH)

    /** Une série bout à bout, des trous restant des « pas de mesure ». */
    private fun series(i: Input, f: (DayMetrics) -> Double?): List<Double?> {
        // If inWindow held two entries for the same date, associateBy keeps the last one.
        val byDate = i.inWindow.associateBy { it.localDate }
        // There is one slot per calendar day, so charts keep their time spacing. A missing day and
        // a null metric both give null.
        return i.dates.map { byDate[it]?.let(f) }
    }

    private fun chart(
        i: Input, label: String, bars: Boolean = false,
        ref: Double? = null, refLabel: String? = null,
        accent: ReportDoc.Accent? = null, fmt: (Double) -> String = { F.n0(it) },
        f: (DayMetrics) -> Double?,
    ): ReportDoc.Chart? {
        // A chart needs at least three measured days. Otherwise it returns null, and listOfNotNull
        // drops it from its section.
        val v = series(i, f)
        if (v.count { it != null } < 3) return null
        return ReportDoc.Chart(
            label, v, axisFmt.format(i.from), axisFmt.format(i.to),
            bars, ref, refLabel, fmt, accent
        )
    }

    private fun period(i: Input): String {
        // When both ends fall in the same year, the start omits the year and only the end date
        // carries it.
        val sameYear = i.from.year == i.to.year
        return "Du " + (if (sameYear) dmFmt else dayFmt).format(i.from) +
            " au " + dayFmt.format(i.to)
    }

    // ── Bilan MÉDECIN ──────────────────────────────────────────────────

    fun doctorDoc(i: Input): ReportDoc {
        val p = i.profile
        // Every doctor statistic below reads this filtered list, so days outside the window never
        // reach the averages or counts.
        val d = i.inWindow
        val sections = mutableListOf<ReportDoc.Section>()

        // Profil : âge, sexe et taille ne sont pas toujours renseignés.
        // On le dit au lieu d'inventer.
        sections += ReportDoc.Section(
            title = "Profil", accent = ReportDoc.Accent.NEUTRAL, kpis = listOfNotNull(
                (p.birthDate?.let { Period.between(LocalDate.parse(it), i.today).years } ?: p.age)
                    ?.let { ReportDoc.Kpi("Âge", "$it", "ans") },
                p.sex.takeIf { it != Sex.UNSPECIFIED }?.let { ReportDoc.Kpi("Sexe", it.label) },
                (p.heightCm?.toDouble() ?: i.state.longTerm.lastHeight?.value)
                    ?.let { ReportDoc.Kpi("Taille", F.n0(it), "cm") },
                (p.weightKgManual ?: i.state.longTerm.lastWeight?.value)
                    ?.let { ReportDoc.Kpi("Poids", F.n1(it), "kg") },
                run {
                    // Weight and height fall back from the manual profile to the last long-term
                    // measurement, in the same order as the Poids and Taille KPIs above. The BMI
                    // therefore matches the figures shown beside it.
                    val w = p.weightKgManual ?: i.state.longTerm.lastWeight?.value
                    val h = p.heightCm?.toDouble() ?: i.state.longTerm.lastHeight?.value
                    if (w != null && h != null)
                        // BMI is weight divided by height in metres squared: 70 kg and 175 cm give
                        // 70 / 3.0625 ≈ 22.86.
                        ReportDoc.Kpi("IMC", F.n1(w / (h / 100 * (h / 100))))
                    else null
                },
            ).ifEmpty {
                // When nothing at all is known, the section still appears with a prompt to fill in
                // the profile instead of vanishing.
                listOf(ReportDoc.Kpi("Profil", "—", sub = "Âge, sexe et taille à renseigner dans l'app"))
            }
        )
        // Declared treatments appear only when the list is non-empty, with a note that they come
        // unchecked from the person.
        if (i.medical.isNotEmpty()) sections += ReportDoc.Section(
            title = "Traitements et antécédents déclarés",
            accent = ReportDoc.Accent.NEUTRAL,
            lines = i.medical, note = "Déclarés par la personne dans l'app, non vérifiés."
        )

        // Sommeil
        val nights = d.mapNotNull { it.sleep }
        // With no measured night, the Sommeil section still appears with an explicit line, so the
        // reader sees the gap rather than a missing heading.
        if (nights.isEmpty()) sections += ReportDoc.Section(
            "Sommeil", ReportDoc.Accent.SLEEP,
            lines = listOf("Aucune nuit mesurée sur la période.")
        )
        else {
            // dur is non-empty in this branch, so the average, min and max below always have
            // values to work on.
            val dur = nights.map { it.asleepMin.toDouble() }
            // A negative onset marks an unknown time and is dropped before averaging and before
            // the spread.
            val on = nights.mapNotNull { it.onsetLocalMin.takeIf { m -> m >= 0 } }
            // The onset spread uses the same +720 shift as meanNight, so nights at 23:30 and 00:30
            // differ by 60 minutes rather than 1380. The summary line counts nights under 360
            // minutes, which is six hours.
            sections += ReportDoc.Section(
                title = "Sommeil", accent = ReportDoc.Accent.SLEEP,
                kpis = listOfNotNull(
                    ReportDoc.Kpi(
                        "Durée moyenne", F.hm(dur.average().toInt()),
                        sub = "min ${F.hm(dur.min().toInt())} · " +
                            "max ${F.hm(dur.max().toInt())}"
                    ),
                    meanNight(on)?.let { mean ->
                        ReportDoc.Kpi(
                            "Endormissement", clock(mean),
                            sub = sd(on.map { ((it + 720) % 1440).toDouble() })
                                ?.let { "± ${F.n0(it)} min selon les nuits" }
                        )
                    },
                    meanNight(nights.mapNotNull { it.wakeLocalMin.takeIf { m -> m >= 0 } })
                        ?.let { ReportDoc.Kpi("Réveil", clock(it)) },
                    avg(nights.map { it.efficiency * 100.0 })?.let { eff ->
                        ReportDoc.Kpi(
                            "Efficacité", F.n0(eff), "%",
                            avg(nights.map { it.latencyMin.toDouble() })?.let {
                                "endormi en ${F.n0(it)} min en moyenne"
                            }
                        )
                    },
                ),
                charts = listOfNotNull(
                    chart(i, "Sommeil par nuit", ref = 7.0, refLabel = "7 h",
                        fmt = { F.hm((60.0 * it).toInt()) }) { it.sleep?.let { s -> s.asleepMin / 60.0 } }
                ),
                lines = listOfNotNull(
                    "${plural(nights.size, "nuit")} mesurée${if (nights.size > 1) "s" else ""} sur ${d.size} jours ; " +
                        "${count(nights.count { it.asleepMin < 360 }, "nuit", true)} de moins de 6 h",
                    avg(nights.mapNotNull { it.deepMin?.toDouble() })?.let { deep ->
                        "Sommeil profond ${F.n0(deep)} min et paradoxal " +
                            "${avg(nights.mapNotNull { it.remMin?.toDouble() })?.let { F.n0(it) } ?: "—"} " +
                            "min par nuit en moyenne"
                    },
                    d.mapNotNull { it.breathingDisturbances }.takeIf { it.isNotEmpty() }
                        ?.let {
                            "Troubles respiratoires nocturnes mesurés par la montre : " +
                                "${F.n1(it.average())} en moyenne"
                        },
                    d.count { it.sleepApneaSign == true }.takeIf { it > 0 }
                        ?.let { "Signes d'apnée signalés par la montre : " + plural(it, "nuit") },
                )
            )
        }

        // Cœur
        val hr = d.mapNotNull { it.restingHr }
        // Both lists skip days without a reading. Their min and max are read only after avg has
        // found values, so neither list is empty at that point.
        val hrv = d.mapNotNull { it.hrv }
        // The heart section is always added, even with no data. In that case its KPI, chart and
        // line lists may all be empty.
        sections += ReportDoc.Section(
            title = "Cœur", accent = ReportDoc.Accent.HEART,
            kpis = listOfNotNull(
                avg(hr)?.let {
                    // The sub-label prefers a first-half versus second-half trend and falls back
                    // to the min–max range when fewer than eight readings exist.
                    ReportDoc.Kpi(
                        "FC au repos", F.n0(it), "bpm",
                        halves(d, { m -> m.restingHr }) { v -> F.n0(v) }
                            ?: "min ${F.n0(hr.min())} · max ${F.n0(hr.max())}"
                    )
                },
                avg(d.mapNotNull { it.sleep?.hrLow30 })
                    ?.let { ReportDoc.Kpi("FC la nuit", F.n0(it), "bpm", "la plus basse, moyenne") },
                avg(hrv)?.let {
                    // HRV uses the same choice between trend and range as resting heart rate.
                    ReportDoc.Kpi(
                        "VFC", F.n0(it), "ms",
                        halves(d, { m -> m.hrv }) { v -> F.n0(v) }
                            ?: "min ${F.n0(hrv.min())} · max ${F.n0(hrv.max())}"
                    )
                },
                avg(d.mapNotNull { it.hrDayMax })?.let {
                    // Averages each day's peak heart rate; it is not the highest value of the
                    // period.
                    ReportDoc.Kpi("FC max du jour", F.n0(it), "bpm", "moyenne des maximums")
                },
            ),
            charts = listOfNotNull(
                chart(i, "FC au repos (bpm)") { it.restingHr },
                chart(i, "VFC (ms)", accent = ReportDoc.Accent.RECOVERY) { it.hrv },
            ),
            lines = listOfNotNull(
                d.mapNotNull { it.afibBurdenPct }.takeIf { it.isNotEmpty() }?.let {
                    "Charge de fibrillation auriculaire (montre) : " +
                        "${F.n1(it.average())} % en moyenne"
                },
                d.flatMap { it.heartAlerts }.takeIf { it.isNotEmpty() }?.let { a ->
                    "Alertes cardiaques de la montre : " +
                        a.groupingBy { it }.eachCount().entries.joinToString(", ") { "${it.key} (${it.value})" }
                },
                d.mapNotNull { m -> m.bpSys?.let { s -> m.bpDia?.let { dia -> s to dia } } }.takeIf { it.isNotEmpty() }
                    ?.let { bp ->
                        "Tension : ${F.n0(bp.map { it.first }.average())}/" +
                            "${F.n0(bp.map { it.second }.average())} mmHg en moyenne (${plural(bp.size, "mesure")})"
                    },
            )
        )

        // Respiration, oxygène, température
        val spo2 = d.mapNotNull { it.spo2 }
        val resp = d.mapNotNull { it.respiratory }
        val temp = d.mapNotNull { it.skinTempDelta }
        // The section is added when any one of the three series has data. Each KPI then appears
        // only for its own non-empty series.
        if (spo2.isNotEmpty() || resp.isNotEmpty() || temp.isNotEmpty())
            sections += ReportDoc.Section(
                "Respiration, oxygène, température", ReportDoc.Accent.BODY,
                kpis = listOfNotNull(
                    avg(spo2)?.let {
                        // spo2.min() is reached only after avg found values, so the list holds at
                        // least one reading.
                        ReportDoc.Kpi(
                            "SpO2", F.n1(it), "%",
                            "min ${F.n1(spo2.min())} %"
                        )
                    },
                    avg(resp)?.let { ReportDoc.Kpi("Respiration", F.n1(it), "/min", "la nuit") },
                    avg(temp)?.let {
                        // A plus sign is prefixed for zero or positive deltas. The sub-label
                        // counts days with a wrist delta of +0.5 °C or more.
                        ReportDoc.Kpi(
                            "Température", (if (it >= 0) "+" else "") + F.n1(it), "°C",
                            "écart au poignet · ${count(temp.count { v -> v >= 0.5 }, "jour", false)} à +0,5 ou plus"
                        )
                    },
                ),
                charts = listOfNotNull(
                    chart(i, "Température du poignet (écart, °C)",
                        fmt = { F.n1(it) }) { it.skinTempDelta }
                ),
            )

        // Activité physique. Les minutes soutenues portent le repère OMS.
        val weeks = (d.size / 7.0).coerceAtLeast(1.0)
        // drop(2) skips the first two zone entries of each day and sums the rest, and the total is
        // divided by weeks. weeks is days / 7, floored at 1. Example: 14 days with 300 such
        // minutes give 150 min per week. A 3-day window divides by 1, not by 3/7.
        val moderate = d.sumOf { it.zoneMinutes.drop(2).sum() } / weeks
        // Always added. The steps and VO2 max KPIs drop out when missing, while the
        // sustained-activity and sessions KPIs always show, possibly as zero.
        sections += ReportDoc.Section(
            title = "Activité physique", accent = ReportDoc.Accent.ACTIVITY,
            kpis = listOfNotNull(
                avg(d.mapNotNull { it.steps?.toDouble() })
                    ?.let { ReportDoc.Kpi("Pas par jour", F.n0(it)) },
                ReportDoc.Kpi(
                    "Activité soutenue", F.n0(moderate), "min/sem",
                    "FC en zones 2 à 5 · repère OMS 150 min"
                ),
                ReportDoc.Kpi(
                    "Séances", F.n1(d.sumOf { it.workouts.size } / weeks), "/sem",
                    "${d.sumOf { it.workouts.size }} sur la période"
                ),
                i.state.longTerm.vo2max.lastOrNull()
                    ?.let { ReportDoc.Kpi("VO2 max", F.n1(it.second), sub = "estimé par la montre") },
            ),
            charts = listOfNotNull(chart(i, "Pas par jour", bars = true) { it.steps?.toDouble() }),
        )

        // Poids et composition sur la période.
        val lt = i.state.longTerm
        // inP keeps long-term points whose date falls in the window, in list order. The first and
        // last of that list supply the start → end trend below.
        val w = inP(i, lt.weight)
        val fat = inP(i, lt.bodyFat)
        // Either weight or body-fat data is enough to add the section.
        if (w.isNotEmpty() || fat.isNotEmpty()) sections += ReportDoc.Section(
            "Poids et composition", ReportDoc.Accent.BODY,
            kpis = listOfNotNull(
                w.lastOrNull()?.let {
                    // The start → end sub-label needs at least two weight points. With one point,
                    // the KPI shows the value alone.
                    ReportDoc.Kpi(
                        "Poids", F.n1(it.second), "kg",
                        if (w.size >= 2) "${F.n1(w.first().second)} → " +
                            "${F.n1(w.last().second)} kg" else null
                    )
                },
                fat.lastOrNull()?.let {
                    // Body fat follows the same rule: a trend only from two points on.
                    ReportDoc.Kpi(
                        "Masse grasse", F.n1(it.second), "%",
                        if (fat.size >= 2) "${F.n1(fat.first().second)} → " +
                            "${F.n1(fat.last().second)} %" else null
                    )
                },
                inP(i, lt.leanMass).lastOrNull()
                    ?.let { ReportDoc.Kpi("Masse maigre", F.n1(it.second), "kg") },
            )
        )

        // Périodes déclarées (hors statut actif) qui touchent la période.
        val pauses = i.state.statusPeriods
            .filter { it.kind != StatusKind.ACTIVE && date(it.start) <= i.to &&
                (it.end == null || date(it.end - 1) >= i.from) }
        // The filter above keeps non-active periods that overlap the window: the start is on or
        // before to, and the end is open or its last millisecond (end − 1) is on or after from. As
        // a result, an end exactly at midnight closes the previous day. Open periods print as
        // running to today, and any note is quoted after the range.
        if (pauses.isNotEmpty()) sections += ReportDoc.Section(
            "Périodes déclarées", ReportDoc.Accent.NEUTRAL, lines = pauses.map { p ->
                val e = if (p.end == null) " à aujourd'hui" else " au ${dmFmt.format(date(p.end - 1))}"
                "${p.kind.label} du ${dmFmt.format(date(p.start))}$e" +
                    (p.note?.let { " (« $it »)" } ?: "")
            }
        )

        // Journal d'habitudes, borné au début du compte et de chaque habitude.
        journalTable(i)?.let { (t, note) ->
            sections += ReportDoc.Section(
                "Habitudes notées (journal)", ReportDoc.Accent.NEUTRAL,
                tables = listOf(t), note = note
            )
        }

        // Cycle, seulement si le suivi est activé.
        cycleSection(i)?.let { sections += it }

        // Une section par prise de sang saisie dans l'app
        for (b in i.blood) {
            // Every marker is tried in declared order. Markers without a value in this test are
            // skipped, so each table lists only what was entered.
            val rows = BloodMarker.entries.mapNotNull { m ->
                val v = b.value(m) ?: return@mapNotNull null
                listOf(m.label, "${F.n1(v)} ${m.unit}",
                    "${F.n1(m.refLow)} – ${F.n1(m.refHigh)}",
                    m.status(v))
            }
            // A date that fails to parse is printed as entered rather than losing the section.
            sections += ReportDoc.Section(
                "Prise de sang du ${runCatching { dayFmt.format(LocalDate.parse(b.date)) }.getOrDefault(b.date)}",
                ReportDoc.Accent.HEART,
                tables = listOf(ReportDoc.Table(
                    listOf("Marqueur", "Valeur", "Repères", ""), rows, listOf(3f, 1.4f, 1.6f, 0.9f)
                )),
                note = b.lab?.let { "Laboratoire : $it" }
            )
        }
        // Device names are printed one per line, exactly as given.
        if (i.devices.isNotEmpty()) sections += ReportDoc.Section(
            "Appareils de santé connectés", ReportDoc.Accent.NEUTRAL, lines = i.devices
        )

        // The title, intro and footer present the document as informative. who comes from the
        // profile's first name.
        return ReportDoc(
            title = "Bilan de santé", who = p.firstName, period = period(i),
            generated = "Généré par Halyn le ${dayFmt.format(i.today)}",
            intro = "Mesures d'une montre connectée, journal tenu dans l'app et saisies de " +
                "la personne. Document informatif : ce n'est ni un examen médical ni un " +
                "diagnostic, et les montres estiment ces valeurs.",
            sections = sections,
            footer = "Bilan informatif, pas un diagnostic · valeurs estimées par une montre connectée"
        )
    }

    /**
     * Filters (timestamp, value) pairs to the window through date(), keeping points on both the
     * from day and the to day.
     */
    private fun inP(i: Input, l: List<Pair<Long, Double>>) =
        l.filter { date(it.first) in i.from..i.to }

    /**
     * Tableau des habitudes oui/non : jours « oui » sur les jours notés, ou
     * sur tous les jours de la fenêtre pour les habitudes présumées non,
     * à partir du début du compte et de chaque habitude.
     */
    private fun journalTable(i: Input): Pair<ReportDoc.Table, String?>? {
        // Without a known account start, no journal table is produced at all.
        val since = i.since ?: return null
        // Days before the account existed are excluded. If the account starts after the window
        // ends, there is nothing to show.
        val acctFrom = maxOf(i.from, since.account)
        if (acctFrom > i.to) return null
        // Row holder for one habit: its yes days, the days it counts as asked, and the day
        // counting starts.
        data class J(val label: String, val yes: Int, val asked: Int, val from: LocalDate)
        // Only habits that are not hidden and whose kind is "TRI" enter the table.
        val rows = i.defs.filter { !it.hidden && it.kind == "TRI" }.mapNotNull { d ->
            val start = maxOf(acctFrom, since.forId(d.id))
            // Each habit starts at the later of the account start and its own start. A habit begun
            // after the window ends is skipped.
            if (start > i.to) return@mapNotNull null
            // Window days are kept as ISO strings from LocalDate.toString, so entry dates are
            // matched as text without parsing each entry.
            val window = generateSequence(start) { it.plusDays(1) }.takeWhile { it <= i.to }
                .map(LocalDate::toString).toSet()
            // Entries with value 0 are ignored. Positive values count as yes, and negative ones as
            // no.
            val note = i.entries.filter { it.defId == d.id && it.date in window && it.value != 0 }
            // For habits in alwaysNo, every window day counts as asked, since an unticked day
            // means no. Otherwise only days with an answer count. Example: ten days with three yes
            // and two no give 3 of 10 for an always-no habit, and 3 of 5 otherwise.
            J(d.label, note.count { it.value > 0 },
                if (d.id in i.alwaysNo) window.size else note.size, start)
        }.filter { it.asked > 0 }.sortedByDescending { it.yes }
        // Rows with nothing asked have been dropped and the rest sorted by yes days, highest
        // first. With no rows left, there is no section.
        if (rows.isEmpty()) return null
        // The Depuis column is filled only when a habit started after the window start. The note
        // appears only when the account itself began after the window start.
        return ReportDoc.Table(
            headers = listOf("Habitude", "Jours « oui »", "Sur", "Depuis"),
            rows = rows.map { r ->
                listOf(
                    r.label,
                    if (r.yes == 0) "aucun" else "${r.yes}",
                    "${r.asked} j",
                    if (r.from > i.from) dmFmt.format(r.from) else ""
                )
            },
            weights = listOf(3f, 1.2f, 0.8f, 1.2f)
        ) to (if (acctFrom > i.from)
            "Journal tenu depuis le ${dmFmt.format(acctFrom)} (début du compte) : " +
                "rien n'est connu avant." else null)
    }

    private fun cycleSection(i: Input): ReportDoc.Section? {
        // The cycle section appears only when cycle tracking is enabled in the profile.
        if (!i.profile.cycleTracking) return null
        // Cycle.info receives the set of dates with a positive "lib_period" entry; dates that fail
        // to parse are dropped. A null result yields a section saying that tracking is on but no
        // date was noted.
        val info = Cycle.info(
            i.entries.filter { it.defId == "lib_period" && it.value > 0 }
                .mapNotNull { runCatching { LocalDate.parse(it.date) }.getOrNull() }.toSet(),
            i.today
        ) ?: return ReportDoc.Section(
            "Cycle menstruel", ReportDoc.Accent.HEART,
            lines = listOf("Suivi activé, aucune date de règles notée.")
        )
        // Average cycle length and its unit show only when info.personal is true. Otherwise the
        // KPI shows a dash and notes that fewer than two cycles were recorded.
        return ReportDoc.Section(
            title = "Cycle menstruel", accent = ReportDoc.Accent.HEART,
            kpis = listOf(
                ReportDoc.Kpi("Dernières règles", dmFmt.format(info.lastStart),
                    sub = "durée habituelle ${info.periodLength} jours"),
                ReportDoc.Kpi(
                    "Cycle moyen", if (info.personal) "${info.avgLength}" else "—",
                    if (info.personal) "jours" else "",
                    if (info.personal) info.spread?.let { "écart entre cycles $it jours" }
                    else "moins de deux cycles notés"
                ),
            ),
            lines = listOfNotNull(info.lengths.takeIf { it.isNotEmpty() }?.let {
                "Durée des cycles notés : " + it.joinToString(", ") + " jours"
            })
        )
    }

    // ── Bilan COACH ────────────────────────────────────────────────────

    fun coachDoc(i: Input): ReportDoc {
        // Coach figures use the same window filter as the doctor report.
        val d = i.inWindow
        // Each watch workout stays paired with its day, so totals and tables can reach both the
        // workout and the day's date.
        val workouts = d.flatMap { m -> m.workouts.map { m to it } }
        // Body weight for volumeKg comes from the manual profile first, then from the last
        // measured weight. It may be null.
        val bw = i.profile.weightKgManual ?: i.state.longTerm.lastWeight?.value
        val sections = mutableListOf<ReportDoc.Section>()

        // The summary section is always present. Each KPI, each chart and the per-type line drop
        // out when their data is missing.
        sections += ReportDoc.Section(
            title = "Résumé", accent = ReportDoc.Accent.ACTIVITY,
            kpis = listOfNotNull(
                ReportDoc.Kpi(
                    "Séances", "${workouts.size}",
                    sub = F.hm(workouts.sumOf { it.second.minutes }) + " au total"
                ),
                i.sessions.takeIf { it.isNotEmpty() }?.let { s ->
                    ReportDoc.Kpi(
                        "Volume muscu", F.n0(s.sumOf { it.volumeKg(bw) }),
                        "kg", "${plural(s.size, "séance")} · ${s.sumOf { it.doneSets }} séries"
                    )
                },
                avg(d.mapNotNull { m -> i.state.score(m.localDate)?.recovery?.toDouble() })?.let {
                    // Recovery comes from the day's score in state, averaged over the days that
                    // have one.
                    ReportDoc.Kpi("Récupération", F.n0(it), "%", "moyenne du matin")
                },
                avg(d.mapNotNull { it.sleep?.asleepMin?.toDouble() })
                    ?.let { ReportDoc.Kpi("Sommeil", F.hm(it.toInt()), sub = "moyenne par nuit") },
                avg(d.mapNotNull { i.state.score(it.localDate)?.effort?.toDouble() })
                    ?.let { ReportDoc.Kpi("Effort moyen", F.n0(it), sub = "score de charge du jour") },
                avg(d.mapNotNull { it.restingHr })?.let {
                    ReportDoc.Kpi("FC au repos", F.n0(it), "bpm")
                },
                avg(d.mapNotNull { it.hrv })
                    ?.let { ReportDoc.Kpi("VFC", F.n0(it), "ms") },
                i.state.longTerm.vo2max.lastOrNull()
                    ?.let { ReportDoc.Kpi("VO2 max", F.n1(it.second)) },
            ),
            charts = listOfNotNull(
                chart(i, "Minutes d'entraînement par jour", bars = true) { m ->
                    m.workouts.sumOf { it.minutes }.toDouble()
                },
                chart(i, "Récupération du matin (%)", accent = ReportDoc.Accent.RECOVERY) { m ->
                    i.state.score(m.localDate)?.recovery?.toDouble()
                },
            ),
            lines = listOfNotNull(
                workouts.takeIf { it.isNotEmpty() }?.let { w ->
                    "Par type : " + w.groupBy { it.second.typeLabel }.entries
                        .sortedByDescending { it.value.size }
                        .joinToString(", ") {
                            "${it.key} ${it.value.size} (${F.hm(it.value.sumOf { p -> p.second.minutes })})"
                        }
                }
            )
        )

        // Semaine par semaine.
        val byWeek = d.groupBy { it.localDate.with(DayOfWeek.MONDAY) }
        // Days are grouped under the Monday of their Monday-to-Sunday week. toSortedMap then
        // orders the rows chronologically.
        sections += ReportDoc.Section(
            title = "Semaine par semaine", accent = ReportDoc.Accent.ACTIVITY,
            tables = listOf(
                ReportDoc.Table(
                    headers = listOf("Semaine", "Séances", "Durée", "Volume muscu", "Récup", "Sommeil"),
                    rows = byWeek.toSortedMap().map { (mon, den) ->
                        val w = den.flatMap { it.workouts }
                        // Strength sessions join a week through the Monday of their start date in
                        // the default zone, independently of which days were measured.
                        val s = i.sessions.filter { date(it.startedAt).with(DayOfWeek.MONDAY) == mon }
                        // Volume, recovery and sleep cells show a dash when the week has no
                        // matching data.
                        listOf(
                            "Sem. du ${dmFmt.format(mon)}",
                            "${w.size}",
                            F.hm(w.sumOf { it.minutes }),
                            if (s.isEmpty()) "—" else F.n0(s.sumOf { it.volumeKg(bw) }) + " kg",
                            avg(den.mapNotNull { m -> i.state.score(m.localDate)?.recovery?.toDouble() })
                                ?.let { F.n0(it) + " %" } ?: "—",
                            avg(den.mapNotNull { it.sleep?.asleepMin?.toDouble() })
                                ?.let { F.hm(it.toInt()) } ?: "—",
                        )
                    },
                    weights = listOf(1.8f, 0.9f, 1f, 1.3f, 0.9f, 1f)
                )
            )
        )

        // Une ligne par séance de la montre.
        if (workouts.isNotEmpty()) sections += ReportDoc.Section(
            title = "Séances de la montre", accent = ReportDoc.Accent.ACTIVITY,
            tables = listOf(
                ReportDoc.Table(
                    headers = listOf("Date", "Séance", "Durée", "FC moy / max", "Détail"),
                    rows = workouts.map { (m, w) ->
                        listOf(
                            shortFmt.format(m.localDate).replaceFirstChar { it.uppercase() } + " " + F.time(w.start),
                            w.typeLabel,
                            "${w.minutes} min",
                            listOfNotNull(w.avgHr?.let { F.n0(it) }, w.maxHr?.let { F.n0(it) })
                                .joinToString(" / ").ifEmpty { "—" },
                            listOfNotNull(
                                w.distanceM?.takeIf { it > 0 }?.let { F.n1(it / 1000) + " km" },
                                w.kcal?.let { F.n0(it) + " kcal" },
                                w.zoneMinutes.takeIf { it.sum() > 0 }?.let { z ->
                                    (1..5).filter { k -> (z.getOrElse(k) { 0.0 }) >= 0.5 }
                                        .joinToString(" ") { "Z$it ${F.n0(z.getOrElse(it) { 0.0 })}'" }
                                },
                            ).joinToString(" · ")
                        )
                    },
                    weights = listOf(1.5f, 1.3f, 0.8f, 1f, 2.6f)
                )
            )
        )

        // Musculation, série par série.
        if (i.sessions.isNotEmpty()) sections += ReportDoc.Section(
            title = "Musculation, série par série", accent = ReportDoc.Accent.BODY,
            tables = i.sessions.sortedBy { it.startedAt }.map { s ->
                ReportDoc.Table(
                    headers = listOf("Exercice", "Séries faites", "RIR"),
                    rows = s.exercises.map { e ->
                        listOf(
                            e.name, setsText(e),
                            e.sets.filter { it.state == SetState.DONE }.mapNotNull { it.rir }
                                .joinToString("/").ifEmpty { "—" }
                        )
                    },
                    weights = listOf(2.2f, 2.6f, 0.8f),
                    title = shortFmt.format(date(s.startedAt)).replaceFirstChar { it.uppercase() } +
                        " · " + s.name +
                        (i.state.score(date(s.startedAt))?.recovery?.let { " · récup $it %" } ?: "") +
                        (s.rpe?.let { " · ressenti $it/10" } ?: "")
                )
            }
        )

        // The coach document has an empty intro, and its sections keep the order in which they
        // were added above.
        return ReportDoc(
            title = "Bilan sportif", who = i.profile.firstName, period = period(i),
            generated = "Généré par Halyn le ${dayFmt.format(i.today)}", intro = "",
            sections = sections,
            footer = "Bilan sportif Halyn · séances de la montre et musculation notée dans l'app"
        )
    }

    /** « 3 × 5 @ 85 kg, 6 @ 87,5 kg » : les séries faites d'un exercice. */
    private fun setsText(e: SessionExercise): String {
        // Only sets marked DONE count. An exercise without any reads "aucune série faite".
        val done = e.sets.filter { it.state == SetState.DONE }
        if (done.isEmpty()) return "aucune série faite"
        // Les séries consécutives identiques sont regroupées (« 3 × 5 @ 85 kg »).
        val groups = done.map {
            // Timed sets show their seconds instead of reps, and a set with neither shows 0 reps.
            // The load is appended only when above zero, with a trailing ",0" removed so whole
            // loads print as "85 kg".
            val reps = it.seconds?.let { s -> "$s s" } ?: "${it.reps ?: 0}"
            reps + ((it.weight ?: 0.0).let { w ->
                if (w > 0) " @ " + F.n1(w).removeSuffix(",0") + " kg" else ""
            })
        }
        return groups.fold(mutableListOf<Pair<String, Int>>()) { acc, g ->
            if (acc.lastOrNull()?.first == g) acc[acc.size - 1] = g to (acc.last().second + 1)
            else acc += g to 1
            // Each step returns the same accumulator, because fold passes it on as the next step's
            // input.
            acc
        }.joinToString(", ") { (g, n) -> if (n > 1) "$n × $g" else g }
    }

    // ── CSV ────────────────────────────────────────────────────────────
    // Une ligne par jour (médecin), par séance ou par série (coach),
    // colonnes séparées par « ; ».

    fun dailyCsv(i: Input): String = buildString {
        // The header has fourteen columns, matched one to one by the fourteen values built for
        // each row below.
        append("Date;Sommeil (min);Endormissement;Réveil;FC repos;FC nuit min;VFC (ms);" +
            "SpO2 (%);Resp. (/min);Temp. poignet (écart °C);Pas;Minutes zones 2-5;Séances;Poids (kg)\n")
        // Rows come only from days present in inWindow, so a day without any metrics record
        // produces no row, while charts keep an empty slot for it.
        for (m in i.inWindow) {
            // Null values become empty cells, and negative onset or wake times are blanked too.
            // The zone column sums the same entries as the doctor's sustained-activity KPI.
            val s = m.sleep
            append(
                listOf(
                    m.date, s?.asleepMin?.toString(),
                    s?.onsetLocalMin?.takeIf { it >= 0 }?.let { F.clock(it) },
                    s?.wakeLocalMin?.takeIf { it >= 0 }?.let { F.clock(it) },
                    m.restingHr?.let { F.n0(it) },
                    s?.hrLow30?.let { F.n0(it) },
                    m.hrv?.let { F.n0(it) },
                    m.spo2?.let { F.n1(it) },
                    m.respiratory?.let { F.n1(it) },
                    m.skinTempDelta?.let { F.n1(it) },
                    m.steps?.toString(),
                    F.n0(m.zoneMinutes.drop(2).sum()),
                    m.workouts.size.toString(),
                    m.weightKg?.let { F.n1(it) },
                ).joinToString(";") { it ?: "" }
            ).append("\n")
        }
    }

    /**
     * Twenty columns shared by two kinds of row. Watch rows fill duration, heart rate, energy,
     * distance and zones. Strength rows fill session, exercise, set number, reps, load and RIR and
     * leave the watch columns empty.
     */
    fun coachCsv(i: Input): String = buildString {
        // Une ligne par séance de la montre, puis une par série de
        // musculation, avec la récupération du jour.
        append("Date;Heure;Type;Séance;Exercice;Série;Répétitions;Charge (kg);RIR;" +
            "Durée (min);FC moyenne;FC max;kcal;Distance (km);Z1;Z2;Z3;Z4;Z5;Récupération du jour (%)\n")
        // Watch rows come first, day by day, followed by every strength session in start order, so
        // the file as a whole is not sorted by date.
        for (m in i.inWindow) {
            // The day's recovery is looked up once and repeated on each of that day's workout
            // rows.
            val rec = i.state.score(m.localDate)?.recovery?.toString()
            for (w in m.workouts) {
                // Zone columns Z1 to Z5 read indexes 1 to 5, with 0 for a missing index. The
                // spread array always fills exactly five positions.
                row(
                    m.date, F.time(w.start), w.typeLabel, "Montre", "", "", "", "", "",
                    w.minutes.toString(), w.avgHr?.let { F.n0(it) },
                    w.maxHr?.let { F.n0(it) }, w.kcal?.let { F.n0(it) },
                    w.distanceM?.takeIf { it > 0 }?.let { F.n1(it / 1000) },
                    *(1..5).map { F.n0(w.zoneMinutes.getOrElse(it) { 0.0 }) }.toTypedArray(),
                    rec,
                )
            }
        }
        // Each session's date is taken in the default zone, and every set row repeats that day's
        // recovery.
        for (s in i.sessions.sortedBy { it.startedAt }) {
            val d = date(s.startedAt)
            for (e in s.exercises) {
                // n counts only DONE sets, so numbering runs 1, 2, 3 over completed sets, and
                // unfinished ones are neither printed nor counted.
                var n = 0
                for (set in e.sets.filter { it.state == SetState.DONE }) {
                    n++
                    row(
                        d.toString(), F.time(s.startedAt), "Musculation", s.name, e.name,
                        n.toString(), set.seconds?.let { "$it s" } ?: set.reps?.toString(),
                        set.weight?.let { F.n1(it) }, set.rir?.toString(),
                        "", "", "", "", "", "", "", "", "", "",
                        i.state.score(d)?.recovery?.toString(),
                    )
                }
            }
        }
    }

    /**
     * In each value, ";" is replaced by "," so a name containing the separator cannot shift the
     * columns. A null value becomes an empty cell.
     */
    private fun StringBuilder.row(vararg v: String?): StringBuilder =
        append(v.joinToString(";") { (it ?: "").replace(";", ",") }).append("\n")
}
