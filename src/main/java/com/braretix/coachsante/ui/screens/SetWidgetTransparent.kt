package com.braretix.coachsante.ui.screens

import android.content.Context
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.widget.OrbeWidgets

internal suspend fun setWidgetTransparent(container: AppContainer, on: Boolean, context: Context) {
    // Must run before the refresh, or widgets redraw with the old setting.
    container.settings.setWidgetTransparent(on)
    OrbeWidgets.updateAll(context)          // applique tout de suite le fond des widgets
}
