/*
 * Runs a fixed set of nudge rules against the current health state and posts at most one
 * notification per rule on each call. check reads the clock, logical day, settings, kv store and
 * today's day and scores once, then walks the rules in order. Each rule runs only when its
 * NotifKind switch is on, asks its own due or detect helper whether to fire, writes its kv key,
 * then posts through KeyNotifier. Dated keys hold the once-a-day or once-a-week caps, and comma
 * lists count repeated sends. Tonight's advised bedtime is saved first because the streak and
 * late-screen rules read it back.
 */
package com.braretix.coachsante.notify

import android.content.Context
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.alarm.NightService
import com.braretix.coachsante.data.db.KvEntity
import com.braretix.coachsante.data.prefs.NotifKind
import com.braretix.coachsante.scoring.EnergyBank
import com.braretix.coachsante.scoring.LogicalDay
import com.braretix.coachsante.scoring.StatusKind
import com.braretix.coachsante.scoring.StatusTimeline
import com.braretix.coachsante.screen.ScreenTime
import com.braretix.coachsante.strength.plannedOn
import com.braretix.coachsante.ui.components.BuddyMood
import com.braretix.coachsante.ui.screens.TodayCoach
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.IsoFields

/**
 * Les coups de pouce : dernier café, coup de mou, dette de la semaine, série de couchers à
 * l'heure, meilleure récup, séance prévue pas faite, écran tard le soir, cœur qui s'emballe au
 * repos. Chaque règle est dans son fichier ; ici on lit l'état, on respecte la case de
 * [NotifKind] et le plafond de chaque règle (clés kv), puis on poste.
 */
object NudgeNotifier {
    /**
     * Each rule posts under its own id; the two heart rules keep separate ids although both use
     * the kind "coeur".
     */
    const val ID_COFFEE = 4800
    const val ID_ENERGY = 4801
    const val ID_DEBT = 4802
    const val ID_STREAK = 4803
    const val ID_BEST = 4804
    const val ID_SESSION = 4805
    const val ID_UNUSUAL = 4806
    const val ID_NIGHT_HEART = 4807
    const val ID_SCREEN = 4808

    /** Advised bedtime (minute of day) kept for the night of [night]. */
    fun adviceKey(night: LocalDate) = "notif.advice.$night"

    /**
     * Demo containers never get nudges; now can be passed in to evaluate a given instant. nowMin
     * is the local minute of day, for example 21:45 gives 1305.
     */
    suspend fun check(context: Context, c: AppContainer, now: Long = System.currentTimeMillis()) {
        if (c.demo) return
        val zone = ZoneId.systemDefault()
        val state = c.health.state.value
        val today = LogicalDay.today(now, zone)
        val t = Instant.ofEpochMilli(now).atZone(zone)
        val nowMin = t.hour * 60 + t.minute
        val notifs = c.settings.current().notifs
        val kv = c.db.kv()
        val day = state.day(today)
        val scores = state.score(today)
        // With no status period covering today the user counts as ACTIVE.
        val status = StatusTimeline.forDay(state.statusPeriods, today, state.clock)?.kind ?: StatusKind.ACTIVE
        val strength = c.space.strength
        // fresh means the key has never been written; mark stores now in milliseconds unless a
        // value is given. Every rule marks before sending, so a failing post still uses up its
        // cap.
        suspend fun fresh(key: String) = kv.get(key) == null
        suspend fun mark(key: String, v: String = now.toString()) = kv.put(KvEntity(key, v))
        // The persona voice is picked for the rule's key, then the rule's lambda builds the
        // message from it.
        suspend fun send(id: Int, kind: String, key: String, mood: BuddyMood, detail: String?, m: (Voice) -> KeyNotify.Message) =
            KeyNotifier.post(context, c, id, kind, m(PersonaVoice.current(c.db, key)), key, mood, detail)

        // Le coucher conseillé de ce soir est gardé : la série de couchers et le rappel
        // d'aide au sommeil s'y comparent.
        runCatching { KeyNotifier.tonightPlan(c, today, now, zone) }.getOrNull()?.let {
            // Only the first plan computed for a logical day is kept, so later checks never move
            // the advice the streak is judged against; a failing plan leaves no key.
            if (fresh(adviceKey(today))) mark(adviceKey(today), it.bedtime.toString())
        }

        // Dernier café, une fois par jour.
        if (notifs.isOn(NotifKind.LATE_COFFEE)) {
            val key = "nudge.coffee.$today"
            val slept = day?.sleep?.asleepMin
            val need = scores?.sleepNeed?.totalMin
            // The helper also gets whether the journal always answers no to caffeine_late and
            // whether today's key already exists; a non-null result is the shortfall shown in the
            // message.
            val short = LateCoffee.due(nowMin, slept, need, scores?.sleepBankMin,
                "caffeine_late" in c.space.journal.alwaysNo(), !fresh(key))
            if (short != null) {
                mark(key)
                send(ID_COFFEE, "cafe", key, BuddyMood.TIRED, null) {
                    // Missing sleep or need is shown as 0 rather than skipping the nudge.
                    it.lateCoffee(CoffeeFacts(KeyNotify.hm(slept ?: 0), KeyNotify.hm(need ?: 0), short))
                }
            }
        }

        // Coup de mou : la banque d'énergie passe sous 25 %, une fois par jour.
        if (notifs.isOn(NotifKind.ENERGY_LOW)) {
            val key = "nudge.energy.$today"
            // No energy bank for today gives an empty list.
            val levels = EnergyBank.compute(state.days, state.scores, today, zone)?.levels.orEmpty()
            EnergyDip.due(levels, t.hour, !fresh(key), strength.active.value != null, status)?.let { level ->
                mark(key)
                send(ID_ENERGY, "energie", key, BuddyMood.TIRED, "energy/$today") {
                    // The last flag is true from noon onward.
                    it.energyLow(EnergyFacts(level, KeyNotify.clock(nowMin), t.hour >= 12))
                }
            }
        }

        // Dette de la semaine, le vendredi soir, une fois par semaine.
        if (notifs.isOn(NotifKind.SLEEP_DEBT)) {
            // Keyed by ISO week-based year and week number, so the cap resets each Monday and the
            // days around New Year share one week's key.
            val key = "nudge.debt.${t.get(IsoFields.WEEK_BASED_YEAR)}-${t.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR)}"
            // Seven nights, today first, as (asleep, need) pairs that keep nulls for missing data.
            val nights = (0..6L).map { today.minusDays(it) }.map { d ->
                state.day(d)?.sleep?.asleepMin to state.score(d)?.sleepNeed?.totalMin
            }
            val debt = SleepDebtWeek.weeklyDebt(nights)
            if (SleepDebtWeek.due(t.dayOfWeek, nowMin, debt, !fresh(key))) {
                mark(key)
                val plan = runCatching { KeyNotifier.tonightPlan(c, today, now, zone) }.getOrNull()
                send(ID_DEBT, "dette", key, BuddyMood.TIRED, "detail/sleep/$today") {
                    // Suggests bedtime 30 minutes before the advised one, e.g. a bedtime of 1380
                    // gives clock(1350); without a plan the hint is null.
                    it.sleepDebt(DebtFacts(KeyNotify.hm(debt), plan?.let { p -> KeyNotify.clock(p.bedtime - 30) }))
                }
            }
        }

        // Série de couchers à l'heure conseillée, aux jalons 5, 10, 21 et 30.
        if (notifs.isOn(NotifKind.BEDTIME_STREAK)) {
            // Nights from yesterday back 31 days, newest first; night d's onset is read from day
            // d+1's sleep. A night without saved advice or without sleep counts as missed.
            val nights = (1..31L).map { today.minusDays(it) }.map { d ->
                val advised = kv.get(adviceKey(d))?.toIntOrNull()
                val onset = state.day(d.plusDays(1))?.sleep?.onset
                advised != null && onset != null &&
                    BedtimeStreak.onTime(Instant.ofEpochMilli(onset).atZone(zone).let { it.hour * 60 + it.minute }, advised)
            }
            // Milestones already sent, parsed leniently; an empty value gives an empty set.
            val sent = kv.get("nudge.streak.sent")?.split(',')?.mapNotNull { it.toIntOrNull() }?.toSet().orEmpty()
            val length = BedtimeStreak.length(nights)
            val key = "nudge.streak.$today"
            // A broken streak starts the milestones over.
            if (length == 0 && sent.isNotEmpty()) mark("nudge.streak.sent", "")
            // Fires only a milestone not yet in the set and at most once a day; adding it to the
            // set stops a repeat while the streak lasts.
            BedtimeStreak.milestone(length, sent)?.takeIf { fresh(key) }?.let { n ->
                mark(key)
                mark("nudge.streak.sent", (sent + n).joinToString(","))
                send(ID_STREAK, "coucher", key, BuddyMood.HAPPY, null) { it.bedtimeStreak(n) }
            }
        }

        // Meilleure récupération des 30 derniers jours, une fois par jour.
        if (notifs.isOn(NotifKind.BEST_RECOVERY)) {
            val key = "nudge.best.$today"
            // Recovery of the WINDOW_DAYS days before today, skipping days without a score.
            val previous = (1..BestRecovery.WINDOW_DAYS.toLong()).mapNotNull { state.score(today.minusDays(it))?.recovery }
            val best = BestRecovery.record(scores?.recovery, previous)
            if (best != null && fresh(key)) {
                mark(key)
                // Tells the message whether a routine is planned today.
                val session = strength.routines().any { it.plannedOn(today) }
                send(ID_BEST, "record", key, BuddyMood.EXCITED, "detail/recovery/$today") {
                    it.bestRecovery(BestFacts(scores!!.recovery!!, best, session))
                }
            }
        }

        // Séance prévue pas encore faite : 17:30, puis 19:30 au plus tard.
        if (notifs.isOn(NotifKind.SESSION_REMINDER)) {
            val routines = strength.routines()
            val history = strength.history()
            val planned = TodayCoach.planned(routines, history, today)
            val readiness = TodayCoach.readiness(state, today, planned)
            // Done means any workout in today's health data or a finished strength session whose
            // local start date is today.
            val doneToday = day?.workouts.orEmpty().isNotEmpty() || history.any {
                it.endedAt != null && Instant.ofEpochMilli(it.startedAt).atZone(zone).toLocalDate() == today
            }
            val sentKey = "nudge.session.$today"
            // Minutes of day at which a reminder was already sent today.
            val sent = kv.get(sentKey)?.split(',').orEmpty().mapNotNull { it.toIntOrNull() }
            // The count and last send minute let the helper space and cap reminders.
            val kind = SessionReminder.due(nowMin, readiness.keep.size, doneToday, strength.active.value != null,
                status, readiness.level, sent.size, sent.lastOrNull())
            if (kind != null) {
                // Appends the current minute, e.g. "1050" after a 17:30 send, then "1050,1170"
                // after 19:30.
                mark(sentKey, (sent + nowMin).joinToString(","))
                val names = readiness.keep.joinToString(" + ") { it.name }
                send(ID_SESSION, "seance", sentKey, BuddyMood.EFFORT, "activity") {
                    // Minutes left before DEADLINE_MIN.
                    it.sessionReminder(SessionFacts(names, kind == SessionReminder.Kind.LAST,
                        SessionReminder.DEADLINE_MIN - nowMin))
                }
            }
        }

        // Écran tard le soir : la même app depuis au moins 15 min, deux fois par nuit au plus.
        if (notifs.isOn(NotifKind.LATE_SCREEN) && ScreenTime.hasAccess(context)) {
            // The night's date, not today, keys both the advised bedtime lookup and the cap.
            val night = SleepAidNudge.night(now, zone)
            val bed = kv.get(adviceKey(night))?.toIntOrNull()
            val key = "nudge.screen.$night"
            val sent = kv.get(key)?.split(',')
            // Usage events are read only once lateNow says the evening is late enough; the last
            // three hours are scanned and this app's package is passed to current.
            val cur = if (LateScreen.lateNow(nowMin, bed))
                LateScreen.current(ScreenTime.readEvents(context, now - 3 * 3_600_000L, now), now, context.packageName)
            else null
            if (cur != null && LateScreen.allow(sent?.size ?: 0, sent?.lastOrNull()?.toLongOrNull(), now)) {
                // Keeps each send's epoch milliseconds so allow can count them and space the next
                // one.
                mark(key, (sent.orEmpty() + now.toString()).joinToString(","))
                // Falls back to the package name when no label can be read.
                val app = runCatching {
                    context.packageManager.let { it.getApplicationLabel(it.getApplicationInfo(cur.pkg, 0)).toString() }
                }.getOrDefault(cur.pkg)
                val since = Instant.ofEpochMilli(cur.since).atZone(zone).let { it.hour * 60 + it.minute }
                send(ID_SCREEN, "ecran", key, BuddyMood.DROWSY, "screen-time") {
                    it.lateScreen(LateScreenFacts(app, KeyNotify.clock(since), cur.minutes))
                }
            }
        }

        // Cœur qui s'emballe au repos (jour) ou la nuit, hors suivi de nuit.
        val heartDay = notifs.isOn(NotifKind.UNUSUAL)
        val heartNight = notifs.isOn(NotifKind.NIGHT_HEART)
        if (heartDay || heartNight) {
            // Baselines come from today's scores, else yesterday's.
            val baselines = (scores ?: state.score(today.minusDays(1)))?.baselines
            // This return ends check, which only skips the heart rules because they come last.
            val resting = baselines?.restingHr ?: return
            val raw = c.health.rawWindow(now - 3 * 3_600_000L, now) ?: return
            val normal = UnusualHeart.Normal(resting.mean, resting.n, baselines.hrDay?.takeIf { it.ready }?.mean)
            val night = NightService.state.value
            // Time ranges that explain a high heart rate: synced workouts, today's workouts and a
            // strength session still running up to now.
            val activity = raw.workouts.map { it.start to it.end } +
                day?.workouts.orEmpty().map { it.start to it.end } +
                listOfNotNull(strength.active.value?.let { it.startedAt to now })
            // Before NIGHT_END_HOUR only the night rule runs, even when it is switched off.
            if (t.hour < UnusualHeart.NIGHT_END_HOUR) {
                val e = UnusualHeart.detectNight(now, zone, raw.hr, raw.stepsFine, activity, normal, night.running)
                val key = "nudge.nightheart.$today"
                if (heartNight && e != null && fresh(key)) {
                    mark(key)
                    // The message also gets now in whole minutes since the epoch.
                    send(ID_NIGHT_HEART, "coeur", key, BuddyMood.WORRIED, null) { it.nightHeart(e, (now / 60_000L).toInt()) }
                }
            } else if (heartDay) {
                // Up to 14 recent nights set the usual quiet hours and whether now falls inside a
                // sleep.
                val recent = (0..13L).mapNotNull { state.day(today.minusDays(it))?.sleep }
                val quiet = UnusualHeart.quietFrom(recent.map { it.onsetLocalMin }, recent.map { it.wakeLocalMin })
                val e = UnusualHeart.detectDay(now, zone, raw.hr, raw.stepsFine, activity, normal, quiet,
                    night.running || recent.any { now in it.start..it.end })
                // Daily counter, also used as the persona key.
                val countKey = "nudge.unusual.count.$today"
                val count = kv.get(countKey)?.toIntOrNull() ?: 0
                // Stored as "sentAt,episodeEnd" in milliseconds for allowDay's spacing.
                val last = kv.get("nudge.unusual.last")?.split(',')
                if (e != null && UnusualHeart.allowDay(e, now, count, last?.getOrNull(0)?.toLongOrNull(),
                        last?.getOrNull(1)?.toLongOrNull())) {
                    mark(countKey, (count + 1).toString())
                    mark("nudge.unusual.last", "$now,${e.end}")
                    send(ID_UNUSUAL, "coeur", countKey, BuddyMood.WORRIED, null) { it.unusual(e, count) }
                }
            }
        }
    }
}
