/*
 * Holds Health Connect permission inputs and derives, for each supported type, whether its read
 * permission is in the granted set.
 */
package com.braretix.coachsante.ui.screens

import com.braretix.coachsante.data.healthconnect.HcType

/** État des autorisations Health Connect, ventilé par rapport aux types supportés. */
internal data class HcPermState(
    val sdkStatus: Int,
    val requestable: Set<String>,
    val granted: Set<String>,
    val supportedTypes: List<HcType>,
    val backgroundSupported: Boolean,
    val historySupported: Boolean,
) {
    /**
     * Counts supported types whose read permission is granted; requestable plays no part.
     */
    val dataGranted: Int get() = supportedTypes.count { it.readPermission in granted }
    /**
     * The complement of dataGranted within supportedTypes, in their order.
     */
    val missingTypes: List<HcType> get() = supportedTypes.filter { it.readPermission !in granted }
    /**
     * Every HcType entry absent from supportedTypes, in enum order.
     */
    val unsupportedTypes: List<HcType> get() = HcType.entries - supportedTypes.toSet()
}
