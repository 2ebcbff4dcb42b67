// Kept out of the build (piece glob). These are the other versions of three private helpers that
// the merged Pickers.kt holds once: SheetActions (base piece: SecondaryButton « Annuler » +
// PrimaryButton « Valider »), MonthArrow (40 dp round arrow) and DayCell (cell with an optional
// value under the day). Each has the same JVM signature as the version kept in Pickers.kt (the
// FlowRow SheetActions, MonthArrow and DayCell used by both date sheets), so only one of each can
// compile in the package.
package com.braretix.coachsante.ui.components

/** Boutons bas d'un picker : Annuler (secondaire) puis Valider (principal). */
@Composable
private fun SheetActions(
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
    confirmEnabled: Boolean = true,
) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        SecondaryButton("Annuler", onCancel, Modifier.weight(1f).heightIn(min = 48.dp))
        PrimaryButton("Valider", onConfirm, Modifier.weight(1f), enabled = confirmEnabled)
    }
}

/** Flèche de navigation mensuelle (grisée si désactivée). */
@Composable
private fun MonthArrow(icon: ImageVector, description: String, enabled: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .size(40.dp)
            .background(Color.White.copy(alpha = 0.07f), CircleShape)
            .alpha(if (enabled) 1f else 0.3f)
            .coachClickable(enabled = enabled, onClick = onClick)
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        // The icon has no description because the Box semantics already carry it.
        Icon(icon, null, tint = CoachColors.textPrimary, modifier = Modifier.size(20.dp))
    }
}

@Composable
private fun DayCell(
    date: LocalDate,
    selected: Boolean,
    today: Boolean,
    enabled: Boolean,
    value: String? = null,
    onClick: () -> Unit
) {
    val shape = if (value != null) RoundedCornerShape(14.dp) else CircleShape
    // Cells with a value are taller (height about 1.28 times width) so the caption fits under the
    // day number.
    val baseModifier = Modifier
        .fillMaxWidth()
        .aspectRatio(if (value != null) 0.78f else 1f)

    // Selection wins over today: a selected today cell gets the fill and no border.
    val cellModifier = when {
        selected -> baseModifier.background(CoachColors.accent, shape)
        today -> baseModifier.border(1.dp, CoachColors.textSecondary, shape)
        else -> baseModifier
    }.alpha(if (enabled) 1f else 0.25f)
        .coachClickable(enabled = enabled, role = Role.RadioButton, onClick = onClick)

    Box(
        modifier = cellModifier,
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = date.dayOfMonth.toString(),
                color = if (selected) CoachColors.onAccent else CoachColors.textPrimary,
                style = CoachType.number.copy(
                    fontWeight = if (selected || today) FontWeight.SemiBold else FontWeight.Normal
                )
            )
            if (value != null) {
                Text(
                    text = value,
                    color = if (selected) CoachColors.onAccent else CoachColors.textSecondary,
                    maxLines = 1,
                    style = CoachType.caption.copy(
                        fontSize = 10.sp,
                        lineHeight = 12.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                )
            }
        }
    }
}
