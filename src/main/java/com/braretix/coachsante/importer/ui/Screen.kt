package com.braretix.coachsante.importer.ui

/** Écrans du flux. */
enum class Screen { HOME, SETTINGS, ANALYSIS, PERMISSIONS, IMPORT, SUMMARY }
