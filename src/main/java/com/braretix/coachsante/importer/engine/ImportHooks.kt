package com.braretix.coachsante.importer.engine

import android.content.Context

/**
 * Minimal bridge so the importer stays decoupled from the rest of the app.
 * Other modules register callbacks here.
 */
object ImportHooks {
    /** Invoked after a successful import, if registered. */
    @Volatile
    var onImportSucceeded: (suspend (Context) -> Unit)? = null
}
