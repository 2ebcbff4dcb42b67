package com.braretix.coachsante.ui.orbe

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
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
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.ui.components.coachClickable
import com.braretix.coachsante.ui.theme.Design

private val Pill = RoundedCornerShape(999.dp)

/** Contenu commun des boutons : icône facultative puis libellé, centrés. */
@Composable
private fun ButtonLabel(text: String, icon: ImageVector?, color: Color) {
    if (icon != null) {
        Icon(icon, null, Modifier.size(18.dp), tint = color)
        if (text.isNotEmpty()) Spacer(Modifier.width(8.dp))
    }
    if (text.isNotEmpty()) {
        Text(text, style = OType.bodyStrong.copy(color = color), maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * Bouton plein Orbe (pilule). Plein clair sur le sombre, encre sombre sur le clair ; [gradient]
 * (ou [bg], [color]) remplace ce fond par un dégradé. [ghost] ou `primary = false` le rend en verre.
 * [label] et [leading]/[leadingIcon] sont d'autres noms de [text] et [icon].
 */
@Composable
fun OrbeButton(
    text: String = "",
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: ImageVector? = null,
    height: Dp = 48.dp,
    primary: Boolean = true,
    ghost: Boolean = false,
    gradient: List<Color>? = null,
    bg: List<Color>? = null,
    color: List<Color>? = null,
    label: String? = null,
    leading: ImageVector? = null,
    leadingIcon: ImageVector? = null,
) {
    if (ghost || !primary) {
        OrbeGhostButton(label ?: text, onClick, modifier, height = height, icon = icon ?: leading ?: leadingIcon, enabled = enabled)
        return
    }
    val colors = gradient ?: bg ?: color
    val fill = when {
        colors != null -> Brush.horizontalGradient(colors.ifEmpty { listOf(O.text, O.text) })
        Design.light -> Brush.horizontalGradient(listOf(O.buttonLight, O.buttonLight))
        else -> Brush.horizontalGradient(listOf(O.text, O.text))
    }
    val fg = if (colors != null) Color.White else O.onButton
    Row(
        modifier
            .heightIn(min = height)
            .alpha(if (enabled) 1f else 0.45f)
            .clip(Pill)
            .background(fill)
            .coachClickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 20.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) { ButtonLabel(label ?: text, icon ?: leading ?: leadingIcon, fg) }
}

/**
 * Bouton secondaire Orbe : pilule de verre bordée. [color], [tint] ou [contentColor] teintent le
 * libellé et l'icône ; [label] et [leading]/[lead] sont d'autres noms de [text] et [icon].
 */
@Composable
fun OrbeGhostButton(
    text: String = "",
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    height: Dp = 48.dp,
    icon: ImageVector? = null,
    enabled: Boolean = true,
    color: Color? = null,
    tint: Color? = null,
    contentColor: Color? = null,
    label: String? = null,
    leading: ImageVector? = null,
    lead: ImageVector? = null,
) {
    val fg = color ?: tint ?: contentColor ?: O.text
    Row(
        modifier
            .heightIn(min = height)
            .alpha(if (enabled) 1f else 0.45f)
            .clip(Pill)
            .background(O.glass)
            .border(1.dp, O.borderStrong, Pill)
            .coachClickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 18.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) { ButtonLabel(label ?: text, icon ?: leading ?: lead, fg) }
}

/**
 * Bouton rond de verre portant une icône (barres d'en-tête). [contentDescription] est lu par
 * l'accessibilité ; [iconSize], quand il est donné, fixe la taille du bouton ; [isText] en fait
 * une pilule qui écrit aussi la description à côté de l'icône.
 */
@Composable
fun GlassButton(
    icon: ImageVector,
    contentDescription: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = 40.dp,
    iconSize: Dp? = null,
    isText: Boolean = false,
) {
    if (isText && contentDescription != null) {
        Row(
            modifier.height(size).clip(Pill).background(O.glass).border(1.dp, O.border, Pill)
                .coachClickable(onClick = onClick).padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) { ButtonLabel(contentDescription, icon, O.text) }
        return
    }
    val side = iconSize ?: size
    Box(
        modifier
            .size(side)
            .clip(CircleShape)
            .background(O.glass)
            .border(1.dp, O.border, CircleShape)
            .coachClickable(onClick = onClick)
            .semantics { if (contentDescription != null) this.contentDescription = contentDescription },
        contentAlignment = Alignment.Center,
    ) { Icon(icon, null, Modifier.size(side * 0.45f), tint = O.text) }
}

/** Même bouton, l'action en bloc final. */
@Composable
fun GlassButton(
    icon: ImageVector,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    size: Dp = 40.dp,
    onClick: () -> Unit,
) = GlassButton(icon, contentDescription, onClick, modifier, size)

/**
 * Puce à choix. Choisie ([selected] ou [active]), elle prend la teinte [color]/[accent] (ou
 * l'encre du texte) ; [leadingIcon] et [onToggle] sont d'autres noms de [icon] et [onClick].
 */
@Composable
fun OrbeChip(
    label: String,
    selected: Boolean = false,
    onClick: () -> Unit = {},
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    active: Boolean = false,
    leadingIcon: ImageVector? = null,
    color: Color? = null,
    accent: Color? = null,
    onToggle: (() -> Unit)? = null,
) {
    val on = selected || active
    val tint = color ?: accent ?: O.text
    val shape = RoundedCornerShape(14.dp)
    Row(
        modifier
            .height(36.dp)
            .clip(shape)
            .background(if (on) tint.copy(alpha = 0.16f) else O.glass)
            .border(1.dp, if (on) tint.copy(alpha = 0.6f) else O.border, shape)
            .coachClickable(role = Role.Tab, onClick = onToggle ?: onClick)
            .semantics { this.selected = on }
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val ic = icon ?: leadingIcon
        if (ic != null) {
            Icon(ic, null, Modifier.size(15.dp), tint = if (on) tint else O.text2)
            Spacer(Modifier.width(6.dp))
        }
        Text(label, style = OType.caption.copy(color = if (on) O.text else O.text2), maxLines = 1)
    }
}

/** Interrupteur Orbe : piste pilule, pastille qui glisse. [onChange] double [onCheckedChange]. */
@Composable
fun OrbeSwitch(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit = {},
    modifier: Modifier = Modifier,
    onChange: ((Boolean) -> Unit)? = null,
) {
    Box(
        modifier
            .size(width = 50.dp, height = 30.dp)
            .clip(Pill)
            .background(if (checked) O.normal else O.track)
            .coachClickable(role = Role.Switch) { (onChange ?: onCheckedChange)(!checked) }
            .semantics { toggleableState = ToggleableState(checked) }
            .padding(3.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        Box(
            Modifier
                .offset(x = if (checked) 20.dp else 0.dp)
                .size(24.dp)
                .clip(CircleShape)
                .background(Color.White)
        )
    }
}

/**
 * Titre de section. [action] est un libellé (lien texte) ou une icône (bouton) ; [actionLabel] et
 * [icon] en sont les formes typées, [onGear] double [onAction], et [gearDescription]/[aLabel]
 * décrivent l'icône pour l'accessibilité.
 */
@Composable
fun OrbeSectionTitle(
    title: String,
    modifier: Modifier = Modifier,
    action: Any? = null,
    onAction: (() -> Unit)? = null,
    actionLabel: String? = null,
    icon: ImageVector? = null,
    gearDescription: String? = null,
    onGear: (() -> Unit)? = null,
    aLabel: String? = null,
) {
    val click = onAction ?: onGear
    val text = actionLabel ?: action as? String
    val glyph = icon ?: action as? ImageVector
    Row(modifier.fillMaxWidth().padding(top = 8.dp, bottom = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, style = OType.section, modifier = Modifier.weight(1f))
        if (click != null && text != null) {
            Text(text, style = OType.caption.copy(color = O.text2), modifier = Modifier.clip(Pill).coachClickable(onClick = click).padding(6.dp))
        } else if (click != null && glyph != null) {
            GlassButton(glyph, gearDescription ?: aLabel, click, size = 34.dp)
        }
    }
}
