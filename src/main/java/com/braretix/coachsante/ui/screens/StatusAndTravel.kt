/*
 * Maps each status kind to a theme color and icon, and wraps Orbe sheets for a future date, the
 * current status and a pending zone. The status and zone wrappers only forward their arguments,
 * while FutureDateSheet renders nothing until a request exists.
 */
package com.braretix.coachsante.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.braretix.coachsante.data.PendingZone
import com.braretix.coachsante.data.TravelState
import com.braretix.coachsante.scoring.InjuryArea
import com.braretix.coachsante.scoring.StatusKind
import com.braretix.coachsante.scoring.StatusPeriod
import com.braretix.coachsante.ui.components.OrbeDatePickerSheet
import com.braretix.coachsante.ui.theme.CoachColors
import com.braretix.coachsante.ui.theme.Lucide
import java.time.LocalDate

// ─── Icône “état”  ───────────────────────────────────────────

fun StatusKind.color(): Color = when (this) {
    // There is no else branch, so adding a StatusKind breaks compilation here and in icon() until
    // it is mapped.
    StatusKind.ACTIVE -> CoachColors.normal
    StatusKind.SICK -> CoachColors.alert
    StatusKind.INJURED -> CoachColors.warn
    StatusKind.PAUSED -> CoachColors.above
}

fun StatusKind.icon(): ImageVector = when (this) {
    StatusKind.ACTIVE -> Lucide.heartPulse
    StatusKind.SICK -> Lucide.thermometer
    StatusKind.INJURED -> Lucide.bandage
    StatusKind.PAUSED -> Lucide.treePalm
}

// ─── Sheet date future ───────────────────────────────────────

@Composable
fun FutureDateSheet(req: DateRequest?, onClose: () -> Unit) {
    // A null request draws no sheet.
    val cur = req ?: return
    // onClose runs before cur.onPicked, so the callback acts after closing; min is today, so past
    // days cannot be picked.
    OrbeDatePickerSheet(
        title = cur.title,
        initial = cur.initial,
        onPick = { d -> onClose(); cur.onPicked(d) },
        onDismiss = onClose,
        min = LocalDate.now(),
    )
}

// ─── Sheets en tokens Orbe ───────────────────────────────────

@Composable
fun StatusSheet(current: StatusPeriod?, onSave: (StatusKind, InjuryArea?, Long?) -> Unit, onDismiss: () -> Unit) {
    OrbeStatusSheet(current, onSave, onDismiss)
}

@Composable
fun ZoneSheet(
    pending: PendingZone,
    travel: TravelState,
    paused: Boolean,
    onAway: (paused: Boolean, until: LocalDate) -> Unit,
    onReturn: (convalescent: Boolean) -> Unit,
    onDismiss: () -> Unit
) {
    // The travel state and paused flag come from the caller; onAway receives the chosen pause flag
    // and end date.
    OrbeZoneSheet(pending, travel, paused, onAway, onReturn, onDismiss)
}
