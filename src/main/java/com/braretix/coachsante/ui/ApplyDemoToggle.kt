package com.braretix.coachsante.ui

import android.app.Activity
import com.braretix.coachsante.AppContainer

suspend fun applyDemoToggle(container: AppContainer, on: Boolean, activity: Activity?) {
    // The mode is set before recreating, so the new activity sees it.
    container.setDemoMode(on)
    // Recrée l'activité après le changement de mode
    activity?.recreate()
}
