package com.braretix.coachsante.ui.screens.biology

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.bio.BloodMarker
import com.braretix.coachsante.scoring.BioCategory
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.orbe.OrbePlate
import com.braretix.coachsante.ui.theme.Lucide

/** Pièces de la page « Niveau de confiance ». */

/** Espacements de la page. */
object OrbeSp {
    val xs = 4.dp
    val sm = 8.dp
    val md = 12.dp
    val lg = 16.dp
    val xl = 24.dp
    val xl2 = 32.dp
}

/** Rayons des coins. */
object OrbeRadii {
    val r8 = 8.dp
    val r12 = 12.dp
    val r16 = 16.dp
    val r24 = 24.dp
}

/** Un élément de la confiance : [value] points gagnés sur [pts] possibles ; [max] est affiché. */
class ConfidenceItem(val key: String, val value: Int, val pts: Int, val max: Int)

/** Une famille de données et ses éléments. */
class ConfidenceSection(val icon: ImageVector, val group: String, val items: List<ConfidenceItem>)

/**
 * Détail de la confiance par famille : un point par marqueur mesuré et à jour ; pour le sang, un
 * point par marqueur dont le dernier dosage a moins d'un an. Les familles sans élément sont omises.
 */
internal fun confidenceSections(ui: BioUi): List<ConfidenceSection> {
    val markers = ui.bio?.markers.orEmpty()
    val icons = mapOf(
        BioCategory.SLEEP to Lucide.moon,
        BioCategory.ACTIVITY to Lucide.footprints,
        BioCategory.CARDIO to Lucide.heartPulse,
        BioCategory.LIFESTYLE to Lucide.activity,
    )
    val families = icons.map { (cat, icon) ->
        ConfidenceSection(icon, cat.label, markers.filter { it.category == cat }.map { m ->
            ConfidenceItem(m.label, if (m.deltaYears != null && m.fresh) 1 else 0, 1, 1)
        })
    }
    val blood = ConfidenceSection(Lucide.testTube, BioCategory.BLOOD.label, BloodMarker.entries.map { m ->
        ConfidenceItem(m.name, if (ui.bloodFresh(m)) 1 else 0, 1, 1)
    })
    return (families + blood).filter { it.items.isNotEmpty() }
}

/** Carte d'une famille : icône teintée, titre, puis le contenu. */
@Composable
internal fun TrendCard(
    icon: ImageVector,
    iconTint: Color,
    header: String,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    OrbePlate(modifier = modifier.padding(horizontal = 16.dp), radius = 24.dp, color = O.plateStrong, spacing = 0.dp) {
        Row(Modifier.padding(bottom = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, null, Modifier.size(16.dp), tint = iconTint)
            Text(header, Modifier.padding(start = 8.dp), style = OType.bodyStrong)
        }
        content()
    }
}

/** Petite étiquette colorée (fond teinté, texte de la couleur), de largeur fixe si [width] est donné. */
@Composable
internal fun SmallBadge(text: String, color: Color, width: Dp? = null) {
    Box(
        Modifier
            .let { if (width != null) it.width(width) else it }
            .height(22.dp)
            .clip(RoundedCornerShape(50))
            .background(color.copy(alpha = 0.16f))
            .padding(horizontal = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            style = OType.micro.copy(color = color.orbeSoft(), fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Puce au bord pointillé, pour un élément manquant : un trait de [tick] puis le libellé. */
@Composable
internal fun DashedChip(text: String, color: Color, tick: Color) {
    Row(
        Modifier
            .height(28.dp)
            .clip(RoundedCornerShape(50))
            .background(color.copy(alpha = 0.08f))
            .dashedBorder(color.copy(alpha = 0.6f), 14.dp, 1.dp, 4.dp, 3.dp)
            .padding(horizontal = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Box(Modifier.size(6.dp).clip(RoundedCornerShape(50)).background(tick))
        Text(text, style = OType.small.copy(color = color.orbeSoft(), fontWeight = FontWeight.SemiBold), maxLines = 1)
    }
}

/** Bord pointillé arrondi : couleur, rayon des coins, épaisseur, longueur des tirets et des vides. */
fun Modifier.dashedBorder(color: Color, radius: Dp, width: Dp, dash: Dp, gap: Dp): Modifier = drawBehind {
    val w = width.toPx()
    drawRoundRect(
        color = color,
        topLeft = androidx.compose.ui.geometry.Offset(w / 2f, w / 2f),
        size = androidx.compose.ui.geometry.Size(size.width - w, size.height - w),
        cornerRadius = CornerRadius(radius.toPx()),
        style = Stroke(width = w, pathEffect = PathEffect.dashPathEffect(floatArrayOf(dash.toPx(), gap.toPx()))),
    )
}
