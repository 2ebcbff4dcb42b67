/*
 * Groups navigation actions as lambdas that callers invoke.
 */
package com.braretix.coachsante.ui.screens

import java.time.LocalDate

/**
 * watchCheck defaults to the sources lambda, so both do the same unless overridden; cycle,
 * navigate, ask and data default to no-ops.
 */
internal class HomeNav(
    val settings: () -> Unit,
    val permissions: () -> Unit,
    val sources: () -> Unit,
    val watchCheck: () -> Unit = sources,
    val cycle: () -> Unit = {},
    val detail: (category: String, day: LocalDate) -> Unit,
    val timeline: (day: LocalDate) -> Unit,
    val categories: () -> Unit,
    val editHome: () -> Unit,
    val points: () -> Unit,
    val openPoint: (id: Long) -> Unit,
    val bedtime: () -> Unit,
    val navigate: (String) -> Unit = {},
    val ask: (String) -> Unit = {},
    val data: () -> Unit = {},
)
