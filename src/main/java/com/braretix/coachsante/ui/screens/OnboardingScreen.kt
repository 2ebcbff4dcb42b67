/*
 * Gathers Health Connect permission state and provides helpers for showing grant status and
 * opening system settings. loadHc asks the SDK status first, and queries permissions, supported
 * types and read capabilities only when the SDK is available. toStatus turns a grant flag into a
 * status with a French label. openSettings launches a given intent and falls back to this app's
 * details settings page.
 */
package com.braretix.coachsante.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.health.connect.client.HealthConnectClient.Companion.SDK_AVAILABLE
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.data.healthconnect.HealthConnectManager
import com.braretix.coachsante.ui.components.Status

/** Charge tous les signaux (charges suspendues) dans un état immuable. */
internal suspend fun loadHc(hc: HealthConnectManager): HcPermState {
    val status = hc.sdkStatus()
    // Any non-available status returns empty sets, an empty list and false flags without querying
    // the manager further.
    if (status != SDK_AVAILABLE) {
        return HcPermState(status, emptySet(), emptySet(), emptyList(), false, false)
    }
    return HcPermState(
        sdkStatus = status,
        requestable = hc.requestablePermissions(),
        granted = hc.grantedPermissions(),
        supportedTypes = hc.supportedTypes(),
        backgroundSupported = hc.backgroundReadSupported,
        historySupported = hc.historyReadSupported,
    )
}

internal fun Boolean.toStatus(): Pair<Status, String> =
    if (this) Status.NORMAL to "Accordée" else Status.ALERT to "Manquante"

/**
 * Builds a package-scheme URI naming this app, as the details-settings intent expects.
 */
fun pkgUri(context: Context): Uri = Uri.parse("package:${context.packageName}")

fun openSettings(context: Context, intent: Intent) {
    // The new-task flag allows starting from a non-Activity context.
    runCatching { context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        .onFailure {
            // If the fallback also fails, runCatching swallows the error, so nothing opens and
            // nothing is reported.
            runCatching {
                context.startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkgUri(context))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
        }
}

@Composable
fun PermissionsScreen(container: AppContainer, onBack: () -> Unit) = PermissionsPage(container, onBack)
