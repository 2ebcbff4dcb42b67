package com.braretix.coachsante.ui.screens.activity

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.orbe.pillShape
import com.braretix.coachsante.ui.theme.inter

// Carte de la courbe de récupération : cadre, graphique avec repères et libellés,
// puis les deux légendes par nombre de séries.
@Composable
private fun RecoveryCurve() {
    val tm = rememberTextMeasurer()
    val shape = RoundedCornerShape(22.dp)
    Column(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(O.w(184549375L))
            .border(1.dp, O.w(352321535L), shape)
            .padding(top = 12.dp, bottom = 10.dp),
    ) {
        Canvas(
            Modifier.fillMaxWidth().height(112.dp).semantics {
                // This text repeats the plotted values (0.72, 0.43, 50.4 h, 72 h), so it must
                // change whenever the curves change.
                contentDescription = "Remontée de la fraîcheur après une séance de pecs : avec 4 séries, de 72 % à 100 % en 50 h ; avec 10 séries, de 43 % à 100 % en 72 h"
            },
        ) {
            // k is pixels per design unit in a 112-unit-tall frame. At a density of 2.75 the 112
            // dp canvas is 308 px, so k = 2.75 and lft = 82.5 px.
            val k = this.size.height / 112f
            val lft = 30f * k
            val rgt = this.size.width - 42f * k
            // Zones (normal > 75 / warn 40–75 / alert < 40), teinte très légère.
            this.drawRect(
                O.alert.copy(alpha = 0.10f),
                Offset(lft, zY(k, 0.40f)),
                Size(rgt - lft, zY(k, 0f) - zY(k, 0.40f)),
            )
            // Each zone spans from one boundary to the next (0–0.40, 0.40–0.75, 0.75–1), so moving
            // a threshold means editing both neighbouring rectangles.
            this.drawRect(
                O.warn.copy(alpha = 0.10f),
                Offset(lft, zY(k, 0.75f)),
                Size(rgt - lft, zY(k, 0.40f) - zY(k, 0.75f)),
            )
            this.drawRect(
                O.normal.copy(alpha = 0.10f),
                Offset(lft, zY(k, 1f)),
                Size(rgt - lft, zY(k, 0.75f) - zY(k, 1f)),
            )
            // Repères 75 / 40.
            val dash = PathEffect.dashPathEffect(floatArrayOf(3.dp.toPx(), 4.dp.toPx()))
            // The markers are drawn after the zone fills so they stay visible on top of them.
            for (v in listOf(0.40f, 0.75f)) {
                this.drawLine(
                    O.w(452984831L),
                    Offset(lft, zY(k, v)), Offset(rgt, zY(k, v)),
                    strokeWidth = 1f, pathEffect = dash,
                )
            }
            // Échelle Y.
            val tStyle = TextStyle(color = O.text3, fontSize = 10.sp, fontFamily = inter)
            listOf(1f to "100", 0.75f to "75", 0.40f to "40", 0f to "0 %").forEach { (v, s) ->
                val r = tm.measure(s, tStyle)
                // Each label is right-aligned 6 units left of lft and vertically centred on its
                // tick.
                this.drawText(r, topLeft = Offset(lft - 6f * k - r.size.width, zY(k, v) - r.size.height / 2f))
            }
            // Courbe pointillée 4 séries : de 72 % à 100 % en 50 h.
            this.drawLine(
                O.accent(0xBFC8F06BL), Offset(tX(lft, rgt, 0f), zY(k, 0.72f)),
                Offset(tX(lft, rgt, 50.4f), zY(k, 1f)), strokeWidth = 2.dp.toPx(),
                cap = StrokeCap.Round,
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 4.dp.toPx())),
            )
            // Palier à 100 % jusqu'à 72 h.
            this.drawLine(
                O.accent(0xBFC8F06BL), Offset(tX(lft, rgt, 50.4f), zY(k, 1f)),
                Offset(tX(lft, rgt, 72f), zY(k, 1f)), strokeWidth = 2.dp.toPx(),
                cap = StrokeCap.Round,
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 4.dp.toPx())),
            )
            // Courbe 10 séries : de 43 % à 100 % en 72 h.
            this.drawLine(
                O.accent(0xFF4FD8A0L), Offset(tX(lft, rgt, 0f), zY(k, 0.43f)),
                Offset(tX(lft, rgt, 72f), zY(k, 1f)), strokeWidth = 3.dp.toPx(),
                cap = StrokeCap.Round,
            )
            // Point de départ (10 séries).
            this.drawCircle(O.surface(0xFF16171FL), 6.5.dp.toPx(), Offset(tX(lft, rgt, 0f), zY(k, 0.43f)))
            // The larger surface-coloured circle is drawn first, so this smaller dot shows as a
            // ring that hides the line end. Swapping the two calls would cover the dot.
            this.drawCircle(O.warn, 4.5.dp.toPx(), Offset(tX(lft, rgt, 0f), zY(k, 0.43f)))
            // Point d'arrivée (commun, sur les deux courbes).
            this.drawCircle(O.surface(0xFF16171FL), 6.5.dp.toPx(), Offset(tX(lft, rgt, 72f), zY(k, 1f)))
            this.drawCircle(O.normal, 4.5.dp.toPx(), Offset(tX(lft, rgt, 72f), zY(k, 1f)))
            // Axe X + libellés.
            this.drawLine(
                O.w(788529151L),
                Offset(lft, zY(k, 0f)), Offset(rgt, zY(k, 0f)), strokeWidth = 1f,
            )
            val xStyle = TextStyle(color = O.text3, fontSize = 11.sp, fontFamily = inter)
            listOf(0f to "Séance", 24f to "24 h", 48f to "48 h", 72f to "72 h").forEachIndexed { i, item ->
                val (value, s) = item
                val r = tm.measure(s, xStyle)
                // Alignment depends on position in the list: the first label starts at its tick,
                // the last ends at its tick, and the others are centred. Reordering or adding
                // labels changes which one gets which alignment.
                val x = when (i) {
                    0 -> tX(lft, rgt, value)
                    3 -> tX(lft, rgt, value) - r.size.width
                    else -> tX(lft, rgt, value) - r.size.width / 2f
                }
                // The top of every label sits at 94 of 112 units, so all labels share one baseline
                // whatever the canvas height.
                this.drawText(r, topLeft = Offset(x, 94f * k))
            }
        }
        // The legend swatches repeat the chart styles: solid for 10 series and dashed for 4.
        Row(Modifier.padding(start = 16.dp, top = 4.dp), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.size(14.dp, 3.dp).clip(pillShape)
                        .background(O.accent(0xFF4FD8A0L)),
                )
                Spacer(Modifier.width(6.dp))
                Text("10 séries", style = OType.small)
            }
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Canvas(Modifier.size(14.dp, 3.dp)) {
                    // The stroke is drawn at mid-height, so a 2 dp stroke fits inside the 3 dp
                    // swatch.
                    this.drawLine(
                        O.accent(0xFFC8F06BL),
                        Offset(0f, this.size.height / 2f), Offset(this.size.width, this.size.height / 2f),
                        strokeWidth = 2.dp.toPx(),
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(3.dp.toPx(), 2.dp.toPx())),
                    )
                }
                Spacer(Modifier.width(6.dp))
                Text("4 séries", style = OType.small)
            }
        }
    }
}
