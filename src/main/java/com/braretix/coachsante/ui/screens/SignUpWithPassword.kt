package com.braretix.coachsante.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

import com.braretix.coachsante.cloud.OrbeCloud

/** Sign up with email+password. If the account is signed in right away, runs
 *  [OrbeCloud.afterSignIn] and returns null; otherwise returns a message asking to
 *  confirm the e-mail and sign in. */
internal suspend fun signUpWithPassword(
    cloud: OrbeCloud, email: String, password: String,
    passwordState: MutableState<TextFieldValue>,
    confirmState: MutableState<TextFieldValue>,
    creatingState: MutableState<Boolean>,
): String? {
    val auto = cloud.auth.signUp(email, password).getOrThrow()
    // If signUp throws, nothing below runs and no field is changed.
    if (auto) {
        cloud.afterSignIn()
        passwordState.value = "".tfv()
        confirmState.value = "".tfv()
        return null
    }
    // Unlike the auto path, the password field is left as typed; only the confirmation field is
    // cleared.
    creatingState.value = false
    confirmState.value = "".tfv()
    return "Compte créé : ouvre le lien de confirmation reçu par e-mail, puis connecte-toi ici."
}
