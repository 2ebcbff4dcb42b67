package com.braretix.coachsante.ui.screens

import java.time.LocalDate

/**
 * Navigation callbacks for the detail screen.
 * ask and metric default to no-ops.
 */
class DetailNav(val back: () -> Unit, val alarm: () -> Unit, val insights: () -> Unit,
                val timeline: (LocalDate) -> Unit,
                val ask: (String, String) -> Unit = { _, _ -> },
                val metric: (String, LocalDate) -> Unit = { _, _ -> })
