/*
 * Email sign-in: authenticates, runs afterSignIn, then returns a status message.
 */
package com.braretix.coachsante.ui.screens

import androidx.compose.runtime.MutableState

import com.braretix.coachsante.cloud.OrbeCloud

suspend fun signInWithEmail(
    cloud: OrbeCloud,
    email: MutableState<String>,
    password: MutableState<String>,
): String {
    cloud.auth.signIn(email.value, password.value)
    cloud.afterSignIn()
    // Cleared only if both calls above returned without throwing.
    password.value = ""
    return "Connecté. Tes données sont synchronisées."
}
