/*
 * Signs out, then posts a sign-out notice to the cloud's message.
 */
package com.braretix.coachsante.ui.screens

import com.braretix.coachsante.cloud.OrbeCloud

suspend fun signOutAndNotify(cloud: OrbeCloud) {
    cloud.signOut()
    cloud.message.value = "Déconnecté. Tes données restent sur ce téléphone."
}
