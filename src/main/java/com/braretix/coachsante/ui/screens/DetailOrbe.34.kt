package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.theme.sora
import kotlin.ranges.IntRange

/**
 * Score gauge dial: a canvas gauge with the kicker, the value (with an optional
 * percent sign) and an optional subtitle stacked from [contentTop].
 */
@Composable
private fun ScoreDial(
    value: Int?,
    colors: List<Color>,
    rising: Boolean,
    size: Dp,
    viewBox: Float,
    r: Float,
    stroke: Float,
    backdrop: Color,
    backdropR: Float,
    kicker: String,
    sub: String?,
    subColor: Color,
    numberSize: TextUnit,
    contentTop: Dp,
    description: String,
    modifier: Modifier = Modifier,
    target: IntRange? = null,
    marker: Int? = null,
    percent: Boolean = true,
    trackAlpha: Float = 0.12f,
    kickerSize: TextUnit = 11.sp,
    decor: DrawScope.(Float) -> Unit,
) {
    // The merged semantics make screen readers announce only the description, not each text child.
    Box(
        modifier = modifier
            .size(size)
            .semantics(mergeDescendants = true) { contentDescription = description },
        contentAlignment = Alignment.TopCenter,
    ) {
        // The canvas is declared first so the Box stacks the text column above the gauge drawing.
        Canvas(Modifier.fillMaxSize()) {
            drawScoreDial(
                viewBox, backdrop, backdropR, target, r, marker, stroke, trackAlpha,
                value, rising, colors, decor,
            )
        }
        Column(
            modifier = Modifier.padding(top = contentTop),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                kicker,
                style = OType.tileLabel.copy(
                    color = O.w(0xBFF3F2F7),
                    fontSize = kickerSize,
                    letterSpacing = 1.4.sp,
                ),
            )
            val number = buildAnnotatedString {
                // A null value shows an em dash, and the percent sign is then left off.
                append(value?.toString() ?: "\u2014")
                if (percent && value != null) {
                    withStyle(SpanStyle(color = O.w(0xB3FFFFFF), fontSize = 22.sp)) {
                        // A thin space separates the number from a smaller, dimmer percent sign.
                        append("\u2009%")
                    }
                }
            }
            Text(
                number,
                style = TextStyle(
                    color = O.w(Color.White),
                    fontSize = numberSize,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = sora,
                    fontFeatureSettings = "tnum",
                    lineHeight = (numberSize.value + 2f).sp,
                ),
            )
            // The subtitle row appears only when sub is non-null and is held to one line.
            sub?.let {
                Text(
                    it,
                    maxLines = 1,
                    style = OType.caption.copy(color = subColor, fontWeight = FontWeight.SemiBold),
                )
            }
        }
    }
}
