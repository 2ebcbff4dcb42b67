/*
 * Saves the widget appearance, then asks the home-screen widgets to redraw.
 */
package com.braretix.coachsante.ui.screens

import android.content.Context
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.data.prefs.WidgetAppearance
import com.braretix.coachsante.widget.OrbeWidgets
import com.braretix.coachsante.widget.SleepWidget

internal suspend fun saveWidgetAppearance(
    container: AppContainer, appearance: WidgetAppearance, context: Context,
) {
    // This suspending write returns before either refresh below is started.
    container.settings.setWidgetAppearance(appearance)
    // Met aussi à jour les widgets.
    OrbeWidgets.updateAll(context)
    // The sleep widget is refreshed on its own, apart from the Orbe widget set.
    SleepWidget.update(context)
}
