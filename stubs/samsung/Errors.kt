// Stand-in for the Samsung Health data SDK: its errors (see HealthDataService.kt).
package com.samsung.android.sdk.health.data.error

import android.app.Activity

open class HealthDataException(val errorCode: Int, val errorMessage: String?) : Exception(errorMessage)

class AuthorizationException(errorCode: Int, errorMessage: String?) : HealthDataException(errorCode, errorMessage)

/** An error that Samsung Health can settle itself (install, update, agree), through [resolve]. */
class ResolvablePlatformException(errorCode: Int, errorMessage: String?, private val resolution: ((Activity) -> Unit)? = null) :
    HealthDataException(errorCode, errorMessage) {
    val hasResolution: Boolean get() = resolution != null

    fun resolve(activity: Activity) { resolution?.invoke(activity) }
}
