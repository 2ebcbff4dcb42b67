package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.cloud.AppleHcSync
import com.braretix.coachsante.ui.orbe.OrbeSwitch
import com.braretix.coachsante.ui.theme.Lucide
import kotlinx.coroutines.launch

/** Copie des mesures Apple dans Health Connect : l'activer copie tout, la couper retire les copies. */
@Composable
internal fun AppleHcCopyRow(container: AppContainer) {
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    val on = remember { mutableStateOf(false) }
    val msg = remember { mutableStateOf("") }
    val scanning = remember { mutableStateOf(false) }
    LaunchedEffect(container) { on.value = AppleHcSync.enabled(container) }
    Column {
        RgSectionLabel("Health Connect")
        RgGroup {
            RgRow(
                "Copier dans Health Connect", icon = Lucide.database,
                value = msg.value.ifEmpty { "Les mesures de l'Apple Watch, lisibles par les autres apps" },
                chevron = false,
            ) {
                OrbeSwitch(on.value, { v ->
                    scope.launch {
                        if (v) enableSyncAndCopy(container, on, scope, msg, scanning, ctx)
                        else { on.value = false; disableAndRemoveCopies(container, msg, scope, scanning, ctx) }
                    }
                })
            }
        }
    }
}
