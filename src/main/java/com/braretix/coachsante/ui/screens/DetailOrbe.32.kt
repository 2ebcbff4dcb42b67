package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.ui.components.coachClickable
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.orbe.OrbeGhostButton

/** Content of the need dialog: kicker, title, optional top slot, sign lines, caption and the action row. */
@Composable
private fun NeedDialogContent(
    kicker: String,
    title: String,
    top: (@Composable ColumnScope.() -> Unit)? = null,
    caption: String,
    lines: List<NeedLine>,
    onAsk: (() -> Unit)?,
    onDismiss: () -> Unit,
) {
    // The outer 20dp padding comes before the clip and background, so it stays as a transparent
    // margin. widthIn runs before fillMaxWidth, which caps the card at 420dp on wide screens.
    Column(
        modifier = Modifier
            .padding(horizontal = 20.dp)
            .widthIn(max = 420.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(28.dp))
            .background(O.surface(0xF21C1E2AL))
            .drawBehind {
                // Accent glow centred near the top-right corner
                val cc = Offset(size.width * 0.92f, 0f)
                val rr = 150.dp.toPx()
                drawCircle(
                    Brush.radialGradient(
                        listOf(O.accent(0x407C8CFFL), O.accent(0x0F7C8CFFL), Color.Transparent),
                        cc,
                        rr,
                    ),
                    rr,
                    cc,
                )
            }
            .border(1.dp, O.w(0x1AFFFFFFL), RoundedCornerShape(28.dp))
            .padding(22.dp),
    ) {
        Text(
            kicker.uppercase(),
            style = OType.tileLabel.copy(color = O.text(0xFFB9A6FFL), letterSpacing = 1.2.sp),
        )
        Text(title, style = OType.sheetTitle, modifier = Modifier.padding(top = 4.dp))
        top?.invoke(this)
        Column(
            modifier = Modifier.padding(top = 16.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            lines.forEachIndexed { index, line ->
                val resultLine = line.sign == '='
                // A line right after a '=' line gets 8dp of top padding, so each result band is
                // set apart from the group that follows it. A '=' in the first position never
                // triggers this because index 0 is excluded.
                val afterResult = index > 0 && lines[index - 1].sign == '='
                Row(
                    modifier = (
                        if (resultLine) Modifier
                            .padding(top = 4.dp)
                            .fillMaxWidth()
                            .height(42.dp)
                            .clip(RoundedCornerShape(16.dp))
                            .background(Brush.horizontalGradient(
                                listOf(O.accent(0x2E7C8CFFL), O.accent(0x14B9A6FFL)),
                            ))
                            .border(1.dp, O.accent(0x38B9A6FFL), RoundedCornerShape(16.dp))
                            .padding(horizontal = 10.dp)
                        else Modifier
                            .padding(top = if (afterResult) 8.dp else 0.dp)
                            .fillMaxWidth()
                            .height(30.dp)
                        ),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    SignDot(line.sign, first = index == 0)
                    val labelStyle = if (resultLine) OType.bodyStrong else OType.body
                    Text(
                        line.label,
                        style = labelStyle.copy(
                            color = if (resultLine) O.text else O.w(0xFFE6E5ECL),
                            fontSize = 14.sp,
                        ),
                        maxLines = 1,
                    )
                    // Weight 1 gives the note whatever width the label and value leave. Clipping
                    // keeps the scrolling text inside that space instead of drawing over its
                    // neighbours. With no note, the empty box still pushes the value to the right
                    // edge.
                    Box(Modifier.weight(1f).clipToBounds(), contentAlignment = Alignment.TopStart) {
                        // Int.MAX_VALUE iterations makes the marquee keep looping. It starts
                        // 1200ms after it appears and only scrolls when the note overflows its
                        // box.
                        line.note?.let {
                            Text(
                                it,
                                style = labelStyle.copy(
                                    color = O.text3,
                                    fontSize = 14.sp,
                                ),
                                maxLines = 1,
                                modifier = Modifier.basicMarquee(
                                    iterations = Int.MAX_VALUE,
                                    initialDelayMillis = 1200,
                                    velocity = 30.dp,
                                ),
                            )
                        }
                    }
                    Text(
                        line.value,
                        style = OType.numberSmall.copy(
                            color = if (resultLine) O.accent(0xFFB9A6FFL) else O.text,
                            fontSize = if (resultLine) 18.sp else 15.sp,
                        ),
                    )
                }
            }
        }
        Text(
            caption,
            style = OType.small.copy(color = O.text3, lineHeight = 17.sp),
            modifier = Modifier.padding(top = 14.dp),
        )
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 18.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Without onAsk only the dismiss button is weighted, so it takes the full row width.
            if (onAsk != null) {
                OrbeGhostButton("Demander à Halyn", onAsk, Modifier.weight(1f), height = 50.dp)
            }
            Row(
                modifier = Modifier.weight(1f).height(50.dp).clip(RoundedCornerShape(50))
                    .background(Brush.horizontalGradient(nightGrad)).coachClickable(onClick = onDismiss),
                horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically,
            ) { Text("Compris", style = OType.bodyStrong.copy(color = nightInk, fontWeight = FontWeight.Bold)) }
        }
    }
}
