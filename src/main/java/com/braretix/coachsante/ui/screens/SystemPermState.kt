/*
 * Reads whether each system permission or setting the app relies on is in effect and returns the
 * answers as one immutable snapshot. On SDK levels older than the one that introduced a given
 * permission or check, that flag is reported as true, so callers can test the flags without their
 * own version checks.
 */
package com.braretix.coachsante.ui.screens

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import androidx.core.content.ContextCompat

/**
 * État des permissions système.
 */
data class SystemPermState(
    val notifications: Boolean,
    val activityRecognition: Boolean,
    val exactAlarms: Boolean,
    val fullScreenIntent: Boolean,
    val batteryUnrestricted: Boolean,
    val highSampling: Boolean,
) {
    /**
     * highSampling is left out of this test, so a refused high-rate sensor permission does not
     * make this false.
     */
    val allGranted: Boolean
        get() = notifications && activityRecognition && exactAlarms &&
                fullScreenIntent && batteryUnrestricted

    companion object {
        private fun isGranted(ctx: Context, permission: String): Boolean =
            ContextCompat.checkSelfPermission(ctx, permission) ==
                PackageManager.PERMISSION_GRANTED

        /** Lit l'état courant de toutes les permissions. */
        fun read(context: Context): SystemPermState {
            // Each flag short-circuits on its SDK test, so the newer API calls run only on
            // versions that have them; batteryUnrestricted is read on every version.
            val sdk = Build.VERSION.SDK_INT
            return SystemPermState(
                notifications = sdk < Build.VERSION_CODES.TIRAMISU ||
                    isGranted(context, Manifest.permission.POST_NOTIFICATIONS),
                activityRecognition = sdk < Build.VERSION_CODES.Q ||
                    isGranted(context, Manifest.permission.ACTIVITY_RECOGNITION),
                exactAlarms = sdk < Build.VERSION_CODES.S ||
                    context.getSystemService(AlarmManager::class.java).canScheduleExactAlarms(),
                fullScreenIntent = sdk < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ||
                    context.getSystemService(NotificationManager::class.java).canUseFullScreenIntent(),
                batteryUnrestricted = context.getSystemService(PowerManager::class.java)
                    .isIgnoringBatteryOptimizations(context.packageName),
                highSampling = sdk < Build.VERSION_CODES.S ||
                    isGranted(context, Manifest.permission.HIGH_SAMPLING_RATE_SENSORS),
            )
        }
    }
}
