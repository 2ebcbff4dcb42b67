package com.braretix.coachsante.screen

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.roundToInt
import kotlin.random.Random

/**
 * Logique pure (JVM, aucun import Android) — toute la mécanique de mesure et de résumé.
 *
 * Définition de l'USAGE : le temps de premier plan des apps ∩ écran allumé, calculé par
 * `appSpans`/`usage` ci-dessous. Les apps système sont exclues, le lanceur est écarté du top des apps.
 *
 * Tous les calculs temporels reçoivent des instants (millis) et une ZoneId EXPLICITES.
 */
object ScreenLogic {

    const val MIN = 60_000L
    const val HOUR = 3_600_000L
    const val HOUR_BEFORE_THRESHOLD_MIN = 5
    const val WAKE_MARGIN_MIN = 10
    const val WAKE_MERGE_MIN = 5
    const val WAKE_MIN_MS = 15_000L

    val SYSTEM = setOf("com.android.systemui", "android")

    /** Lanceurs constructeurs connus. */
    private val KNOWN_LAUNCHERS = setOf(
        "com.google.android.apps.nexuslauncher",                       // Pixel
        "com.sec.android.app.launcher",                                // One UI (Galaxy)
        "com.miui.home",                                               // MIUI (Xiaomi)
        "com.oneplus.launcher", "com.huawei.android.launcher"
    )

    private val SCREEN_WORDS =
        Regex("(?i)(écran|ecran|téléphone|telephone|portable|smartphone|réseaux sociaux|scroll)")

    /**
     * Any package containing "launcher" in any case also counts.
     */
    fun isLauncher(pkg: String): Boolean =
        pkg.lowercase().contains("launcher") || pkg in KNOWN_LAUNCHERS

    // ─── Intervalles : l'unité de calcul ────────────────────────────────────────────

    /** Fusionne en intervalles disjoints ordonnés. `joinMs` > 0 fusionne aussi ceux séparés par
     *  ≤ joinMs (sessions réveil-de-nuit). */
    fun union(spans: List<Span>, joinMs: Long = 0): List<Span> {
        // Empty or inverted spans are dropped. A span touching the previous one (start equal to
        // end) is merged even with `joinMs` at 0.
        val sorted = spans.filter { it.end > it.start }.sortedBy { it.start }
        val out = mutableListOf<Span>()
        for (s in sorted) {
            val last = out.lastOrNull()
            if (last != null && s.start <= last.end + joinMs) {
                out[out.size - 1] = Span(last.start, maxOf(last.end, s.end))
            } else {
                out += s
            }
        }
        return out
    }

    /** Intersection de deux ensembles d'intervalles (chacun disjoint après union). */
    fun intersect(a: List<Span>, b: List<Span>): List<Span> {
        val ua = union(a)
        val ub = union(b)
        val out = mutableListOf<Span>()
        var i = 0
        var j = 0
        // Both lists are sorted and disjoint after union, so each step moves past whichever span
        // ends first. That span cannot overlap anything later in the other list, which keeps the
        // walk linear.
        while (i < ua.size && j < ub.size) {
            val s = maxOf(ua[i].start, ub[j].start)
            val e = minOf(ua[i].end, ub[j].end)
            if (e > s) out += Span(s, e)
            // On equal ends `j` advances. The next step then yields an empty overlap and advances
            // `i`, so nothing is emitted twice.
            if (ua[i].end < ub[j].end) i++ else j++
        }
        return out
    }

    /** Clippe les intervalles à [from; to]. */
    fun clip(spans: List<Span>, from: Long, to: Long): List<Span> {
        val out = mutableListOf<Span>()
        for (s in spans) {
            val a = maxOf(s.start, from)
            val b = minOf(s.end, to)
            if (b > a) out += Span(a, b)
        }
        return out
    }

    fun totalMs(spans: List<Span>): Long = union(spans).sumOf { it.ms }

    /**
     * Rounds to the nearest minute. Example: 29 999 ms gives 0 and 90 000 ms gives 2.
     */
    private fun minutes(ms: Long): Int = (ms / 60_000.0).roundToInt()

    // ─── Reconstruction des ensembles d'intervalles ─────────────────────────────────

    /** Intervalles où l'écran est allumé. Un SCREEN_OFF sans événement écran antérieur compte depuis
     *  `begin` ; un écran encore allumé à la fin court jusqu'à `end`. */
    fun screenOnSpans(events: List<ScreenEvent>, begin: Long, end: Long): List<Span> {
        val out = mutableListOf<Span>()
        var on: Long? = null
        var seen = false
        // An ON while already on keeps the earliest start. An OFF with no open ON is dropped once
        // any screen event has been seen, so a repeated OFF adds nothing. Only an OFF before the
        // first screen event is taken to mean the screen was on since `begin`.
        for (e in events.sortedBy { it.t }) when (e.kind) {
            ScreenEventKind.SCREEN_ON -> { if (on == null) on = e.t; seen = true }
            ScreenEventKind.SCREEN_OFF -> {
                val from = on ?: if (seen) null else begin
                if (from != null && e.t > from) out += Span(from, e.t)
                on = null; seen = true
            }
            else -> Unit
        }
        on?.let { if (end > it) out += Span(it, end) }
        return out
    }

    /** Intervalles de PREMIER PLAN par app. Attribution séquentielle (une seule app à la fois :
     *  une reprise ferme la précédente). L'extinction de l'écran coupe tout. Les apps système sont
     *  exclues. */
    fun appSpans(events: List<ScreenEvent>, end: Long): Map<String, List<Span>> {
        val out = HashMap<String, MutableList<Span>>()
        var cur: String? = null
        var since = 0L
        fun close(at: Long) {
            val p = cur ?: return
            if (at > since) out.getOrPut(p) { mutableListOf() } += Span(since, at)
            cur = null
        }
        for (e in events.sortedBy { it.t }) when (e.kind) {
            ScreenEventKind.APP_RESUMED -> {
                val p = e.pkg ?: continue
                // System packages are skipped without closing the current app, so its time keeps
                // running through them.
                if (p in SYSTEM) continue
                // A second resume of the current app does not reset `since`, so its span continues
                // unbroken. A resume of another app closes the current one at that instant.
                if (cur != p) { close(e.t); cur = p; since = e.t }
            }
            // A pause from any app other than the current one is ignored.
            ScreenEventKind.APP_PAUSED -> if (e.pkg == cur) close(e.t)
            ScreenEventKind.SCREEN_OFF -> close(e.t)
            else -> Unit
        }
        close(end)
        return out.mapValues { union(it.value) }
    }

    /** Usage = Σ apps ∩ écran-allumé (voir doc de classe). Si aucun événement écran n'a été
     *  enregistré, on ne peut pas découper → repli sur le temps de premier plan. */
    fun usage(events: List<ScreenEvent>, begin: Long, end: Long): Usage {
        val screen = screenOnSpans(events, begin, end)
        val perApp = appSpans(events, end)
        // With no SCREEN_ON or SCREEN_OFF at all, the screen spans only reflect the assumed state
        // at the edges. Clipping apps to them would be meaningless, so per-app foreground time is
        // used unchanged.
        val sane = events.any { it.kind == ScreenEventKind.SCREEN_ON || it.kind == ScreenEventKind.SCREEN_OFF }
        val finalPerApp = if (sane) {
            perApp.mapValues { intersect(it.value, screen) }.filterValues { it.isNotEmpty() }
        } else perApp
        val usageSpans = union(finalPerApp.values.flatten())
        // If no app span survives, usage falls back to raw screen-on time rather than zero.
        return Usage(perApp = finalPerApp, usage = if (usageSpans.isNotEmpty()) usageSpans else screen, screen = screen)
    }

    // ─── Journée et nuit ────────────────────────────────────────────────────────────

    /** Bornes de la journée `date` : de `cutoffHour` h ce jour à `cutoffHour` h le lendemain. */
    fun dayBounds(date: LocalDate, zone: ZoneId, cutoffHour: Int = 4): Pair<Long, Long> =
        date.atTime(cutoffHour, 0).atZone(zone).toInstant().toEpochMilli() to
            date.plusDays(1).atTime(cutoffHour, 0).atZone(zone).toInstant().toEpochMilli()

    fun localMin(t: Long, zone: ZoneId): Int {
        val lt = Instant.ofEpochMilli(t).atZone(zone).toLocalTime()
        return lt.hour * 60 + lt.minute
    }

    /**
     * Résumé d'UNE journée.
     * @param events journal de TOUTE la fenêtre (il peut commencer un peu avant la journée)
     * @param night  nuit à analyser ; ignorée tant qu'elle est entièrement dans le futur
     * Le jour EN COURS est marqué `partial` et ses totaux ne sont calculés que jusqu'à `now`.
     */
    fun summarize(
        date: LocalDate,
        events: List<ScreenEvent>,
        zone: ZoneId,
        now: Long,
        night: NightWindow?,
        label: (String) -> String = ::prettyPackage,
        topN: Int = 8,
        cutoffHour: Int = 4
    ): ScreenDay {
        val (fromRaw, toRaw) = dayBounds(date, zone, cutoffHour)
        val to = minOf(toRaw, now)
        // Reconstruction starts at the earliest event when the log begins before the day. This
        // lets an app or screen already on at the cutoff be carried into the day.
        val begin = events.minOfOrNull { it.t } ?: fromRaw
        // Usage runs up to `now`, not the day end, so a night that starts after the cutoff still
        // sees its data.
        val u = usage(events, minOf(begin, fromRaw), now)

        val dayUse = clip(u.usage, fromRaw, to)
        val top = u.perApp.mapNotNull { (pkg, spans) ->
            if (isLauncher(pkg)) return@mapNotNull null
            val m = minutes(totalMs(clip(spans, fromRaw, to)))
            if (m <= 0) null else AppUse(pkg = pkg, label = label(pkg), minutes = m)
        }.sortedByDescending { it.minutes }.take(topN)

        // Counts use the half-open range [start; to), so the current day only counts events before
        // `now`.
        val inDay = events.filter { it.t in fromRaw until to }
        val screenOnCount = inDay.count { it.kind == ScreenEventKind.SCREEN_ON }
        val unlockCount = inDay.count { it.kind == ScreenEventKind.UNLOCK }

        // A night is dropped only when both onset and wake are still in the future. A night in
        // progress is analysed up to `now`.
        val nightFacts = night?.takeIf { !(it.wake > now && it.onset > now) }?.let { n ->
            analyzeNight(u.usage, n, zone, now)
        }

        return ScreenDay(
            date.toString(),
            minutes(totalMs(dayUse)),
            screenOnCount,
            unlockCount,
            top,
            nightFacts,
            now < toRaw,
            now
        )
    }

    /** Faits « écran × sommeil » d'une nuit. [now] borne la fenêtre nocturne aux données
     *  réellement disponibles : une nuit EN COURS ne produit jamais d'empan futur. */
    fun analyzeNight(usage: List<Span>, n: NightWindow, zone: ZoneId, now: Long = Long.MAX_VALUE): ScreenNight {
        val u = union(usage)

        // Dernier usage avant l'endormissement, cherché dans les 12 h qui le précèdent.
        val lastUse = u.filter { it.start < n.onset && it.end > n.onset - 12 * HOUR }
            .maxOfOrNull { it.end.coerceAtMost(n.onset) }

        val hourBefore = minutes(totalMs(clip(u, n.onset - HOUR, n.onset)))
        // Au lit : depuis le coucher s'il précède l'endormissement d'au moins 2 min, sinon 15 min avant.
        val winStart = if (n.bed < n.onset - 2 * MIN) n.bed else n.onset - 15 * MIN
        val inBed = minutes(totalMs(clip(u, winStart, n.onset)))
        // The last 10 min before wake are excluded from the night window.
        val winEnd = minOf(n.wake - WAKE_MARGIN_MIN * MIN, now)                // jamais d'empan futur
        val windowSpans = if (winEnd > n.onset) clip(u, n.onset, winEnd) else emptyList()

        val totalWindow = minutes(totalMs(windowSpans))
        val merged = union(windowSpans, joinMs = WAKE_MERGE_MIN * MIN)
        // Nearby bursts are merged first, then a merged session counts as one wake only if its
        // real on-time is at least 15 s. Example: two 10 s bursts 3 min apart merge into one
        // session holding 20 s, which is one wake.
        val wakes = merged.filter { s -> totalMs(clip(windowSpans, s.start, s.end)) >= WAKE_MIN_MS }

        // Whole minutes, truncated toward zero.
        val lastUseMin = lastUse?.let { ((n.onset - it) / MIN).toInt() }

        return ScreenNight(
            n.onset, n.wake,
            lastUse, lastUseMin,
            hourBefore, inBed,
            totalWindow, wakes.size,
            lastUse?.let { localMin(it, zone) } ?: -1,
            localMin(n.onset, zone)
        )
    }

    /** Réponse automatique (1 = oui, -1 = non) : écran utilisé au lit avant l'endormissement. */
    fun deviceBedAnswer(n: ScreenNight): Int =
        if (n.inBedMin < 1) -1 else 1

    /** Vrai si l'entrée de journal porte sur l'écran. */
    fun isScreenEntry(id: String, label: String): Boolean =
        id == "device_bed" || SCREEN_WORDS.containsMatchIn(label)

    // ─── Période : agrégats du tableau de bord ──────────────────────────────────────

    data class Period(
        val days: Int,                    // jours complets
        val avgMin: Int?,                 // moyenne du temps d'écran (jours complets)
        val nights: Int,
        val avgGapMin: Int?,              // endormissement − dernier usage, moyen
        val hourBeforeNights: Int,        // nuits avec ≥ 5 min d'écran dans l'heure avant l'endormissement
        val avgHourBeforeMin: Int?,
        val nightWakeNights: Int,         // nuits avec au moins un réveil écran
        val avgLastUseLocalMin: Int?      // heure locale moyenne du dernier usage, en minutes depuis minuit
    )

    fun period(days: List<ScreenDay>): Period {
        // The duration average uses only complete days, while night statistics include every day
        // that has a night.
        val complete = days.filter { !it.partial }
        val nights = days.mapNotNull { it.night }
        val gaps = nights.mapNotNull { it.gapMin }
        // Décalage de 12 h pour moyenner autour de minuit.
        val lastUZ = nights.filter { it.lastUseLocalMin >= 0 }.map { (it.lastUseLocalMin + 720) % 1440 }
        return Period(
            days = complete.size,
            avgMin = complete.takeIf { it.isNotEmpty() }?.let { c -> c.sumOf { it.totalMin } / c.size },
            nights = nights.size,
            avgGapMin = gaps.takeIf { it.isNotEmpty() }?.let { it.sum() / it.size },
            hourBeforeNights = nights.count { it.hourBeforeMin >= HOUR_BEFORE_THRESHOLD_MIN },
            avgHourBeforeMin = nights.takeIf { it.isNotEmpty() }?.let { ns -> ns.sumOf { it.hourBeforeMin } / ns.size },
            nightWakeNights = nights.count { it.nightWakes > 0 },
            avgLastUseLocalMin = lastUZ.takeIf { it.isNotEmpty() }?.let { ((it.sum() / it.size) + 720) % 1440 }
        )
    }

    /** Top des apps sur la période : temps agrégé par package. */
    fun topApps(days: List<ScreenDay>, n: Int = 6): List<AppUse> =
        days.flatMap { it.topApps }.groupBy { it.pkg }
            .map { (pkg, uses) ->
                AppUse(pkg = pkg, label = uses.last().label,
                       minutes = uses.sumOf { it.minutes })
            }
            .sortedByDescending { it.minutes }.take(n)

    // ─── Présentation ───────────────────────────────────────────────────────────────

    fun hm(min: Int): String = if (min >= 60) "${min / 60} h ${"%02d".format(min % 60)}" else "$min min"

    fun clock(localMin: Int): String =
        "%02d:%02d".format(((localMin % 1440) + 1440) % 1440 / 60, ((localMin % 1440) + 1440) % 1440 % 60)

    private val KNOWN_APPS = mapOf(
        "com.instagram.android" to "Instagram", "com.whatsapp" to "WhatsApp",
        "com.google.android.youtube" to "YouTube", "com.zhiliaoapp.musically" to "TikTok",
        "com.ss.android.ugc.trill" to "TikTok", "com.facebook.katana" to "Facebook",
        "com.facebook.orca" to "Messenger", "com.snapchat.android" to "Snapchat",
        "com.twitter.android" to "X", "com.reddit.frontpage" to "Reddit",
        "com.netflix.mediaclient" to "Netflix", "com.spotify.music" to "Spotify",
        "com.google.android.gm" to "Gmail", "com.android.chrome" to "Chrome",
        "org.telegram.messenger" to "Telegram", "com.linkedin.android" to "LinkedIn",
        "com.google.android.apps.maps" to "Maps", "com.discord" to "Discord",
        "com.samsung.android.messaging" to "Messages", "com.google.android.apps.messaging" to "Messages",
        "com.sec.android.app.sbrowser" to "Samsung Internet", "tv.twitch.android.app" to "Twitch",
        "com.amazon.avod.thirdpartyclient" to "Prime Video", "com.disney.disneyplus" to "Disney+"
    )

    fun prettyPackage(pkg: String): String =
        KNOWN_APPS[pkg] ?: pkg.split('.').lastOrNull {
            it !in setOf("android", "app", "apps", "mobile", "client", "katana", "orca") && it.length > 2
        }?.replaceFirstChar { it.uppercase() } ?: pkg

    // ─── Démo ───────────────────────────────────────────────────────────────────────

    /** Série de démonstration de `count` jours finissant à `today`, graine déterministe par date.
     *  Le jour courant est partiel et sans nuit ; les autres jours prennent la nuit de `nightAfter`. */
    fun demoDays(
        today: LocalDate, zone: ZoneId,
        nightAfter: (LocalDate) -> NightWindow?, now: Long,
        count: Int = 30
    ): List<ScreenDay> {
        val pool = listOf(
            "com.instagram.android", "com.whatsapp", "com.google.android.youtube",
            "com.android.chrome", "com.spotify.music", "com.google.android.gm",
            "com.netflix.mediaclient"
        )
        return (0 until count).map { i ->
            val d = today.minusDays(i.toLong())
            // The seed comes only from the date, so the same day always produces the same demo
            // values.
            val rnd = Random(d.toEpochDay() * 31 + 7)
            val totalMin = rnd.nextInt(200) + 120
            val weights = pool.map { pkg -> rnd.nextDouble() * (if (pkg == "com.instagram.android") 2.5 else 1.0) }
            val wsum = weights.sum()
            // App minutes share 85 % of the total. After rounding they may not sum exactly to that
            // share.
            val apps = pool.zip(weights).map { (pkg, w) ->
                AppUse(pkg, prettyPackage(pkg), (totalMin * 0.85 * w / wsum).roundToInt())
            }.sortedByDescending { it.minutes }
            // Day 0 is the current partial day and never gets a night.
            val window = if (i == 0) null else nightAfter(d)
            val night = window?.let { n ->
                val gap = listOf(2, 5, 8, 15, 25, 40, 60, 75)[rnd.nextInt(8)]
                val lastUseT = n.onset - gap * MIN
                val hourBefore = (60 - gap).coerceAtLeast(0) * (rnd.nextInt(50) + 30) / 100
                val wakes = if (rnd.nextDouble() < 0.3) rnd.nextInt(2) + 1 else 0
                val inBed = if (gap < 10) rnd.nextInt(12) + 3 else 0
                val nightOnMin = wakes * (rnd.nextInt(5) + 1)
                ScreenNight(
                    n.onset, n.wake,
                    lastUseT, gap,
                    hourBefore, inBed,
                    nightOnMin, wakes,
                    localMin(lastUseT, zone),
                    localMin(n.onset, zone)
                )
            }
            val screenOnCount = rnd.nextInt(60) + 50
            val unlockCount = rnd.nextInt(50) + 35
            ScreenDay(
                d.toString(), totalMin, screenOnCount,
                unlockCount, apps, night,
                i == 0, now
            )
        }
    }

    data class Usage(
        val usage: List<Span>, val perApp: Map<String, List<Span>>, val screen: List<Span>
    )
}
