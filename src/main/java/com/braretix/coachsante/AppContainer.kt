package com.braretix.coachsante

import android.content.Context
import com.braretix.coachsante.ai.ClaudeClient
import com.braretix.coachsante.cloud.OrbeCloud
import com.braretix.coachsante.data.HealthRepository
import com.braretix.coachsante.data.db.AppDatabase
import com.braretix.coachsante.data.healthconnect.HealthConnectManager
import com.braretix.coachsante.data.prefs.ApiKeyRepository
import com.braretix.coachsante.data.prefs.KeyStoreCrypto
import com.braretix.coachsante.data.prefs.SettingsStore
import com.braretix.coachsante.data.samsung.SamsungHealthReader
import com.braretix.coachsante.diagnostics.LatencyLogStore
import com.braretix.coachsante.strength.ExerciseLibrary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking

/**
 * Holds the app's shared services. Data access goes through the replaceable space, so it follows
 * the demo mode.
 */
class AppContainer(context: Context) {
    /**
     * Keeps only the application context, so a passed Activity is not retained by this long-lived
     * object.
     */
    val app: Context = context.applicationContext
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    val healthConnect = HealthConnectManager(app)
    val settings = SettingsStore(app)
    val apiKeys = ApiKeyRepository(settings.apiKeySlot, KeyStoreCrypto())
    val claude: ClaudeClient by lazy { ClaudeClient(ClaudeClient.defaultHttp()) }
    val latencyStore = LatencyLogStore(app.filesDir)

    /** Bibliothèque d'exercices. */
    val exercises = ExerciseLibrary(app)

    /** Client du backend Orbe. */
    val cloud: OrbeCloud by lazy { OrbeCloud(this) }

    /** Lecture de Samsung Health. */
    val samsungHealth: SamsungHealthReader by lazy {
        SamsungHealthReader(app)
    }

    /**
     * Espace de données courant (réel ou démo). Lu à chaque appel et remplacé lors d'un
     * changement de mode ; [spaces] l'émet à nouveau, pour les observateurs qui doivent suivre.
     */
    private val spaceFlow = MutableStateFlow(DataSpace(this, runBlocking { settings.current().demoMode }))
    val spaces: StateFlow<DataSpace> get() = spaceFlow
    val space: DataSpace get() = spaceFlow.value

    /**
     * Read through on every access; a cached db or health would keep pointing at a closed space
     * after a mode switch.
     */
    val demo: Boolean get() = space.demo
    val db: AppDatabase get() = space.db
    val health: HealthRepository get() = space.health

    /** Bascule le mode démo : enregistre le choix, remplace l'espace et ferme l'ancien. */
    suspend fun setDemoMode(on: Boolean) {
        // Saved first, because construction reads demoMode from settings at the next start.
        settings.setDemoMode(on)
        val old = space
        // The new space is published before the old one is closed.
        spaceFlow.value = DataSpace(this, on)
        old.close()
    }
}
