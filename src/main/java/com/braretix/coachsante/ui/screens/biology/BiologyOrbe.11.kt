package com.braretix.coachsante.ui.screens.biology

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.ui.orbe.OrbeColors
import kotlin.ranges.ClosedFloatingPointRange

// Draws the tick marks of the orbe marker: ticks up to the marker are lit in the tone colour,
// ticks inside the normal range are tinted, and a vertical line marks the current position.
private fun DrawScope.drawOrbeMarkerTicks(position: Float?, higherIsBetter: Boolean,rangeMin: Double, rangeMax: Double,tone: Color,normal: ClosedFloatingPointRange<Double>? ) {
    val count=46; val step=size.width/(count-1); val tickWidth=1.6.dp.toPx(); val tickHeight=9.dp.toPx(); val top=(size.height-tickHeight)/2f
    repeat(count){
        val p=it/(count-1f)
        // A null position leaves every tick unlit; otherwise ticks light from the left edge up to
        // the marker, or from the marker rightwards when lower is better.
        val active=position?.let{marker-> if(higherIsBetter) p<=marker else p>=marker} == true
        // Maps the tick linearly into the range, e.g. min 0, max 90, tick 15 gives p=1/3 and 30.
        val value=rangeMin+(rangeMax-rangeMin)*p
        val color=when{
            active->tone.copy(alpha=0.95f)
            normal!=null && value in normal->OrbeColors.normal.copy(alpha=0.30f)
            else->OrbeColors.adaptWhiteSoft(Color.White.copy(alpha=if(position==null)0.08f else 0.16f))
        }
        drawLine(color,Offset(it*step,top),Offset(it*step,top+tickHeight),tickWidth,StrokeCap.Round)
    }
    position?.let{marker->
        val x=marker*size.width
        drawLine(OrbeColors.adaptWhiteSoft(Color.White),Offset(x,0f),Offset(x,size.height),3.dp.toPx(),StrokeCap.Round)
    }
}
