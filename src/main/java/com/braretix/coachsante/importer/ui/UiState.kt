package com.braretix.coachsante.importer.ui

import com.braretix.coachsante.importer.engine.ImportReport
import com.braretix.coachsante.importer.engine.SourceStats
import com.braretix.coachsante.importer.mapping.DataType
import com.braretix.coachsante.importer.mapping.ImportSettings
import java.time.LocalDate

data class UiState(
    val screen: Screen = Screen.HOME,
    val file: PickedFile? = null,
    val types: Set<DataType> = DataType.defaults,
    val onlySome: Boolean = false,
    /** Catégories indisponibles pour l'import. */
    val unavailable: Set<DataType> = emptySet(),
    val startDate: LocalDate? = null,
    val endDate: LocalDate = ImportSettings.defaultEndDate(),
    val sources: Set<String>? = null, // null = toutes
    val knownSources: List<SourceStats> = emptyList(),
    val analysis: AnalysisUi = AnalysisUi(),
    val hcStatus: Int = 3,
    val granted: Set<String> = emptySet(),
    val resumeAvailable: Boolean = false,
    val importUi: ImportUi = ImportUi(),
    val report: ImportReport? = null,
    val message: String? = null,
) {
    fun settings(): ImportSettings = ImportSettings(types, startDate, endDate, sources)
    val requiredPermissions: Set<String> get() = DataType.permissionsFor(types)
    /**
     * Empty when every required permission is already granted.
     */
    val missingPermissions: Set<String> get() = requiredPermissions - granted

    /**
     * Le comptage planifié a été calculé sur une sélection qui n'a pas changé depuis :
     * même période, mêmes sources. Si l'utilisateur a coché un type de plus, il faut
     * relancer l'analyse.
     */
    val analysisUpToDate: Boolean
        get() {
            analysis.stats ?: return false
            // Types are left out of the equality check, so unchecking a type keeps the analysis
            // valid; only a checked type missing from settingsUsed forces a rerun.
            return !analysis.running && types.isNotEmpty() &&
                analysis.settingsUsed?.copy(types = types) == settings() &&
                // tous les types cochés doivent avoir un résultat (pas seulement qu'il en existe un)
                analysis.settingsUsed?.types?.containsAll(types) == true
        }

    /**
     * Returns 0 when there is no analysis or the type has no entry.
     */
    fun plannedFor(dt: DataType): Long = analysis.stats?.types?.get(dt)?.planned ?: 0
    /**
     * Sums only the checked types, even if the analysis covered more.
     */
    val plannedTotal: Long get() = types.sumOf { plannedFor(it) }
}
