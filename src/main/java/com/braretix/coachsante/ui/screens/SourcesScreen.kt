/*
 * Holds shared data for the sources screen: an ordered list of record types, the source kinds
 * offered for editing, an entry point that forwards to OrbeSourcesScreen, and a grader for how
 * recent a source's last data is.
 */
package com.braretix.coachsante.ui.screens

import androidx.compose.runtime.Composable
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.data.healthconnect.HcType
import com.braretix.coachsante.scoring.SourceKind
import com.braretix.coachsante.ui.components.Status
import com.braretix.coachsante.util.Fmt
import java.time.Duration
import java.time.Instant

val PRIORITY_TYPES = listOf(
    HcType.HEART_RATE,
    HcType.RESTING_HEART_RATE, HcType.HRV, HcType.SLEEP, HcType.EXERCISE, HcType.SPO2, HcType.RESPIRATORY_RATE, HcType.SKIN_TEMPERATURE, HcType.VO2_MAX,
    HcType.ACTIVE_CALORIES, HcType.TOTAL_CALORIES, HcType.DISTANCE, HcType.FLOORS,
    HcType.WEIGHT, HcType.BODY_FAT, HcType.LEAN_BODY_MASS
)

// Sources « normales » éditables ici.
val EDITABLE_KINDS = listOf(SourceKind.MERGE, SourceKind.HEALTH_IMPORT, SourceKind.PHONE, SourceKind.SAMSUNG_HEALTH, SourceKind.GOOGLE_FIT, SourceKind.OTHER)

@Composable
fun SourcesScreen(container: AppContainer, onBack: () -> Unit, onImport: () -> Unit = {}, onDevices: () -> Unit = {}) {
    OrbeSourcesScreen(container, onBack, onImport, onDevices)
}

/**
 * Buckets the time since last into three statuses with a French label, measured against the clock
 * at each call.
 */
fun freshness(last: Instant): Pair<Status, String> {
    val age = Duration.between(last, Instant.now())
    return when {
        // For example, 5 h gives NORMAL; a last instant in the future gives a negative age, which
        // also lands here.
        age.toHours() < 6 -> Status.NORMAL to "À jour"
        // Days truncate, so 47 h counts as 1 day and gives WARN, while 48 h gives NEUTRAL with the
        // same label.
        age.toDays() < 2 -> Status.WARN to "Il y a ${Fmt.ago(age)}"
        else -> Status.NEUTRAL to "Il y a ${Fmt.ago(age)}"
    }
}
