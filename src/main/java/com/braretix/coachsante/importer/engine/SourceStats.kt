package com.braretix.coachsante.importer.engine

import com.braretix.coachsante.importer.mapping.DeviceKind
import java.time.OffsetDateTime

/** Stats d'une source d'origine. */
data class SourceStats(
    val name: String,
    var kind: DeviceKind,
    var count: Long = 0,
    var latest: OffsetDateTime? = null,
)
