package com.braretix.coachsante.ui.screens

import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.ai.HealthReportStore
import com.braretix.coachsante.ai.HealthReports
import com.braretix.coachsante.ai.ReportFrequency

/** Assure les rapports de santé depuis un écran (paramètres par défaut). */
internal suspend fun ensureHealthReports(c: AppContainer) = HealthReports.ensure(c)

/**
 * Delegates straight to the store and returns whatever setFrequency returns.
 */
internal suspend fun setReportFrequency(store: HealthReportStore, f: ReportFrequency) = store.setFrequency(f)
