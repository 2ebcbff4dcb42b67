package com.braretix.coachsante.ui.screens

import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.cloud.CloudAuth
import com.braretix.coachsante.cloud.OrbeCloud
import kotlinx.coroutines.CoroutineScope

/** Contexte partagé : conteneur, scope, session et lien cloud. */
internal class AppleWatchUi(
    val container: AppContainer,
    val scope: CoroutineScope,
    val session: CloudAuth.Session?,
    val link: OrbeCloud.Link,
)
