package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.data.prefs.MonitorStyle
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OrbeSheet
import kotlin.math.cos
import kotlin.math.sin

/** Anneau avec point : piste, arc de la plage normale et marqueur coloré selon le statut. */
@Composable
private fun Ring(v: Vital, modifier: Modifier) {
    val track = O.border
    val band = O.normal.copy(alpha = 0.55f)
    val dot = v.statusColor()
    val ring = O.plate
    Canvas(modifier) {
        val sw = 5.dp.toPx()
        // Inset by a whole stroke width, so the stroke's half-width stays inside the canvas. For
        // example, a 100 px canvas with sw = 10 gives r = 40.
        val r = size.minDimension / 2f - sw
        val tl = Offset(center.x - r, center.y - r)
        val sz = Size(2f * r, 2f * r)
        // Open ring: 270° sweep starting bottom-left, gap at the bottom.
        val start = 135f
        val sweep = 270f
        drawArc(
            track, start, sweep, useCenter = false, topLeft = tl, size = sz,
            style = Stroke(sw, cap = StrokeCap.Round),
        )
        // The band always spans 225° to 315°, the positions p = 1/3 to 2/3, whatever the range
        // values are. Without a range, only the track is drawn.
        if (v.range != null) {
            // Normal band occupies the middle third of the ring.
            drawArc(
                band, start + sweep / 3f, sweep / 3f, useCenter = false, topLeft = tl, size = sz,
                style = Stroke(sw, cap = StrokeCap.Round),
            )
        }
        // When pos() is null, no marker is drawn.
        v.pos()?.let { p ->
            val angle = Math.toRadians((start + sweep * p).toDouble())
            val c = Offset(
                center.x + cos(angle).toFloat() * r,
                center.y + sin(angle).toFloat() * r,
            )
            // The larger plate-coloured disc goes first, leaving a 0.3 × sw halo around the status
            // dot that separates it from the track.
            drawCircle(ring, sw * 1.15f, c)
            drawCircle(dot, sw * 0.85f, c)
        }
    }
}

@Composable
fun SignalsSettingsSheet(
    current: MonitorStyle,
    onPick: (MonitorStyle) -> Unit,
    onEditHome: () -> Unit,
    onDismiss: () -> Unit,
) {
    OrbeSheet(
        onDismiss = onDismiss,
        title = "Tes signaux",
        subtitle = "Choisis comment tes mesures de la nuit s'affichent sur l'accueil.",
    ) {
        Text(
            "Forme",
            style = Eyebrow,
            color = O.muted,
            modifier = Modifier.padding(bottom = 8.dp),
        )
        // One row per enum entry, in declaration order. The highlight follows current, so it
        // changes only when the caller passes a new value after onPick.
        MonitorStyle.entries.forEach { s ->
            val selected = current == s
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onPick(s) }
                    .padding(horizontal = 4.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .size(18.dp)
                        .clip(CircleShape)
                        .background(if (selected) O.sos else O.plate)
                        .border(1.dp, if (selected) O.sos else O.border, CircleShape),
                )
                Spacer(Modifier.width(14.dp))
                // weight(1f) lets the label take the remaining row width.
                Text(
                    s.label,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    color = O.ink,
                    modifier = Modifier.weight(1f),
                )
            }
        }

        Spacer(Modifier.height(14.dp))
        Text(
            "Plus de 3 signaux ? Dans « Accueil », touche « Afficher tous les signaux » (ou Modifier l'accueil), coche toutes les mesures — elles se rangent en 2 colonnes —, descends jusqu'à « = Afficher tous les signaux » et valide. Au-delà de 3, utilise la forme « Compacte (grille 3×3) ».",
            fontSize = 12.sp,
            lineHeight = 17.sp,
            color = O.muted,
        )
        Spacer(Modifier.height(12.dp))
        // This only calls onEditHome. The sheet stays open unless the caller dismisses it.
        Button(
            onClick = { onEditHome() },
            modifier = Modifier.fillMaxWidth().height(46.dp),
            shape = ButtonShape,
            colors = ButtonDefaults.buttonColors(
                containerColor = O.onsurface,
                contentColor = O.onAccent,
            ),
        ) {
            Text("Modifier l'accueil", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}
