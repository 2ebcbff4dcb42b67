/*
 * Builds one data universe for a given demo flag: a database opened for that flag, the
 * repositories and stores built on it, and the AI coach chat connected to them through hooks.
 * Property initializers create every store first, so the init block can register the coach's fact
 * providers, attach refresh hooks and, in demo mode, seed fictional data. The private functions
 * below serve the chat. They build its system prompt from settings, today's health state and every
 * registered fact provider, run its tool calls against this universe's stores, and supply memory,
 * reply notifications and the steps export.
 */
package com.braretix.coachsante

import com.braretix.coachsante.ai.AiContext
import com.braretix.coachsante.ai.CoachChat
import com.braretix.coachsante.ai.UsageTracker
import com.braretix.coachsante.alarm.AlarmScheduler
import com.braretix.coachsante.alarm.AlarmStore
import com.braretix.coachsante.bio.HealthDocStore
import com.braretix.coachsante.bio.HealthRecordText
import com.braretix.coachsante.calendar.CalendarAccess
import com.braretix.coachsante.data.HealthRepository
import com.braretix.coachsante.data.HomeLayoutStore
import com.braretix.coachsante.data.db.AppDatabase
import com.braretix.coachsante.data.db.KvEntity
import com.braretix.coachsante.data.demo.DemoSeeder
import com.braretix.coachsante.journal.JournalDemo
import com.braretix.coachsante.journal.JournalRepository
import com.braretix.coachsante.media.MediaTool
import com.braretix.coachsante.points.PointsEngine
import com.braretix.coachsante.strength.CustomExercises
import com.braretix.coachsante.strength.StrengthRepository
import com.braretix.coachsante.util.Notifications
import com.braretix.coachsante.weather.WeatherRepository
import com.braretix.coachsante.widget.OrbeWidgets
import com.braretix.coachsante.ai.AppGuide
import com.braretix.coachsante.ai.FollowUps
import com.braretix.coachsante.ai.IntelligenceStore
import com.braretix.coachsante.ai.MorphoAnalysis
import com.braretix.coachsante.ai.OrbeFiles
import com.braretix.coachsante.ai.Prompts
import com.braretix.coachsante.ai.QuickReplies
import com.braretix.coachsante.notify.Reminder
import com.braretix.coachsante.notify.Reminders
import com.braretix.coachsante.points.FollowUp
import com.braretix.coachsante.scoring.InjuryArea
import com.braretix.coachsante.scoring.StatusKind
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Univers de données piloté par le mode démo : la démo y vit isolée du réel. Les dépendances
 * partagées restent côté [AppContainer] et sont lues via [c].
 */
class DataSpace(c: AppContainer, val demo: Boolean) {
    /**
     * Every store below is built on this database, the calendar through its kv() table, and
     * close() shuts only this one.
     */
    val db = AppDatabase.open(c.app, demo = demo)
    // En démo : pas de source Samsung Health, les données fictives suffisent.
    val health = HealthRepository(c.healthConnect, db, c.settings, demo = demo, samsung = if (demo) null else c.samsungHealth)
    val homeLayout = HomeLayoutStore(db)
    // Même instance pour les points et le coach IA.
    val usage = UsageTracker(db)
    val points = PointsEngine(db, health, c.claude, c.apiKeys, c.settings, usage, Notifications.AndroidPoster(c.app), demo = demo)
    val alarms = AlarmStore(db)
    val strength = StrengthRepository(db)
    val journal = JournalRepository(db)
    val calendar = CalendarAccess(c.app, db.kv())
    /**
     * The hook lambdas capture this DataSpace, so prompt and tool calls read this universe's
     * stores and current health state each time they run, not a snapshot taken at construction.
     */
    val chat = CoachChat(
        db, health, c.claude, c.apiKeys, c.settings, usage, strength, c.exercises,
        archiveRoot = c.app.filesDir,
        systemPrompt = { chatPrompt(c, this) },
        runMedia = { args -> MediaTool.run(c.app, args) },
        runTools = { name, input -> chatTools(c, this, name, input) },
        calendar = calendar,
        // En démo : pas de mémoire.
        memory = if (demo) null else ({ chatMemory(c) }),
        notifyChatReply = { reply -> chatNotify(c, reply) },
        exportSteps = { chatExport(c) },
    )
    val weather = WeatherRepository(c.app, db)
    val customExercises = CustomExercises(db, c.exercises)

    /**
     * Runs after all property initializers above, so every store handed to the fact providers and
     * hooks already exists.
     */
    init {
        // Fournisseurs de faits injectés dans le contexte du coach IA.
        AiContext.registerFacts("temps_ecran", ScreenTimeFacts(c))
        // CycleFacts gets both the container and this universe, while the providers below get only
        // this universe.
        AiContext.registerFacts("cycle_menstruel", CycleFacts(c, this))
        AiContext.registerFacts("consulter", ConsultFacts(this))
        AiContext.registerFacts("travail", WorkFacts(this))
        AiContext.registerFacts("situations", SituationFacts(this))
        AiContext.registerFacts("agenda", AgendaFacts(this))
        AiContext.registerFacts("seances_manquees", MissedSessionsFacts(this))
        AiContext.registerFacts("programme_sportif", ProgramFacts(this))
        // These two are stateless objects that read the database passed to facts(), which
        // chatPrompt supplies as space.db.
        AiContext.registerFacts("signal_maladie", SignalMaladieFacts)
        AiContext.registerFacts("rester_actif", StayActiveFacts)

        // À chaque rafraîchissement : widgets mis à jour, puis tâches de fond.
        health.setOnRefreshed {
            // Widgets update synchronously inside the refresh callback, before any background job
            // is launched.
            OrbeWidgets.updateAll(c.app)
            // Liaison des blocs muscu aux séances de la montre, dans le scope applicatif.
            c.scope.launch { runCatching { strength.autoLink { d -> health.state.value.day(d)?.workouts ?: emptyList() } } }
            // this@DataSpace is required because inside launch the receiver is the CoroutineScope.
            c.scope.launch { refreshSleep(c, this@DataSpace) }
            // Pas en démo.
            if (!demo) c.scope.launch { rescheduleAlarms(c) }
        }
        // Chargement des exercices personnalisés.
        c.scope.launch { customExercises.load() }
        // The steps run in sequence inside one coroutine, so the fictional data and default
        // journal definitions exist before the demo journal is seeded.
        if (demo) {
            // Démo : données fictives, puis journal de démo une seule fois.
            c.scope.launch {
                DemoSeeder.seedIfNeeded(db)
                journal.ensureDefaults()
                val kv = db.kv()
                // The flag is written only after seeding finishes, so the demo journal is seeded
                // once per demo database, and an interrupted seed runs again at the next launch.
                if (kv.get("demo_journal_v1") == null) {
                    // Attend le premier état de santé chargé.
                    JournalDemo.seed(db, health.state.first { !it.loading })
                    kv.put(KvEntity("demo_journal_v1", "1"))
                }
            }
        }
    }

    /** Ferme la base de cet univers. */
    fun close(): Result<Unit> = runCatching { db.close() }
}

// ── Crochets du coach IA (DataSpace.chat). ──

/** Consigne système du chat : rôle, personnalité, règles de réponse, faits du jour. */
private suspend fun chatPrompt(c: AppContainer, space: DataSpace): String {
    // Intelligence settings supply the personality mix, the first name and the follow-ups switch
    // read below.
    val s = IntelligenceStore(space.db).get()
    val state = space.health.state.value
    val today = LocalDate.now()
    // A provider that throws contributes nothing instead of failing the whole prompt.
    val facts = AiContext.extraFacts.values.flatMap { p -> runCatching { p.facts(space.db, state, today) }.getOrDefault(emptyList()) }
    return buildString {
        append(Prompts.CHAT_SYSTEM).append("\n\n").append(s.mix.systemBlock())
        s.firstName?.let { append("\nLa personne s'appelle ").append(it).append('.') }
        append("\n\n").append(AppGuide.TEXT)
        append("\n\n").append(QuickReplies.INSTRUCTION)
        if (s.followUps) append("\n").append(FollowUps.INSTRUCTION)
        append("\n\nAujourd'hui : ").append(AiContext.day(state.day(today), state.score(today), ZoneId.systemDefault()))
        // With facts ["a", "b"] this appends "\nFaits :\n- a\n- b".
        if (facts.isNotEmpty()) append("\nFaits :\n").append(facts.joinToString("\n") { "- $it" })
        // The health record block is added only when load returns text.
        HealthRecordText.load(space.db)?.let { append("\n\n").append(it) }
    }
}

/** Outils du chat qui touchent aux stores de cet univers ; null pour un outil inconnu. */
private suspend fun chatTools(c: AppContainer, space: DataSpace, name: String, input: JsonObject): String? {
    // Both helpers return null for a missing key, and intOrNull also returns null for non-integer
    // text such as "abc". jsonPrimitive throws when the value is an object or array.
    fun s(k: String) = input[k]?.jsonPrimitive?.contentOrNull
    fun i(k: String) = input[k]?.jsonPrimitive?.intOrNull
    val state = space.health.state.value
    val zone = ZoneId.systemDefault()
    val today = LocalDate.now()
    // The window is clamped to 1..90 days: 200 becomes 90, 0 becomes 1, and a missing value
    // becomes 7.
    val days = (i("days") ?: 7).coerceIn(1, 90)
    // Dates run oldest first, ending today: with days = 3 they are today minus 2, today minus 1,
    // then today.
    val range = (days - 1 downTo 0).map { today.minusDays(it.toLong()) }
    return when (name) {
        "get_scores" -> range.joinToString("\n") { d -> "$d : ${AiContext.scores(state.score(d))}" }
        "get_sleep" -> {
            // A missing or unparsable date falls back to today.
            val d = s("date")?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: today
            "$d : ${AiContext.sleep(state.day(d)?.sleep, zone)}"
        }
        "get_workouts" -> range.flatMap { d -> state.day(d)?.workouts.orEmpty().map { "$d : ${AiContext.workout(it, zone)}" } }
            .joinToString("\n").ifBlank { "Aucune séance sur $days jours." }
        "get_journal" -> space.db.journal().entries(today.minusDays(days.toLong()).toString())
            .joinToString("\n") { "${it.date} ${it.defId} = ${it.value}" }.ifBlank { "Journal vide sur $days jours." }
        "get_points" -> space.db.points().latest(5).joinToString("\n\n") { "${it.title}\n${it.summary}" }.ifBlank { "Aucun point." }
        "get_health_documents" -> HealthDocStore(space.db).all().joinToString("\n\n") { d ->
            "${d.title} (${d.docKind.label.lowercase()}, ${d.date})\n${d.summary}" + d.facts.joinToString("") { "\n- $it" }
        }.ifBlank { "Aucun document de santé." }
        "log_journal" -> {
            // This return exits chatTools itself, so the error text becomes the tool result.
            val id = s("id") ?: return "id manquant."
            // The value is taken as an integer first, then as text parsed to an integer, else 1:
            // "3" gives 3, "x" gives 1.
            space.journal.set(today, id, i("value") ?: s("value")?.toIntOrNull() ?: 1)
            "Noté dans le journal du $today : $id."
        }
        "set_status" -> {
            // Matching is case-insensitive, and any unrecognised or missing status resets to
            // ACTIVE.
            val kind = when (s("status")?.lowercase()) {
                "malade", "sick" -> StatusKind.SICK; "blesse", "blessé", "injured" -> StatusKind.INJURED
                "pause", "paused" -> StatusKind.PAUSED; else -> StatusKind.ACTIVE
            }
            // The zone matches an InjuryArea by name or label, ignoring case. With no match the
            // area stays null.
            val area = s("zone")?.let { z -> InjuryArea.entries.firstOrNull { it.name.equals(z, true) || it.label.equals(z, true) } }
            space.health.status.set(kind, null, area)
            // The rescore runs after the status change so that scores reflect the new status.
            space.health.rescore()
            "Statut : ${kind.label}" + (area?.let { " (${it.label})" } ?: "") + "."
        }
        "create_follow_up" -> {
            val store = space.points.config
            // The id is the first 10 characters of a random UUID. The hour is clamped to 0..23 and
            // stored as minutes: 25 becomes 23, which gives 1380.
            val f = FollowUp(id = UUID.randomUUID().toString().take(10), name = s("name") ?: "Suivi",
                minute = (i("hour") ?: 9).coerceIn(0, 23) * 60, createdAt = System.currentTimeMillis())
            // The new follow-up is appended to the existing list and the whole config is saved.
            store.save(store.get().let { it.copy(followUps = it.followUps + f) })
            "Point de suivi créé. [[followup:${f.id}]]"
        }
        "set_reminder" -> {
            val r = Reminder(id = Reminders.newId(), title = s("text") ?: "Rappel",
                minute = (i("hour") ?: 9).coerceIn(0, 23) * 60 + (i("minute") ?: 0).coerceIn(0, 59), createdAt = Reminders.epochNow())
            Reminders.save(space.db, Reminders.all(space.db) + r)
            // The full list is saved first, then every reminder is rescheduled so the new one is
            // picked up.
            Reminders.rescheduleAll(c.app, space.db)
            "Rappel créé : « ${r.title} » chaque jour à %02d:%02d.".format(r.minute / 60, r.minute % 60)
        }
        "set_travel_rhythm" -> if (space.health.travel.get().activeTrip == null) "Aucun voyage en cours."
            else space.health.travel.setRhythm(s("mode")).let { AlarmScheduler.reschedule(c.app); "Rythme du voyage : ${s("mode")}." }
        "remember" -> OrbeFiles(space.db).remember(s("category") ?: "Memories", s("fact") ?: return "fait manquant.").let { "Retenu." }
        "forget" -> "Oublié : ${OrbeFiles(space.db).forget(s("match") ?: return "match manquant.")} fait(s)."
        else -> null
    }
}

/** Mémoire durable du coach (fichiers Core et Memories d'Halyn, résumé de la dernière analyse morphologique). */
private suspend fun chatMemory(c: AppContainer): String? {
    val files = OrbeFiles(c.db)
    // Null parts are dropped. When both are null the joined text is empty, so the chat receives
    // null rather than a blank string.
    return listOfNotNull(files.memoryContext(), MorphoAnalysis.memoryBlock(files.all())).joinToString("\n\n").ifBlank { null }
}

/** Après une réponse : les widgets relisent les données que les outils ont pu changer. */
private fun chatNotify(c: AppContainer, reply: String) {
    // A blank reply skips the widget refresh.
    if (reply.isNotBlank()) OrbeWidgets.updateAll(c.app)
}

/** Pas par jour de cet univers, en CSV (outil export_steps). */
private fun chatExport(c: AppContainer): String =
    "date;pas\n" + c.health.state.value.days.sortedBy { it.date }.joinToString("\n") { "${it.date};${it.steps ?: ""}" }
