/*
 * Drives the importer's screens from one UiState flow, where the screen field picks what is shown
 * and the other fields carry data. A picked file leads to settings, then a dry-run analysis on the
 * IO dispatcher that fills progress, statistics and known sources. Permissions follow, then a
 * WorkManager import whose progress is observed through a unique-work flow and which ends on the
 * summary screen with the saved report. State and analysisJob are shared by every method, and
 * runAnalysis and startImport do nothing until a file has been picked.
 */
package com.braretix.coachsante.importer.ui

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.util.Xml
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.HealthConnectFeatures
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.braretix.coachsante.importer.engine.DryRunWriter
import com.braretix.coachsante.importer.engine.ImportPipeline
import com.braretix.coachsante.importer.engine.ImportProgressStore
import com.braretix.coachsante.importer.engine.ImportRequest
import com.braretix.coachsante.importer.engine.ImportWorker
import com.braretix.coachsante.importer.engine.ReportStore
import com.braretix.coachsante.importer.mapping.DataType
import com.braretix.coachsante.importer.parser.AppleHealthParser
import com.braretix.coachsante.importer.parser.ExportSource
import java.io.File
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Machine à états plate : [Screen] choisit l'écran, le reste de [UiState]
 * porte les données.
 */
class AppViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Every write goes through update with a copy, because analysis progress, import progress and
     * UI events can change the state from different coroutines at once.
     */
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    /**
     * Holds the running dry-run so that a new analysis or a back press can cancel it.
     */
    private var analysisJob: Job? = null

    init {
        observeImportWork()
        // Types non lisibles sur cet appareil : exclus d'emblée (non cochables).
        val unsupported = DataType.entries.filter { t ->
            t.feature != null && runCatching {
                // Any exception while querying, for example when Health Connect is absent, makes
                // getOrDefault(true) treat the type as unavailable. Types with a null feature are
                // always kept.
                val status = HealthConnectClient.getOrCreate(app).features.getFeatureStatus(t.feature!!)
                status != HealthConnectFeatures.FEATURE_STATUS_AVAILABLE
            }.getOrDefault(true)
        }.toSet()
        // Removes unavailable types from the current selection so they can never be imported.
        _state.update { it.copy(unavailable = unsupported, types = it.types - unsupported) }
    }

    fun goTo(screen: Screen) {
        _state.update { it.copy(screen = screen, message = null) }
        // Entering PERMISSIONS re-reads SDK status and grants, and entering SUMMARY reloads the
        // report from storage, which may be null.
        if (screen == Screen.PERMISSIONS) refreshHealthConnect()
        if (screen == Screen.SUMMARY) {
            _state.update { it.copy(report = ReportStore.load(getApplication())) }
        }
    }

    /** Retour Android : remonte la machine à états. false = laisser l'OS quitter l'app. */
    fun back(): Boolean {
        // goTo also clears any message. HOME and IMPORT return false without navigating, so the OS
        // handles back there.
        val s = _state.value
        goTo(
            when (s.screen) {
                Screen.PERMISSIONS -> Screen.ANALYSIS
                Screen.SUMMARY -> Screen.HOME
                Screen.ANALYSIS -> {
                    // Leaving ANALYSIS stops a running dry-run before returning to SETTINGS.
                    cancelAnalysis()
                    Screen.SETTINGS
                }
                Screen.SETTINGS -> Screen.HOME
                Screen.HOME -> return false
                Screen.IMPORT -> return false
            },
        )
        return true
    }

    // region Fichier et réglages

    fun onFilePicked(uri: Uri) {
        val app = getApplication<Application>()
        // A failure to keep a persistable read grant is ignored.
        runCatching {
            app.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // If describe fails, the file is shown as "export" with size -1.
        val picked = runCatching { ExportSource.describe(app, uri) }.getOrNull()
        // A new file drops earlier analysis results and known sources, because they belonged to
        // the previous export.
        _state.update { s ->
            s.copy(
                file = PickedFile(uri, picked?.displayName ?: "export", picked?.size ?: -1L),
                screen = Screen.SETTINGS,
                analysis = AnalysisUi(),
                knownSources = emptyList(),
                sources = null, // tout accepté jusqu'à la prochaine analyse
            )
        }
    }

    fun setOnlySome(on: Boolean) {
        // Turning onlySome on empties the selection for manual choice, and turning it off restores
        // the defaults minus unavailable types.
        _state.update { s ->
            s.copy(onlySome = on, types = if (on) emptySet() else DataType.defaults - s.unavailable)
        }
    }

    fun toggleType(dt: DataType, checked: Boolean) {
        _state.update { s ->
            s.copy(types = if (checked) s.types + dt else s.types - dt)
        }
    }

    fun setStartDate(date: LocalDate?) = _state.update { it.copy(startDate = date) }

    fun setEndDate(date: LocalDate) = _state.update { it.copy(endDate = date) }

    fun toggleSource(name: String, checked: Boolean) {
        _state.update { s ->
            val current = s.sources ?: s.knownSources.map { it.name }.toSet()
            val next = if (checked) current + name else current - name
            // Tout coché = pas de filtre.
            s.copy(sources = if (next == s.knownSources.map { it.name }.toSet()) null else next)
        }
    }

    fun selectAllSources() = _state.update { it.copy(sources = null) }

    // endregion

    // region Analyse

    fun runAnalysis() {
        val s = _state.value
        // Without a picked file, the analysis is not started.
        val file = s.file ?: return
        val request = s.settings()
        // Cancels any previous run so that two pipelines never update the same analysis state.
        analysisJob?.cancel()
        _state.update {
            // Records the settings this run used alongside its results.
            it.copy(screen = Screen.ANALYSIS, analysis = AnalysisUi(running = true, settingsUsed = request))
        }
        // Runs the pipeline with DryRunWriter on the IO dispatcher.
        analysisJob = viewModelScope.launch(Dispatchers.IO) {
            try {
                val result = ExportSource.open(getApplication(), file.uri).use { src ->
                    ImportPipeline(
                        settings = request,
                        parser = AppleHealthParser { Xml.newPullParser() },
                        writer = DryRunWriter,
                        onProgress = { p ->
                            val frac = if (p.totalBytes > 0) p.bytesRead.toFloat() / p.totalBytes else 0f
                            _state.update {
                                // Progress fraction is bytesRead / totalBytes, so 50 MB read of
                                // 200 MB gives 0.25. A zero or negative total shows 0.
                                it.copy(
                                    analysis = it.analysis.copy(
                                        progress = frac,
                                        itemsRead = p.itemsRead,
                                        currentType = p.currentType,
                                    ),
                                )
                            }
                        },
                    ).run(src.xml, { src.bytesRead }, src.totalBytes, src.entryName)
                }
                // Puts the sources with the most recent latest timestamp first. Sources whose
                // latest is null compare as smallest and end up last.
                val sources = result.sources.values.sortedByDescending { it.latest?.toInstant() }
                _state.update {
                    it.copy(
                        knownSources = sources,
                        analysis = it.analysis.copy(
                            running = false,
                            progress = 1f,
                            stats = result,
                        ),
                    )
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine actually stops instead of showing an
                // error.
                throw e
            } catch (e: Exception) {
                // Any other failure ends the run and shows the exception class name and its
                // message.
                _state.update {
                    it.copy(
                        analysis = it.analysis.copy(
                            running = false,
                            error = "${e.javaClass.simpleName} : ${e.message ?: ""}",
                        ),
                    )
                }
            }
        }
    }

    private fun cancelAnalysis() {
        analysisJob?.cancel()
        analysisJob = null
        _state.update {
            // Keeps finished results and only resets the analysis state if it was still running.
            if (it.analysis.running) it.copy(analysis = AnalysisUi()) else it
        }
    }

    // endregion

    // region Permissions Health Connect

    fun refreshHealthConnect() {
        val app = getApplication<Application>()
        viewModelScope.launch {
            val sdk = HealthConnectClient.getSdkStatus(app)
            // Grants are queried only when the SDK is available. A failure yields an empty set.
            val granted = if (sdk == HealthConnectClient.SDK_AVAILABLE) {
                runCatching {
                    HealthConnectClient.getOrCreate(app).permissionController.getGrantedPermissions()
                }.getOrDefault(emptySet())
            } else {
                emptySet()
            }
            // Présence d'un import interrompu pour CETTE sélection (checkpoints).
            val s = _state.value
            // The checkpoint key is a fingerprint of URI, size and current settings, so changing
            // any setting changes whether a resume is offered. The store read runs on IO.
            val resume = s.file != null && withContext(Dispatchers.IO) {
                ImportProgressStore(app).hasResume(
                    ImportRequest(s.file.uri.toString(), s.file.size, s.settings()).fingerprint(),
                )
            }
            _state.update { it.copy(hcStatus = sdk, granted = granted, resumeAvailable = resume) }
        }
    }

    /** Résultat du contrat de permissions Health Connect (ensemble des accordées). */
    fun onPermissionsResult(granted: Set<String>) {
        // Shows the new grants at once. The refresh that follows replaces them with the set
        // reported by Health Connect.
        _state.update { it.copy(granted = it.granted + granted) }
        refreshHealthConnect()
    }

    // endregion

    // region Import (Worker)

    fun startImport() {
        val s = _state.value
        val file = s.file ?: return
        // Shows ENQUEUED immediately, before the observer reports the first WorkInfo.
        ImportWorker.enqueue(getApplication(), ImportRequest(file.uri.toString(), file.size, s.settings()))
        _state.update { it.copy(screen = Screen.IMPORT, importUi = ImportUi(WorkInfo.State.ENQUEUED)) }
    }

    fun cancelImport() = ImportWorker.cancel(getApplication())

    private fun observeImportWork() {
        val wm = WorkManager.getInstance(getApplication())
        viewModelScope.launch {
            // Observes the unique work named "apple-health-import" for the lifetime of the
            // ViewModel.
            wm.getWorkInfosForUniqueWorkFlow("apple-health-import").collect { infos ->
                // Un seul travail unique : le dernier reflète l'import courant.
                val info = infos.lastOrNull() ?: return@collect
                val p = info.progress
                val ui = ImportUi(
                    state = info.state,
                    bytes = p.getLong("bytes", 0L),
                    total = p.getLong("total", -1L),
                    typeLabel = p.getString("type").orEmpty(),
                    written = p.getLong("written", 0L),
                    skipped = p.getLong("skipped", 0L),
                    errors = p.getLong("errors", 0L),
                    backoffMillis = p.getLong("backoff", 0L),
                )
                _state.update {
                    // Unfinished work seen on HOME opens IMPORT, and finished work seen on IMPORT
                    // opens SUMMARY. Every other screen stays as it is.
                    val screen = when {
                        // Reprise au lancement de l'app : l'import en cours s'affiche.
                        !info.state.isFinished && it.screen == Screen.HOME -> Screen.IMPORT
                        info.state.isFinished && it.screen == Screen.IMPORT -> Screen.SUMMARY
                        else -> it.screen
                    }
                    if (screen == Screen.SUMMARY) {
                        it.copy(
                            screen = screen,
                            importUi = ui,
                            report = ReportStore.load(getApplication()),
                        )
                    } else {
                        // A finished WorkInfo no longer carries progress data, so the last live
                        // counters are kept instead of being reset to defaults.
                        it.copy(screen = screen, importUi = if (info.state.isFinished) it.importUi else ui)
                    }
                }
            }
        }
    }

    // endregion

    /** Exporte `import_log.txt` suivi du rapport final vers [target]. */
    fun exportLog(target: Uri) {
        val app = getApplication<Application>()
        viewModelScope.launch(Dispatchers.IO) {
            val result = runCatching {
                // Mode "wt" truncates the target. A null stream or a missing report ends in
                // failure, although log bytes may already have been written.
                app.contentResolver.openOutputStream(target, "wt")?.use { out ->
                    val log = File(app.filesDir, "import_log.txt")
                    if (log.exists()) log.inputStream().use { it.copyTo(out) }
                    val report = ReportStore.load(app)
                        ?: error("Impossible d'écrire le fichier")
                    out.write("\n${report.toText()}".toByteArray())
                } ?: error("Impossible d'écrire le fichier")
            }
            // Either result is reported as a message, which clearMessage or the next goTo removes.
            _state.update {
                it.copy(
                    message = if (result.isSuccess) {
                        "Journal exporté."
                    } else {
                        "Échec de l'export : ${result.exceptionOrNull()?.message}"
                    },
                )
            }
        }
    }

    fun clearMessage() = _state.update { it.copy(message = null) }
}
