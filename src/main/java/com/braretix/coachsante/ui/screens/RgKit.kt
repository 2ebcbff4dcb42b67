package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.ui.components.Status
import com.braretix.coachsante.ui.components.coachClickable
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.theme.Lucide

// ── Réglages : groupes de lignes, titres de section, pastilles ───────────────

/** Groupe de lignes sur une plaque de verre ; [padding] est la marge latérale de la page. */
@Composable
fun RgGroup(
    modifier: Modifier = Modifier,
    padding: Dp = 0.dp,
    tinted: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(20.dp)
    Column(
        modifier
            .padding(horizontal = padding)
            .fillMaxWidth()
            .clip(shape)
            .background(if (tinted) Rg.plateDense else Rg.plate)
            .border(1.dp, Rg.border, shape),
        content = content,
    )
}

/** Filet entre deux lignes d'un groupe, décalé de [inset] à gauche. */
@Composable
fun RgDivider(inset: Dp = 60.dp) {
    Box(Modifier.fillMaxWidth().padding(start = inset).height(1.dp).background(Rg.line))
}

/**
 * Ligne de réglage : pastille d'icône, titre, ligne secondaire, contenu de droite et chevron.
 * Les autres noms des appelants : [label] pour [title] ; [sublabel]/[value] pour [subtitle] ;
 * [leadingIcon] pour [icon] ; [leadingTint] pour [tint] ; [trailingChevron] pour [chevron].
 */
@Composable
fun RgRow(
    title: String = "",
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    icon: ImageVector? = null,
    tint: Color? = null,
    iconContainer: Color? = null,
    iconTint: Color? = null,
    value: String? = null,
    chevron: Boolean = true,
    minHeight: Dp = 52.dp,
    onClick: (() -> Unit)? = null,
    leading: (@Composable () -> Unit)? = null,
    label: String? = null,
    sublabel: String? = null,
    leadingIcon: ImageVector? = null,
    leadingTint: Color? = null,
    trailingChevron: Boolean? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    val ink = tint ?: leadingTint ?: O.text
    val glyph = icon ?: leadingIcon
    val line2 = subtitle ?: sublabel ?: value
    var m = modifier.fillMaxWidth().defaultMinSize(minHeight = minHeight)
    if (onClick != null) m = m.coachClickable(onClick = onClick)
    Row(m.padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        if (leading != null) {
            leading(); Spacer(Modifier.width(12.dp))
        } else if (glyph != null) {
            RgIconBox(glyph, tint = iconTint ?: ink, bg = iconContainer ?: ink.copy(alpha = 0.14f))
            Spacer(Modifier.width(12.dp))
        }
        Column(Modifier.weight(1f)) {
            Text(label ?: title, style = Rg.rowTitle, maxLines = 2, overflow = TextOverflow.Ellipsis)
            if (line2 != null) Text(line2, style = Rg.rowSub)
        }
        if (trailing != null) trailing()
        if ((trailingChevron ?: chevron) && onClick != null) {
            Icon(Lucide.chevronRight, null, Modifier.padding(start = 6.dp).size(16.dp), tint = O.text3)
        }
    }
}

/** Pastille carrée arrondie portant une icône. */
@Composable
fun RgIconBox(
    icon: ImageVector,
    tint: Color = O.text,
    bg: Color = Rg.iconBg,
    size: Dp = 32.dp,
    corner: Dp = 10.dp,
) {
    Box(
        Modifier.size(size).clip(RoundedCornerShape(corner)).background(bg),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, null, Modifier.size(size * 0.55f), tint = tint) }
}

/** Titre de section en capitales, avec un compte facultatif à droite. */
@Composable
fun RgSection(title: String, count: String? = null) {
    Row(Modifier.fillMaxWidth().padding(start = 4.dp, end = 4.dp, top = 14.dp, bottom = 2.dp)) {
        Text(title.uppercase(), style = Rg.kicker, modifier = Modifier.weight(1f))
        if (count != null) Text(count, style = Rg.kicker)
    }
}

/** Titre de section en phrase. */
@Composable
fun RgSectionLabel(text: String) = RgSection(text)

/** Note en petits caractères sous un groupe. */
@Composable
fun RgNote(text: String) {
    Text(text, style = OType.caption, modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp))
}

/** Pastille d'état (autorisé, à faire…) teintée par [status]. */
@Composable
fun RgPill(label: String, status: Status, filled: Boolean = false) {
    val c = status.color
    Text(
        label,
        style = OType.micro.copy(color = if (filled) c else O.text2),
        modifier = Modifier
            .clip(CircleShape)
            .background(c.copy(alpha = if (filled) 0.16f else 0.06f))
            .padding(horizontal = 10.dp, vertical = 4.dp),
    )
}

/** Choix en pastille, plein quand [selected]. */
@Composable
fun RgChip(label: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        label,
        style = OType.caption.copy(color = if (selected) O.ink else O.text),
        modifier = Modifier
            .clip(CircleShape)
            .background(if (selected) O.text else O.glass)
            .coachClickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
    )
}

/** Bouton discret bordé. */
@Composable
fun RgGhostButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    height: Dp = 40.dp,
    fontSize: Int = 14,
    color: Color = O.text,
) {
    Box(
        modifier
            .height(height)
            .clip(CircleShape)
            .border(1.dp, O.borderStrong, CircleShape)
            .coachClickable(onClick = onClick)
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) { Text(label, style = OType.bodyStrong.copy(fontSize = fontSize.sp, color = color)) }
}

/**
 * Carte mise en avant : dégradé vertical [top]→[bottom] et lueur [accent] dans le coin.
 * Les autres noms des appelants : [glow]/[tint] pour [accent] ; [topColor]/[bottomColor] pour
 * [top]/[bottom] ; [topAlpha]/[accentAlpha] pour l'intensité de la lueur ; [bottomAlpha]/
 * [borderAlpha] pour celle du bord ; [glowRadius] pour [corner] ; [ink] teinte le bord ;
 * [cornerOrnament] est l'intensité de la lueur quand rien d'autre ne la donne.
 */
@Composable
fun RgFeatured(
    color: Color? = null,
    modifier: Modifier = Modifier,
    accent: Color? = null,
    corner: Dp? = null,
    top: Color? = null,
    bottom: Color? = null,
    accentAlpha: Float? = null,
    borderAlpha: Float? = null,
    padding: Dp = 18.dp,
    glow: Color? = null,
    glowRadius: Dp? = null,
    topColor: Color? = null,
    bottomColor: Color? = null,
    topAlpha: Float? = null,
    bottomAlpha: Float? = null,
    tint: Color? = null,
    ink: Color? = null,
    cornerOrnament: Float? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val light = accent ?: glow ?: tint ?: color ?: O.above
    val shape = RoundedCornerShape(corner ?: glowRadius ?: 24.dp)
    val alpha = accentAlpha ?: topAlpha ?: cornerOrnament ?: 0.18f
    val edge = (ink ?: light).copy(alpha = borderAlpha ?: bottomAlpha ?: 0.18f)
    Column(
        modifier
            .fillMaxWidth()
            .clip(shape)
            .background(Brush.verticalGradient(listOf(top ?: topColor ?: O.plateStrong, bottom ?: bottomColor ?: O.plate)))
            .background(Brush.radialGradient(listOf(light.copy(alpha = alpha), Color.Transparent)))
            .border(1.dp, edge, shape)
            .padding(padding),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = content,
    )
}

// ── Textes de page (pages « dans le détail ») ────────────────────────────

/** Petit surtitre au-dessus du titre de page. */
@Composable
fun OrbeStackEyebrow(text: String) {
    Text(text.uppercase(), style = OType.kicker, modifier = Modifier.padding(horizontal = 20.dp, vertical = 2.dp))
}

@Composable
fun OrbeTitle(text: String) {
    Text(text, style = OType.detailTitle.copy(color = O.text), modifier = Modifier.padding(horizontal = 20.dp, vertical = 2.dp))
}

@Composable
fun OrbeIntro(text: String) {
    Text(text, style = OType.body.copy(color = O.text2), modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp))
}

@Composable
fun OrbeSectionLabel(text: String) = RgSection(text)

@Composable
fun OrbeFooterNote(text: String) = RgNote(text)

/** Dernière ligne de page, centrée. */
@Composable
fun OrbeEnd(text: String) {
    Box(Modifier.fillMaxWidth().padding(horizontal = 28.dp, vertical = 18.dp), contentAlignment = Alignment.Center) {
        Text(text, style = OType.micro.copy(color = O.text3))
    }
}

/** Plaque simple d'une page de réglages, contenu à marges intérieures. */
@Composable
fun RgCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    RgGroup(modifier) { Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content) }
}

/** Signature de fin de page : le nom de l'app, centré. */
@Composable
fun BrandSignature() {
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        Text("Halyn", style = OType.sectionSmall.copy(color = O.text3))
    }
}
