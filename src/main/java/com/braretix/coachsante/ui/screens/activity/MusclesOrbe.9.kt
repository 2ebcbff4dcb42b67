package com.braretix.coachsante.ui.screens.activity

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.ui.components.MuscleGroup
import com.braretix.coachsante.ui.components.MuscleThumb
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import kotlin.math.roundToInt

/**
 * One row of the muscle list. level drives how many of the five bars are filled, status is an
 * optional coloured prefix, and last marks the "not worked" card, which is drawn in grey.
 */
private data class MRow(
    val group: MuscleGroup, val color: Color,
    val level: Float,            // 0..1 → intensité des 5 barres
    val value: String,           // charge affichée
    val status: String?,         // badge de statut (coloré) ou null
    val last: Boolean = false,   // carte « non travaillés »
)

@Composable
private fun SliderChip(text: String, active: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val shape = RoundedCornerShape(10.dp)
    Box(
        modifier
            .clip(shape)
            .background(if (active) O.surface(3861439840L) else Color.Transparent)
            .border(1.dp, if (active) O.w(389310303L) else O.w(318767103L), shape)
            .clickable { onClick() }
            .padding(vertical = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, style = OType.body.copy(fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
            color = if (active) O.ink else O.w(589505315L))
    }
}

@Composable
private fun MuscleRowPlate(r: MRow, highlight: Boolean) {
    val shape = RoundedCornerShape(22.dp)
    // The grey also colours the status prefix and the bars, so a "not worked" row reads neutral
    // throughout.
    val neutral = if (r.last) getCalGrey() else r.color   // « Non travaillés » → gris
    // Merged semantics let a screen reader announce the label, status, value and bars as one item.
    Row(
        Modifier
            .bleed(4.dp).fillMaxWidth().height(60.dp)
            .clip(shape)
            .background(O.surface(if (highlight) 3642497058L else 3423868448L))
            .border(1.dp,
                if (highlight) O.alert.copy(alpha = 0.18f) else O.w(352321535L), shape)
            .semantics(mergeDescendants = true) {}
            .padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Pastille teintée neutre portant la silhouette de la zone musculaire
        Box(
            Modifier.size(40.dp).clip(RoundedCornerShape(12.dp)).background(neutral.copy(alpha = 0.1f)),
            contentAlignment = Alignment.Center,
        ) {
            val g = r.group
            MuscleThumb(g, if (r.last) O.gray(4285230453L) else neutral, Modifier.size(30.dp))
        }
        Column(Modifier.weight(1f)) {
            Text(r.group.label, style = OType.bodyStrong.copy(fontSize = 16.sp), maxLines = 1)
            Text(
                buildAnnotatedString {
                    // With a null status, both the badge and the " · " separator are left out.
                    r.status?.let { withStyle(SpanStyle(color = neutral)) { append(it + " · ") } }
                    append(r.value)
                },
                style = OType.body.copy(fontSize = 14.sp, fontWeight = FontWeight.Medium),
                maxLines = 1,
            )
        }
        // 5 barres d'intensité (charge) — garde la vraie charge même « Non travaillés »
        val filled = (r.level * 5).roundToInt().coerceIn(if (r.level > 0f) 1 else 0, 5)
        // filled is level × 5, rounded and clamped to 0..5. Any level above zero shows at least
        // one bar. For example, 0.05 gives 1, 0.5 gives 3, and 1.4 gives 5. A NaN level makes
        // roundToInt throw.
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
            for (i in 0 until 5) {
                val on = i < filled
                Box(
                    Modifier.size(9.dp, 28.dp).clip(RoundedCornerShape(5.dp))
                        .background(
                            when {
                                !on -> O.w(318767103L)
                                // The topmost filled bar is drawn at full colour and the bars
                                // below it at 60 %, so the tip of the level stands out.
                                i == filled - 1 -> neutral
                                else -> neutral.copy(alpha = 0.6f)
                            }
                        )
                )
            }
        }
    }
}
