package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.ui.components.Atmosphere
import com.braretix.coachsante.ui.components.coachClickable
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.orbe.OrbeButton
import com.braretix.coachsante.ui.orbe.OrbeDetailHeader
import com.braretix.coachsante.ui.orbe.OrbePlate
import com.braretix.coachsante.ui.orbe.OrbeSectionTitle

// Pieces of the health-devices screen (HealthDevicesOrbe.kt) that stood nowhere in the tree.

/** En-tête de page : retour, titre et sous-titre. */
@Composable
fun OsHeader(title: String, onBack: () -> Unit, subtitle: String? = null) =
    OrbeDetailHeader(title = title, onBack = onBack, subtitle = subtitle)

/** Titre d'une section de la page. */
@Composable
fun OsSection(title: String) = OrbeSectionTitle(title)

/** Bouton plein aux teintes de l'aube. */
@Composable
fun OsAubeButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, icon: ImageVector? = null) =
    OrbeButton(text, onClick, modifier, icon = icon, gradient = Atmosphere.AUBE.accent)

/** Filet horizontal, en retrait de [start] à gauche et de [end] à droite. */
@Composable
fun OsDivider(start: Dp, end: Dp) {
    Box(Modifier.fillMaxWidth().padding(start = start, end = end).height(1.dp).background(O.border))
}

/** Plaque d'une liste d'enregistrements : les lignes s'empilent sans marge, séparées par [OsDivider]. */
@Composable
fun RecordPlate(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) =
    OrbePlate(modifier, padding = 0.dp, spacing = 0.dp, content = content)

/** Ligne d'une [RecordPlate] : pastille d'icône ([accent] la teinte), titre, ligne d'état et icône de fin. */
@Composable
fun RecordItem(
    icon: ImageVector,
    accent: Boolean,
    title: String,
    subtitle: String,
    trailing: ImageVector?,
    onClick: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().coachClickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(40.dp).clip(CircleShape)
                .background(if (accent) O.accent(0x24F2A3A0) else O.w(0x14FFFFFF)),
            contentAlignment = Alignment.Center,
        ) { Icon(icon, null, Modifier.size(18.dp), tint = if (accent) O.accent(0xFFF7B4AE) else O.text2) }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, style = OType.bodyStrong)
            Text(subtitle, style = OType.small.copy(color = O.text3))
        }
        if (trailing != null) Icon(trailing, null, Modifier.size(18.dp), tint = O.text2)
    }
}

/** Texte d'introduction de l'écran des appareils de santé. */
@Composable
fun HealthDevicesIntro() {
    val shape = RoundedCornerShape(20.dp)
    Column(
        Modifier.fillMaxWidth().clip(shape).background(O.w(0x0AFFFFFF)).border(1.dp, O.border, shape).padding(16.dp),
    ) {
        Text("Tes appareils de mesure", style = OType.bodyStrong)
        Text(
            "Glucomètre, tensiomètre, balance, thermomètre, oxymètre : leurs mesures passent par Health Connect, " +
                "puis s'affichent ici, la plus récente en premier.",
            style = OType.small.copy(color = O.text2),
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}
