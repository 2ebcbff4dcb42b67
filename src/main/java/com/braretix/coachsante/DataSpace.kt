package com.braretix.coachsante

import com.braretix.coachsante.ai.AiContext
import com.braretix.coachsante.ai.CoachChat
import com.braretix.coachsante.ai.UsageTracker
import com.braretix.coachsante.alarm.AlarmStore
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
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Univers de données piloté par le mode démo : la démo y vit isolée du réel. Les dépendances
 * partagées restent côté [AppContainer] et sont lues via [c].
 */
class DataSpace(c: AppContainer, val demo: Boolean) {
    /**
     * Every store below is built on this database, so the demo flag picks a separate set of data
     * and demo entries never reach the real one.
     */
    val db = AppDatabase.open(c.app, demo = demo)
    // En démo : pas de source Samsung Health, les données fictives suffisent.
    val health = HealthRepository(c.healthConnect, db, c.settings, demo = demo, samsungHealth = if (demo) null else c.samsungHealth)
    val homeLayout = HomeLayoutStore(db)
    // Même instance pour les points et le coach IA.
    val usage = UsageTracker(db)
    val points = PointsEngine(db, health, c.claude, c.apiKeys, c.settings, usage, Notifications.AndroidPoster(c.app), demo = demo)
    val alarms = AlarmStore(db)
    val strength = StrengthRepository(db)
    val journal = JournalRepository(db)
    val calendar = CalendarAccess(c.app, db.kv())
    val chat = CoachChat(
        db, health, c.claude, c.apiKeys, c.settings, usage, strength, c.exercises,
        archiveRoot = c.app.filesDir,
        systemPrompt = { chatPrompt(c, this) },
        runMedia = { args -> MediaTool.run(c.app, args) },
        runTools = { name, input -> chatTools(c, name, input) },
        calendar = calendar,
        // En démo : pas de mémoire.
        memory = if (demo) null else ({ chatMemory(c) }),
        notifyChatReply = { reply -> chatNotify(c, reply) },
        exportSteps = { chatExport(c) },
    )
    val weather = WeatherRepository(c.app, db)
    val customExercises = CustomExercises(db, c.exercises)

    /**
     * Init runs after all properties above are set, so the fact providers and callbacks get a
     * fully built DataSpace.
     */
    init {
        // Fournisseurs de faits injectés dans le contexte du coach IA.
        AiContext.registerFacts("temps_ecran", ScreenTimeFacts(c))
        AiContext.registerFacts("cycle_menstruel", CycleFacts(c, this))
        AiContext.registerFacts("consulter", ConsultFacts(this))
        AiContext.registerFacts("travail", WorkFacts(this))
        AiContext.registerFacts("situations", SituationFacts(this))
        AiContext.registerFacts("agenda", AgendaFacts(this))
        AiContext.registerFacts("seances_manquees", MissedSessionsFacts(this))
        AiContext.registerFacts("programme_sportif", ProgramFacts(this))
        AiContext.registerFacts("signal_maladie", SignalMaladieFacts)
        AiContext.registerFacts("rester_actif", StayActiveFacts)

        // À chaque rafraîchissement : widgets mis à jour, puis tâches de fond.
        health.setOnRefreshed {
            OrbeWidgets.updateAll(c.app)
            // Liaison des blocs muscu aux séances de la montre, dans le scope applicatif.
            c.scope.launch { runCatching { strength.autoLink { d -> health.state.value.day(d)?.workouts ?: emptyList() } } }
            // This runs on every refresh, demo included; only section 3 is skipped in demo.
            c.scope.launch { refreshSection2(c, this@DataSpace) }
            // Pas en démo.
            if (!demo) c.scope.launch { refreshSection3(c) }
        }
        // Chargement des exercices personnalisés.
        c.scope.launch { customExercises.load() }
        if (demo) {
            // Démo : données fictives, puis journal de démo une seule fois.
            c.scope.launch {
                DemoSeeder.seedIfNeeded(db)
                journal.ensureDefaults()
                val kv = db.kv()
                // The flag lives in the demo database and is written only after seeding finishes,
                // so an interrupted seed runs again on the next start.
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
