// Stand-in for the device's Health Connect service, which Robolectric does not have: a Robolectric shadow of
// HealthConnectClient.Companion whose getSdkStatus answers SDK_AVAILABLE and whose getOrCreate hands out one
// in-memory FakeHealthConnectClient (androidx.health.connect:connect-testing). The app's own calls stay unchanged.
// Used by the tests (@Config(shadows = [ShadowHealthConnectClientCompanion::class])) and by the start command.
package com.braretix.coachsante.stubs.healthconnect

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.testing.FakeHealthConnectClient
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = HealthConnectClient.Companion::class, isInAndroidSdk = false)
class ShadowHealthConnectClientCompanion {
    @Implementation fun getSdkStatus(context: Context, providerPackageName: String): Int = sdkStatus

    @Implementation fun getOrCreate(context: Context, providerPackageName: String): HealthConnectClient = when (sdkStatus) {
        HealthConnectClient.SDK_UNAVAILABLE -> throw UnsupportedOperationException("SDK version too low or running in a profile")
        HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED -> throw IllegalStateException("Service not available")
        else -> client ?: FakeHealthConnectClient().also { client = it }
    }

    companion object {
        /** What getSdkStatus answers; SDK_UNAVAILABLE brings back the app's "no Health Connect" paths. */
        @JvmStatic var sdkStatus: Int = HealthConnectClient.SDK_AVAILABLE

        /** The client every caller gets; set it before the app first asks, reset it after each test. */
        @JvmStatic var client: HealthConnectClient? = null

        /** Robolectric does not call a custom shadow's resetter between tests: call this in @Before/@After. */
        @JvmStatic fun reset() {
            sdkStatus = HealthConnectClient.SDK_AVAILABLE
            client = null
        }
    }
}
