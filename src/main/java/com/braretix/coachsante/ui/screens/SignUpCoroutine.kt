/*
 * Creates an email account; a true signUp result finishes sign-in, otherwise creation mode ends
 * and the password stays filled for signing in.
 */
package com.braretix.coachsante.ui.screens

import androidx.compose.runtime.MutableState

import com.braretix.coachsante.cloud.OrbeCloud

suspend fun signUpWithEmail(
    cloud: OrbeCloud,
    email: MutableState<String>,
    password: MutableState<String>,
    confirm: MutableState<String>,
    creating: MutableState<Boolean>,
): String {
    // getOrThrow rethrows a failed sign-up, so no fields change.
    val autoSignedIn = cloud.auth.signUp(email.value, password.value).getOrThrow()
    if (autoSignedIn) {
        cloud.afterSignIn()
        password.value = ""
        confirm.value = ""
        return "Compte créé. Tes données sont synchronisées."
    }
    // Compte créé mais confirmation e-mail requise.
    creating.value = false
    confirm.value = ""
    return "Compte créé : ouvre le lien de confirmation reçu par e-mail, puis connecte-toi."
}
