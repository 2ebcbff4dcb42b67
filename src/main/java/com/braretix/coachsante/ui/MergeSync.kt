package com.braretix.coachsante.ui

import android.content.Context
import android.content.Intent
import com.braretix.coachsante.AppContainer
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Le pont avec l'app **Merge** : Coach-Santé peut la lancer et relire ses propres données de
 * santé après coup.
 */
object MergeSync {

    const val PACKAGE = "com.mergecorp.mergeandroid"

    /** Délai entre la première et la seconde lecture. */
    private const val SECOND_READ_DELAY_MS = 45_000L

    /** L'intent de lancement de l'app Merge (nouvelle tâche), ou null si absente. */
    fun launchIntent(context: Context): Intent? =
        context.packageManager.getLaunchIntentForPackage(PACKAGE)
            ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /**
     * An app with no launcher activity counts as not installed.
     */
    fun isInstalled(context: Context): Boolean = launchIntent(context) != null

    /**
     * Relit **deux** fois les données de santé : tout de suite, puis après
     * [SECOND_READ_DELAY_MS].
     */
    fun reread(container: AppContainer) {
        // This runs in the container's scope rather than the caller's, so both reads continue
        // after the screen is gone. Cancelling that scope drops the pending second read.
        container.scope.launch {
            container.health.refresh()
            delay(SECOND_READ_DELAY_MS)
            container.health.refresh()
        }
    }
}
