/*
 * Carries one Record element's raw attributes; its key is the record type, so ordinals count
 * Records of the same type.
 */
package com.braretix.coachsante.importer.parser

import java.time.OffsetDateTime

data class AppleRecord(
    /** HKQuantityTypeIdentifierHeartRate, etc. */
    val type: String,
    val unit: String?,
    val value: String?,
    override val sourceName: String,
    override val device: DeviceInfo?,
    override val start: OffsetDateTime?,
    override val end: OffsetDateTime?,
    override val ordinal: Long,
) : AppleItem {
    override val key: String get() = type
}
