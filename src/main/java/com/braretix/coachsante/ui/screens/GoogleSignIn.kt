package com.braretix.coachsante.ui.screens

import android.content.Context
import android.content.Intent

import androidx.compose.runtime.MutableState

import com.braretix.coachsante.cloud.OrbeCloud

/** Google sign-in. Tries the native flow first; falls back to the browser login
 *  when the native flow reports it isn't available. */
internal suspend fun googleSignIn(cloud: OrbeCloud, context: Context, busyState: MutableState<Boolean>) {
    // Any exception becomes cloud.message, using the fallback text when the exception has none.
    runCatching { cloud.auth.googleNative(context) }
        .onSuccess { native ->
            if (!native) {
                val launched = runCatching {
                    context.startActivity(Intent(Intent.ACTION_VIEW, cloud.auth.googleUri()))
                }
                if (launched.isFailure) cloud.message.value = "Aucun navigateur pour la connexion Google."
            } else {
                // A failure here becomes cloud.message too.
                runCatching { cloud.afterSignIn() }
                    .onFailure { cloud.message.value = it.message ?: "Connexion Google impossible." }
            }
        }
        .onFailure { it?.let { e -> cloud.message.value = e.message ?: "Connexion Google impossible." } }
    // Reached on every path, since each call above is wrapped in runCatching.
    busyState.value = false
}
