package com.braretix.coachsante.notify

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.R
import com.braretix.coachsante.alarm.WakeGoals
import com.braretix.coachsante.data.db.KvDao
import com.braretix.coachsante.data.db.KvEntity
import com.braretix.coachsante.data.prefs.NotifKind
import com.braretix.coachsante.scoring.IllnessSignal
import com.braretix.coachsante.scoring.LogicalDay
import com.braretix.coachsante.scoring.StatusKind
import com.braretix.coachsante.scoring.StatusTimeline
import com.braretix.coachsante.scoring.TonightPlan
import com.braretix.coachsante.ui.components.BuddyMood
import com.braretix.coachsante.ui.screens.TodayCoach
import com.braretix.coachsante.ui.screens.tonightData
import com.braretix.coachsante.util.Notifications
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Les notifications clés, une fois chacune : le matin (récupération et journée), l'objectif de
 * réveil, après une séance, les signes de maladie (avec l'action « je me sens mal ») et le soir
 * avant le coucher. Les règles sont dans [KeyNotify] ; ici on lit l'état et on poste.
 */
object KeyNotifier {
    const val ID_MORNING = 4700
    const val ID_EVENING = 4710
    const val ID_WORKOUT = 4720
    const val ID_ILLNESS = 4730
    const val ID_WAKE_GOAL = 4740

    /** Runs every key rule; returns when the evening push should be checked again (ms), or null. */
    suspend fun check(context: Context, c: AppContainer, appOpened: Boolean, now: Long = System.currentTimeMillis()): Long? {
        if (c.demo) return null
        val zone = ZoneId.systemDefault()
        val state = c.health.state.value
        val today = LogicalDay.today(now, zone)
        val notifs = c.settings.current().notifs
        val cfg = c.space.points.config.get()
        val kv = c.db.kv()
        val status = StatusTimeline.forDay(state.statusPeriods, today, state.clock)?.kind
        val day = state.day(today)
        val scores = state.score(today)
        val strength = c.space.strength
        val routines = strength.routines()
        val history = strength.history()
        val planned = runCatching { KeyNotify.plannedEffort(state, today, routines, history, zone) }.getOrNull()

        // Matin : une fois par jour, sauf si un point de suivi au réveil le remplace.
        if (notifs.isOn(NotifKind.MORNING) && once(kv, "key.morning.$today") == null &&
            !KeyNotify.followUpToday(cfg, KeyNotify.WAKE, today, zone) &&
            KeyNotify.morningDue(now, zone, day?.sleep, day?.hrHourly.orEmpty(), scores?.recovery, appOpened)
        ) {
            val readiness = TodayCoach.readiness(state, today, TodayCoach.planned(routines, history, today))
            val key = "key.morning.$today"
            val voice = PersonaVoice.current(c.db, key)
            KeyNotify.morning(state, today, readiness, planned, status, voice)?.let { m ->
                kv.put(KvEntity(key, now.toString()))
                post(context, c, ID_MORNING, "matin", m, key,
                    NotifFace.morningMood(scores?.recovery, status == StatusKind.SICK), "home")
            }
        }

        // Objectif de réveil : évalué chaque matin, annoncé quand l'heure bouge ou est atteinte.
        if (notifs.isOn(NotifKind.WAKE_GOAL) && once(kv, "key.wakegoal.$today") == null) {
            runCatching { WakeGoals.morning(context, c, today, zone) }.getOrNull()?.let { (_, after) ->
                val key = "key.wakegoal.$today"
                kv.put(KvEntity(key, now.toString()))
                val step = after.steps.lastOrNull()
                val moved = step?.moved ?: 0
                val kind = when {
                    after.reached -> WakeGoalFacts.Kind.REACHED
                    moved == 0 -> WakeGoalFacts.Kind.KEPT
                    moved < after.pace.stepMin -> WakeGoalFacts.Kind.PARTIAL
                    else -> WakeGoalFacts.Kind.FULL
                }
                val facts = WakeGoalFacts(kind, WakeGoals.clock(after.currentMin), WakeGoals.clock(after.targetMin),
                    step?.held ?: 0, step?.of ?: 0, moved, after.pace.stepMin, after.stepsLeft)
                post(context, c, ID_WAKE_GOAL, "reveil", PersonaVoice.current(c.db, key).wakeGoal(facts), key,
                    BuddyMood.HAPPY, "alarm")
            }
        }

        // Après une séance : une fois par séance, sauf si un point de suivi après séance la couvre.
        if (notifs.isOn(NotifKind.WORKOUT) && !KeyNotify.followUpToday(cfg, KeyNotify.ACTIVITY, today, zone)) {
            for (w in day?.workouts.orEmpty()) {
                val key = "key.workout.${w.id}"
                if (!KeyNotify.workoutDue(now, w, cfg.workoutMinMinutes) || once(kv, key) != null) continue
                kv.put(KvEntity(key, now.toString()))
                post(context, c, ID_WORKOUT, "seance",
                    KeyNotify.workout(w, scores, planned, zone, PersonaVoice.current(c.db, key)), key,
                    BuddyMood.EFFORT, "workout/${w.id}")
            }
        }

        // Signes de maladie : une fois par jour, avec l'action qui passe le statut en malade.
        if (notifs.isOn(NotifKind.ILLNESS) && once(kv, "key.illness.$today") == null) {
            val a = runCatching { IllnessSignal.assess(state, today) }.getOrNull()
            if (a != null && KeyNotify.illnessDue(a, status)) {
                val key = "key.illness.$today"
                kv.put(KvEntity(key, now.toString()))
                val sick = PendingIntent.getBroadcast(context, ID_ILLNESS,
                    Intent(context, IllnessActionReceiver::class.java).setAction(IllnessActionReceiver.ACTION_SICK),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                post(context, c, ID_ILLNESS, "maladie", KeyNotify.illness(a, PersonaVoice.current(c.db, key)), key,
                    BuddyMood.WORRIED, "home") { it.addAction(0, "Oui, je me sens mal", sick) }
            }
        }

        // Soir : ~45 min avant le coucher conseillé ; sinon on renvoie l'heure du prochain essai.
        val plan = if (notifs.isOn(NotifKind.EVENING)) runCatching { tonightPlan(c, today, now, zone) }.getOrNull() else null
        if (plan != null && once(kv, "key.evening.$today") == null) {
            val t = Instant.ofEpochMilli(now).atZone(zone)
            val nowMin = t.hour * 60 + t.minute
            if (KeyNotify.eveningDue(nowMin, plan)) {
                val key = "key.evening.$today"
                kv.put(KvEntity(key, now.toString()))
                post(context, c, ID_EVENING, "soir", KeyNotify.evening(plan, 0, PersonaVoice.current(c.db, key)), key,
                    BuddyMood.DROWSY, "detail/sleep/$today")
            } else {
                return KeyNotify.eveningDelayMin(nowMin, plan)?.let { now + it * 60_000L }
            }
        }
        return null
    }

    /** Tonight's bedtime plan for the logical [day], as the sleep page computes it. */
    suspend fun tonightPlan(c: AppContainer, day: LocalDate, now: Long, zone: ZoneId): TonightPlan.Plan? {
        val state = c.health.state.value
        val s = state.score(day) ?: return null
        val alarms = c.space.alarms
        val label = alarms.nextRing()?.takeIf { it > now }?.let {
            Instant.ofEpochMilli(it).atZone(zone).let { t -> "%02d:%02d".format(t.hour, t.minute) }
        }
        return tonightData(state, day, s, label, alarms.get(), alarms.calendarWake()).p
    }

    private suspend fun once(kv: KvDao, key: String): String? = kv.get(key)

    /** Posts [m] on the "points" channel: a tap asks Halyn about it, « Voir le détail » opens [detail]. */
    internal suspend fun post(
        context: Context, c: AppContainer, id: Int, kind: String, m: KeyNotify.Message, seed: String,
        mood: BuddyMood, detail: String?, extra: (NotificationCompat.Builder) -> Unit = {},
    ) {
        if (!Notifications.canPost(context)) return
        val b = NotificationCompat.Builder(context, "points")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(m.title)
            .setContentText(m.body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(m.body))
            .setAutoCancel(true)
        NotifChat.openChat(b, context, kind, m, id, detail)
        extra(b)
        val spec = NotifFace.Spec(PersonaVoice.mix(c.db).voiceFor(seed), mood)
        runCatching { NotificationManagerCompat.from(context).notify(id, NotifFace.face(b, context, spec).build()) }
    }
}
