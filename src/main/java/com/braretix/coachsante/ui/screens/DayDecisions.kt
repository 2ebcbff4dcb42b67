package com.braretix.coachsante.ui.screens

/** Synthèse des décisions du jour. */
data class DayDecisions(val paused: Boolean, val stayed: Boolean, val adjusted: List<String>) {
  /**
   * False only when neither flag is set and adjusted is empty.
   */
  val any: Boolean get() = paused || stayed || adjusted.isNotEmpty()
}
