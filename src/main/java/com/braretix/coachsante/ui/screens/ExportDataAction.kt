/*
 * Forwards the context, container and destination URI unchanged to exportTo.
 */
package com.braretix.coachsante.ui.screens

import android.content.Context
import android.net.Uri
import com.braretix.coachsante.AppContainer

suspend fun exportDataAction(context: Context, container: AppContainer, uri: Uri) {
    exportTo(context, container, uri)
}
