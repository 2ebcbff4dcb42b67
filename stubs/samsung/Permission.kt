// Stand-in for the Samsung Health data SDK: permissions (see HealthDataService.kt).
package com.samsung.android.sdk.health.data.permission

import com.samsung.android.sdk.health.data.request.DataType

enum class AccessType { READ, WRITE }

data class Permission(val dataType: DataType, val accessType: AccessType) {
    companion object {
        fun of(dataType: DataType, accessType: AccessType) = Permission(dataType, accessType)
    }
}
