package com.braretix.coachsante.ui

import androidx.navigation.NavHostController
import com.braretix.coachsante.ai.HealthReport

/** Navigue vers une conversation de section de bilan préparée. */
fun openReportSectionNavigate(nav: NavHostController, section: HealthReport.Section, cid: String) =
    nav.navigate(Routes.coach("Bilan", section.question, cid, isPoint = true))
