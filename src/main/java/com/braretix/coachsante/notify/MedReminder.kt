package com.braretix.coachsante.notify

import android.content.Context

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.R
import com.braretix.coachsante.ai.Persona
import com.braretix.coachsante.ai.PersonaMix
import com.braretix.coachsante.alarm.NightService
import com.braretix.coachsante.bio.MedEpisode
import com.braretix.coachsante.bio.MedicalStore
import com.braretix.coachsante.bio.Medication
import com.braretix.coachsante.data.TimePolicy
import com.braretix.coachsante.data.db.KvEntity
import com.braretix.coachsante.data.prefs.NotifKind
import com.braretix.coachsante.data.prefs.Sex
import com.braretix.coachsante.scoring.ExtraValue
import com.braretix.coachsante.scoring.LogicalDay
import com.braretix.coachsante.ui.components.BuddyMood
import com.braretix.coachsante.util.Notifications

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Reminds the user to take their own prescribed treatment when their body shows the matching
 * moment: high blood pressure, a racing heart at rest, or a night without sleep.
 */
object MedReminder {
    /**
     * A fixed id per kind, so a newer pressure reminder replaces the previous one instead of
     * stacking.
     */
    private const val ID_PRESSURE = 4895
    private const val ID_SLEEP = 4890

    /** A blood-pressure reading: its time and its rounded systolic and diastolic values. */
    data class Pressure(val time: Long, val sys: Int, val dia: Int)

    /**
     * Returns the latest high-tension reading within [BP_RECENT_MIN] minutes of [now], or null.
     * Matches the systolic and diastolic samples by their shared start timestamp.
     */
    fun highPressure(extras: List<ExtraValue>, now: Long): Pressure? {
        /**
         * The window is inclusive at both ends: with the 45-minute default it spans now -
         * 2_700_000 ms to now.
         */
        val sys = extras.filter { it.kind == "bp_sys" && it.start in (now - BP_RECENT_MIN * MIN)..now }
        /**
         * Diastolic samples are not time-filtered; they only need to share a start timestamp with
         * a systolic sample already inside the window. If two share a start, the later one in the
         * list wins.
         */
        val dia = extras.filter { it.kind == "bp_dia" }.associateBy { it.start }
        /**
         * Newest first, but a newer normal reading does not hide an older high one still inside
         * the window; the first high pair found is returned.
         */
        return sys.sortedByDescending { it.start }.firstNotNullOfOrNull { s ->
            val d = dia[s.start]?.value ?: return@firstNotNullOfOrNull null
            // Either value alone is enough, and both bounds are inclusive: 150/100 or 160/90
            // counts, 159/99 does not.
            if (s.value >= BP_SYS || d >= BP_DIA) Pressure(s.start, Math.round(s.value).toInt(), Math.round(d).toInt())
            else null
        }
    }

    const val BP_SYS = 160.0
    const val BP_DIA = 100.0          // diastolic at which a reading counts as high tension
    const val BP_RECENT_MIN = 45   // minutes; a reading older than this is not "now"

    /** Kv keys that mark a reminder as already sent. */
    fun pressureKey(p: Pressure): String = "notif.medreminder.bp.${p.time}"
    fun heartKey(e: HeartEpisode): String = "notif.medreminder.heart.${e.start}"
    /** Counts every heart episode announced on a day, to impose a daily ceiling. */
    fun heartCountKey(day: LocalDate): String = "notif.medreminder.heart.count.$day"

    /** At most this many racing-heart reminders per day. */
    const val HEART_MAX_PER_DAY = 2

    /**
     * May we announce one more racing-heart episode today? At most
     * [HEART_MAX_PER_DAY] a day, and only once per episode.
     */
    fun allowHeart(alreadyForEpisode: Boolean, sentToday: Int): Boolean =
        !alreadyForEpisode && sentToday < HEART_MAX_PER_DAY

    /** Upper-cases the first character. */
    private fun cap(text: String): String =
        if (text.isEmpty()) text else text[0].uppercase() + text.substring(1)

    /**
     * Builds the reminder for one episode. INSOMNIA hands off to [SleepAidNudge]. Otherwise the title
     * and closing line follow [persona], [name] is the prescribed medication, [fact] is the opening
     * sentence, and only the blood-pressure reminder ends with the emergency number.
     */
    fun message(persona: Persona, episode: MedEpisode, name: String, fact: String, feminine: Boolean): KeyNotify.Message {
        // Insomnia ignores [fact]; the sleep-aid nudge builds its own text.
        if (episode == MedEpisode.INSOMNIA) return SleepAidNudge.message(persona, name, feminine)
        val pres = "si ton médecin t'a prescrit $name pour ces moments-là, c'est peut-être le moment, comme il te l'a indiqué."
        val heart = episode == MedEpisode.RACING_HEART
        val (title, line) = when (persona) {
            Persona.GUARDIAN -> (if (heart) "Ton cœur s'accélère, je suis là" else "Ta tension est haute, prends soin de toi") to
                "Installe-toi au calme et respire doucement."
            Persona.ANALYST -> (if (heart) "Fréquence cardiaque élevée au repos" else "Tension élevée mesurée") to
                "Sinon, 5 min de respiration lente (6 par minute) aident à redescendre."
            Persona.ZEN -> (if (heart) "Ton cœur s'accélère" else "Ta tension est haute") to "Respire, simplement."
            Persona.SAGE -> (if (heart) "Ton cœur s'agite" else "Ta tension s'élève") to "Le calme revient pas à pas."
            Persona.CHEER -> (if (heart) "Ton cœur s'emballe, on respire ensemble" else "Ta tension est haute, on s'en occupe") to
                "Respire lentement, tu gères !"
            Persona.COACH -> (if (heart) "Cœur rapide au repos." else "Tension haute.") to
                "Ensuite : assis, respiration lente."
            Persona.TEASE -> (if (heart) "Ton cœur s'emballe tout seul" else "Ta tension grimpe") to
                "Et on souffle un coup, tranquille."
            else -> (if (heart) "Ton cœur s'emballe…" else "Ta tension est haute") to
                "Sinon, assieds-toi et respire lentement."
        }
        // Only the blood-pressure reminder gets the emergency line; the heart one ends after the
        // persona line.
        val urgence = if (heart) "" else " Si tu te sens mal, appelle le 15."
        return KeyNotify.Message(title, "$fact. ${cap(pres)} $line$urgence")
    }

    /** The factual first line for a HIGH_BLOOD_PRESSURE reminder. */
    fun pressureFact(p: Pressure, clock: String) = "Ta tension mesurée à $clock est de ${p.sys}/${p.dia}"

    /** The factual first line for a RACING_HEART reminder (a sustained bpm at rest). */
    fun heartFact(e: HeartEpisode) =
        "Ton cœur est à ${e.avgBpm} bpm depuis ${e.minutes} min alors que tu ne bouges pas (d'habitude, vers ${e.normalBpm} au repos)"

    suspend fun check(context: Context, c: AppContainer, now: Long = System.currentTimeMillis()) {
        if (c.demo) return // a demo container never posts a treatment reminder
        val prefs = c.settings.current()
        if (!prefs.notifs.isOn(NotifKind.MED_REMINDER)) return
        // Only prompt for a treatment the user declared; an episode with no matching medication is a
        // silent no-op.
        val declared = MedicalStore(c.db.kv()).get().medications
        val eligible = MedEpisode.entries
            .associateWith { ep -> MedEpisode.eligible(declared, ep) }
            .filterValues { it.isNotEmpty() }
        // Bail out before reading health data when no episode has a declared medication or posting
        // is blocked.
        if (eligible.isEmpty() || !Notifications.canPost(context)) return
        val zone = ZoneId.systemDefault()
        val kv = c.db.kv()
        val state = c.health.state.value
        val health = c.health
        // Without a 3-hour raw window nothing is checked at all, not even insomnia.
        val raw = health.rawWindow(now - 3 * HOUR, now) ?: return
        val night = NightService.state.value
        val strength = c.space.strength
        val today = LogicalDay.today(now, zone)
        // Activity intervals: recorded workouts, the day summaries' workouts around today, strength
        // sessions that ended within 3 h, and the running session if any.
        val activity = buildList<Pair<Long, Long>> {
            raw.workouts.forEach { add(it.start to it.end) }
            // Yesterday and tomorrow are included because a workout near midnight may be filed
            // under a neighbouring logical day.
            for (d in listOf(today, today.minusDays(1), today.plusDays(1))) {
                (state.day(d)?.workouts ?: emptyList()).forEach { add(it.start to it.end) }
            }
            // A failing history read counts as no strength sessions rather than aborting the
            // check.
            runCatching { strength.history() }.getOrDefault(emptyList())
                .filter { now - (it.endedAt ?: now) < 3 * HOUR }
                .forEach { add(it.startedAt to (it.endedAt ?: now)) }
            strength.active.value?.let { add(it.startedAt to now) }
        }
        // Falls back to yesterday's baselines when today has no score yet; without either, the
        // racing-heart check is skipped.
        val baselines = (state.score(today) ?: state.score(today.minusDays(1)))?.baselines
        val mix = PersonaVoice.mix(c.db)
        val feminine = c.settings.current().profile.sex == Sex.FEMALE

        // Insomnia: once per night, when the sleep-aid nudge finds it due.
        eligible[MedEpisode.INSOMNIA]?.let { declared ->
            val sleepNight = SleepAidNudge.night(now, zone)
            val key = SleepAidNudge.sentKey(sleepNight)
            if (kv.get(key) == null) {
                // Bedtime from the stored advice, else from tonight's plan.
                val cadence = kv.get(NudgeNotifier.adviceKey(sleepNight))?.toIntOrNull()
                    ?: runCatching { KeyNotifier.tonightPlan(c, sleepNight, now, zone)?.bedtime }.getOrNull()
                val sleeps = raw.sleeps.map { s -> s.start to s.end } +
                    listOf(sleepNight, sleepNight.plusDays(1)).mapNotNull { state.day(it)?.sleep?.let { m -> m.start to m.end } }
                val resting = baselines?.restingHr?.mean
                val init = SleepAidNudge.due(now, zone, cadence, declared, false, night.running, sleeps,
                    night.onset, raw.hr, raw.stepsFine, activity, resting)
                if (init) {
                    // Marking the night as sent before posting keeps a failed or repeated check
                    // from nudging twice.
                    kv.put(KvEntity(key, now.toString()))
                    sendNotice(mix, context, feminine, ID_SLEEP, key, MedEpisode.INSOMNIA,
                        declared.first(), "", BuddyMood.TIRED)
                }
            }
        }

        // Racing heart at rest, announced once per episode and at most HEART_MAX_PER_DAY times a day.
        // Before 6 am outside a tracked night the night detector runs, otherwise the day detector.
        eligible[MedEpisode.RACING_HEART]?.let { declared ->
            if (baselines != null) {
                val resting = baselines.restingHr
                if (resting != null) {
                    // The daytime heart mean is passed only once it is ready, else null.
                    val normal = UnusualHeart.Normal(resting.mean, resting.n, baselines.hrDay?.takeIf { it.ready }?.mean)
                    val hour = Instant.ofEpochMilli(now).atZone(zone).hour
                    // During a tracked night the day detector runs instead, with the asleep flag
                    // forced true.
                    val nightWindow = hour < 6 && !night.running
                    val episode = if (nightWindow) {
                        UnusualHeart.detectNight(now, zone, raw.hr, raw.stepsFine, activity, normal, night.running)
                    } else {
                        // Fourteen logical days of sleep (today and the 13 before) set the usual
                        // quiet hours.
                        val recentSleeps = (0..13).mapNotNull { state.day(today.minusDays(it.toLong()))?.sleep }
                        val quiet = UnusualHeart.quietFrom(
                            recentSleeps.map { it.onsetLocalMin },
                            recentSleeps.map { it.wakeLocalMin }
                        )
                        UnusualHeart.detectDay(now, zone, raw.hr, raw.stepsFine, activity, normal, quiet,
                            night.running || recentSleeps.any { now in it.start..it.end })
                    }
                    if (episode != null) {
                        // The count is stored per logical day, so it starts again at 0 on the next
                        // logical day.
                        val count = kv.get(heartCountKey(today))?.toIntOrNull() ?: 0
                        val key = heartKey(episode)
                        // With count already at 2 (HEART_MAX_PER_DAY), a new episode is dropped
                        // even if it was never announced.
                        if (allowHeart(kv.get(key) != null, count)) {
                            // The episode key is written before the count is bumped and before
                            // posting, so a post that fails is not retried.
                            kv.put(KvEntity(key, now.toString()))
                            kv.put(KvEntity(heartCountKey(today), (count + 1).toString()))
                            // Night and day heart reminders use separate ids, so one does not
                            // replace the other in the shade.
                            sendNotice(mix, context, feminine, if (nightWindow) 4820 else 4810, key,
                                MedEpisode.RACING_HEART, declared.first(), heartFact(episode), BuddyMood.WORRIED)
                        }
                    }
                }
            }
        }

        // Hypertension: a high-tension reading recorded just now.
        eligible[MedEpisode.HIGH_BLOOD_PRESSURE]?.let { declared ->
            highPressure(raw.extras, now)?.let { p ->
                val key = pressureKey(p)
                if (kv.get(key) == null) {
                    // Stored before posting; a reading is announced at most once even if the post
                    // fails.
                    kv.put(KvEntity(key, now.toString()))
                    // Formats the reading time as HH:mm, e.g. 7:05 gives "07:05".
                    val clock = Instant.ofEpochMilli(p.time).atZone(TimePolicy.systemZone())
                        .let { String.format("%02d:%02d", it.hour, it.minute) }
                    sendNotice(mix, context, feminine, ID_PRESSURE, key, MedEpisode.HIGH_BLOOD_PRESSURE,
                        declared.first(), pressureFact(p, clock), BuddyMood.WORRIED)
                }
            }
        }
    }

    private fun sendNotice(mix: PersonaMix, context: Context, feminine: Boolean, id: Int, seed: String, episode: MedEpisode, med: Medication, fact: String, mood: BuddyMood) {
        val persona = mix.voiceFor(seed, true)
        post(context, id, message(persona, episode, med.name, fact, feminine),
            NotifFace.Spec(persona, mood))
    }

    /**
     * Posts the reminder with its persona face and chat reply. Sleep reminders go silently on the
     * "sleepless" channel, the others on "points".
     */
    private fun post(context: Context, id: Int, m: KeyNotify.Message, face: NotifFace.Spec) {
        // The channel follows the id: only ID_SLEEP goes to "sleepless", every other id to
        // "points".
        val channel = if (id == ID_SLEEP) "sleepless" else "points"
        val base = NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(m.title)
            .setContentText(m.body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(m.body))
        val n = NotifFace.face(
            NotifChat.openChat(base, context, "sante", m, id, "health-records"),
            context, face
        )
            .setSilent(id == ID_SLEEP).setAutoCancel(true)
            .build()
        // A failed notify is swallowed; the sent keys stay written.
        runCatching { NotificationManagerCompat.from(context).notify(id, n) }
    }

    private const val HOUR = 3_600_000L
    private const val MIN = 60_000L
}
