package com.braretix.coachsante.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

import com.braretix.coachsante.cloud.OrbeCloud

/** Sign in with email+password, then runs [OrbeCloud.afterSignIn] and clears the
 *  password field. Always returns null (no info message). */
internal suspend fun signInWithPassword(
    cloud: OrbeCloud, email: String, password: String,
    passwordState: MutableState<TextFieldValue>,
): String? {
    cloud.auth.signIn(email, password)
    cloud.afterSignIn()
    // Cleared only after both calls above succeed; if either throws, the typed password stays.
    passwordState.value = "".tfv()
    return null
}
