// Left out of the build: a second version of googleSignIn (GoogleSignIn.kt holds the kept one,
// same signature, so both together are conflicting overloads). Moved here from GoogleSignInCoroutine.kt.
package com.braretix.coachsante.ui.screens

import android.content.Context
import android.content.Intent

import androidx.compose.runtime.MutableState

import com.braretix.coachsante.cloud.OrbeCloud

/**
 * Never throws: every failure ends up in cloud.message, and busy is cleared on every path.
 */
suspend fun googleSignIn(cloud: OrbeCloud, context: Context, busy: MutableState<Boolean>) {
    runCatching { cloud.auth.googleNative(context) }
        .onSuccess { nativeStarted ->
            if (nativeStarted) {
                // Connexion Google native : aucun navigateur n’est ouvert.
                runCatching { cloud.afterSignIn() }
                    // The success message only shows once afterSignIn has completed.
                    .onSuccess { cloud.message.value = "Connecté avec Google." }
                    .onFailure { cloud.message.value = it.message ?: "Connexion Google impossible." }
            } else {
                // Repli navigateur (si la voie native n’est pas disponible).
                runCatching {
                    context.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            cloud.auth.googleUri(),
                        )
                    )
                }
                    .onFailure { cloud.message.value = "Aucun navigateur pour la connexion Google." }
            }
        }
        .onFailure { cloud.message.value = it.message ?: "Connexion Google impossible." }
    // Also reached on the browser fallback, before that sign-in finishes.
    busy.value = false
}
