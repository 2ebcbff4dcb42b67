package com.braretix.coachsante.ui.screens.strength

import java.time.format.DateTimeFormatter
import java.util.Locale

// ── Helpers ───────────────────────────────────────────────────────────────────

private val oPointFmt   = DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.FRENCH)
/**
 * MMM gives the abbreviated French month name.
 */
private val oShortFmt   = DateTimeFormatter.ofPattern("d MMM yyyy",  Locale.FRENCH)
/**
 * Quotes keep à as literal text; HH gives 24-hour time.
 */
private val oSessionFmt = DateTimeFormatter.ofPattern("EEEE d MMMM 'à' HH:mm", Locale.FRENCH)
