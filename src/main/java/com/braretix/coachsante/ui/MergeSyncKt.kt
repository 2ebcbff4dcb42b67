@file:JvmName("MergeSyncKt")

package com.braretix.coachsante.ui

import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.braretix.coachsante.AppContainer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Renvoie une action de relecture des données. Si le pont cloud indique une Apple Watch active,
 * on lui demande une actualisation ; sinon on relit via Merge.
 */
@Composable
fun rememberMergeSync(container: AppContainer): () -> Unit {
    val merge = rememberMergeOnly(container)
    val context = LocalContext.current
    return remember(container, context, merge) {
        {
            container.scope.launch {
                // Vérifié à chaque appel ; en cas d'erreur, la montre est considérée inactive.
                val wearLive = runCatching { container.cloud.appleActive() }.getOrDefault(false)
                if (!wearLive) {
                    // Pas de montre active : relecture via Merge.
                    withContext(Dispatchers.Main) { merge() }
                    return@launch
                }
                // Toasts are shown from the main thread. merge() shows one too, hence the same
                // switch above.
                withContext(Dispatchers.Main) {
                    Toast.makeText(context, "Actualisation depuis ton Apple Watch…", Toast.LENGTH_SHORT)
                        .show()
                }
                // A failed watch refresh is dropped silently. Once the watch was reported active,
                // there is no fallback to Merge.
                runCatching { container.cloud.refreshFromWatch() }
            }
        }
    }
}

@Composable
private fun rememberMergeOnly(container: AppContainer): () -> Unit {
    val context = LocalContext.current
    // It is saveable so the pending flag survives activity recreation.
    val waitingReturn = rememberSaveable { mutableStateOf(false) }

    // Au retour sur l'app, relit si une relecture était en attente.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        if (waitingReturn.value) {
            // The flag is cleared before rereading, so one return to the app triggers at most one
            // reread.
            waitingReturn.value = false
            MergeSync.reread(container)
        }
    }

    // This rereads immediately, and the Toast text differs only in demo mode.
    return {
        Toast.makeText(
            context,
            if (container.demo) "Mode Démo : relecture des données fictives."
            else "Je relis les données de ta montre…",
            Toast.LENGTH_SHORT,
        ).show()
        MergeSync.reread(container)
    }
}
