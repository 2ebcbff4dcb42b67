package com.braretix.coachsante.ui.screens

// Shared flag telling whether the demo banner is hidden.
object DemoBanner { @Volatile var hidden = false }
