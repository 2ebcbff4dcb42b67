package com.braretix.coachsante.ui.screens.activity

/**
 * Fenêtre d'observation : 7J · 30J · 3M · 1A · YTD.
 */
enum class Span(val label: String) { D7("7J"), D30("30J"), M3("3M"), Y1("1A"), YTD("YTD") }
