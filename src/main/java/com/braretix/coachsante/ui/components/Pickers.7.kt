package com.braretix.coachsante.ui.components

import android.content.Context
import android.media.RingtoneManager
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.ui.theme.CoachColors
import com.braretix.coachsante.ui.theme.CoachType
import java.time.LocalDate
import kotlin.text.substringBefore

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

/**
 * Any exception while querying the ringtone list yields an empty list instead of propagating, so
 * callers must treat empty as "none available" too.
 */
private fun loadAlarmTones(context: Context): List<AlarmTone> = runCatching {
    val manager = RingtoneManager(context).apply { setType(RingtoneManager.TYPE_ALARM) }
    val cursor = manager.cursor
    // Duplicate URIs are dropped after collection, keeping the first title seen for each.
    buildList {
        while (cursor.moveToNext()) {
            // Rows without a title or URI are skipped rather than ending the list.
            val title = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX) ?: continue
            // The URI is looked up by the cursor's current position, so this must run before the
            // next moveToNext.
            val uri = manager.getRingtoneUri(cursor.position) ?: continue
            add(AlarmTone(title, uri.toString()))
        }
    }.distinctBy { it.uri }
}.getOrDefault(emptyList())

// Compares tone URIs while ignoring any query part
private fun sameTone(a: String?, b: String?): Boolean =
    a?.substringBefore('?') == b?.substringBefore('?')
