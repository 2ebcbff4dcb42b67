/*
 * Draws the glass card surfaces and list rows of the Orbe screens. The main OrbePlate first
 * reduces each group of alias parameters to one value, where the first non-null wins. It then
 * chains modifiers in a fixed order: shadow, clip, base fill, gradient, veil, glow, top rule,
 * border, click and padding. Last, it stacks the content in a Column. The PaddingValues overload
 * passes its padding to the main one as contentPadding. OrbeRow and OrbeSays reduce their own
 * aliases for text, colour and click handler in the same way before they lay out a Row.
 */
package com.braretix.coachsante.ui.orbe

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.ai.Persona
import com.braretix.coachsante.ui.components.BuddyMood
import com.braretix.coachsante.ui.components.coachClickable
import com.braretix.coachsante.ui.theme.Lucide

/**
 * Plaque Orbe : carte de verre arrondie, bordée, qui empile son contenu à [spacing].
 * [color]/[fill] remplacent le fond ; [tint] (ou [accent], [grain]) y pose un voile coloré,
 * [gradient] un dégradé vertical, [glow] une lueur dans le coin [glowAlignment] ; [border]
 * (ou [borderColor], [edgeColor]) teinte le bord, [borders] en fait un dégradé, et [topRule] trace un filet en haut.
 * [corner]/[cornerRadius] doublent [radius], [gap] double [spacing], [elevation] double [shadow].
 */
@Composable
fun OrbePlate(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    radius: Dp = 24.dp,
    padding: Dp = 16.dp,
    spacing: Dp = 8.dp,
    contentPadding: PaddingValues? = null,
    contentAlignment: Alignment = Alignment.TopStart,
    color: Color? = null,
    tint: Color? = null,
    glow: Color? = null,
    glowAlignment: Alignment = Alignment.TopEnd,
    gradient: List<Color>? = null,
    border: Color? = null,
    topRule: Color? = null,
    shadow: Dp? = null,
    gap: Dp? = null,
    corner: Dp? = null,
    cornerRadius: Dp? = null,
    accent: Color? = null,
    grain: Color? = null,
    fill: Color? = null,
    borderColor: Color? = null,
    edgeColor: Color? = null,
    borders: List<Color>? = null,
    elevation: Dp? = null,
    alignment: Alignment? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The corner is corner, else cornerRadius, else radius; with corner null and cornerRadius
    // 12.dp, the shape uses 12.dp even when radius keeps its 24.dp default.
    val shape = RoundedCornerShape(corner ?: cornerRadius ?: radius)
    val wash = tint ?: accent ?: grain
    // With both shadow and elevation null, no shadow modifier is added at all.
    val lift = shadow ?: elevation
    // Falls back to O.border, so a 1dp edge is drawn even when no colour is passed.
    val edge = border ?: borderColor ?: edgeColor ?: O.border
    var m = modifier.fillMaxWidth()
    // The shadow comes before clip so that it sits outside the clipped area instead of being cut
    // away by it.
    if (lift != null) m = m.shadow(lift, shape, ambientColor = O.shadow, spotColor = O.shadow)
    // Clipping before the fills makes every later layer, including the glow and the top rule,
    // follow the rounded shape.
    m = m.clip(shape).background(color ?: fill ?: O.plate)
    // A gradient list with fewer than two colours is skipped, and the plain fill stays visible.
    if (gradient != null && gradient.size >= 2) m = m.background(Brush.verticalGradient(gradient))
    // The veil fades from 14% alpha at the top to 3% at the bottom, so mostly the upper part looks
    // tinted.
    if (wash != null) m = m.background(Brush.verticalGradient(listOf(wash.copy(alpha = 0.14f), wash.copy(alpha = 0.03f))))
    if (glow != null) m = m.drawBehind {
        // x is 0.1 of the width for the three Start alignments, 0.5 for the three Center ones and
        // 0.9 for anything else. y is 0.9 of the height only for the three Bottom alignments and
        // 0.1 otherwise. For the default TopEnd on a 300×200 px plate, the centre is (270, 20).
        val c = Offset(
            size.width * (if (glowAlignment == Alignment.TopStart || glowAlignment == Alignment.CenterStart || glowAlignment == Alignment.BottomStart) 0.1f else if (glowAlignment == Alignment.TopCenter || glowAlignment == Alignment.Center || glowAlignment == Alignment.BottomCenter) 0.5f else 0.9f),
            size.height * (if (glowAlignment == Alignment.BottomStart || glowAlignment == Alignment.BottomCenter || glowAlignment == Alignment.BottomEnd) 0.9f else 0.1f),
        )
        // The radius equals the shorter side: 200 px in that example. The glow therefore spills
        // past the plate and is trimmed by the earlier clip, fading from 35% alpha to transparent.
        drawCircle(Brush.radialGradient(listOf(glow.copy(alpha = 0.35f), Color.Transparent), c, size.minDimension), size.minDimension, c)
    }
    // A band 2dp high across the full width at the top, drawn behind the content.
    if (topRule != null) m = m.drawBehind { drawRect(topRule, size = size.copy(height = 2.dp.toPx())) }
    // A borders list with at least two colours replaces the solid edge with a vertical gradient.
    // Otherwise the edge colour is used.
    m = if (borders != null && borders.size >= 2) m.border(1.dp, Brush.verticalGradient(borders), shape) else m.border(1.dp, edge, shape)
    // The click handler goes before padding, so the touch area includes the inner margin.
    if (onClick != null) m = m.coachClickable(onClick = onClick)
    // contentPadding, when set, overrides the uniform padding. alignment overrides
    // contentAlignment.
    Box(m.padding(contentPadding ?: PaddingValues(padding)), contentAlignment = alignment ?: contentAlignment) {
        Column(verticalArrangement = Arrangement.spacedBy(gap ?: spacing)) { content() }
    }
}

/** Plaque Orbe à marges intérieures données une à une. */
@Composable
fun OrbePlate(
    modifier: Modifier = Modifier,
    padding: PaddingValues,
    radius: Dp = 24.dp,
    spacing: Dp = 8.dp,
    color: Color? = null,
    onClick: (() -> Unit)? = null,
    contentAlignment: Alignment = Alignment.TopStart,
    grain: Color? = null,
    edgeColor: Color? = null,
    content: @Composable ColumnScope.() -> Unit,
) = OrbePlate(
    modifier, onClick = onClick, radius = radius, spacing = spacing, contentPadding = padding, color = color,
    contentAlignment = contentAlignment, grain = grain, edgeColor = edgeColor, content = content,
)

/**
 * Ligne de liste Orbe : pastille d'icône teintée, titre, ligne secondaire, valeur ou chevron.
 * Les autres noms des appelants : [name]/[text] pour [title] ; [sub]/[caption]/[meta]/[center]
 * pour [subtitle] ; [iconColor]/[accent] pour [tint] ; [accentSoft] pour [iconContainer] ;
 * [on] pour [onClick] ; [showChevron] pour [chevron] ; [right]/[rightSub] et [value]/[valueColor]
 * pour la valeur de droite ; [left] pour un libellé avant le titre.
 */
@Composable
fun OrbeRow(
    title: String = "",
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    icon: ImageVector? = null,
    tint: Color? = null,
    iconContainer: Color? = null,
    onClick: (() -> Unit)? = null,
    chevron: Boolean = false,
    trailing: (@Composable () -> Unit)? = null,
    leading: (@Composable () -> Unit)? = null,
    value: String? = null,
    valueColor: Color? = null,
    highlight: Boolean = false,
    orbLarge: Boolean = false,
    isLast: Boolean = true,
    name: String? = null,
    text: String? = null,
    sub: String? = null,
    caption: String? = null,
    meta: String? = null,
    left: String? = null,
    center: String? = null,
    right: String? = null,
    rightSub: String? = null,
    iconColor: Color? = null,
    accent: Color? = null,
    accentSoft: Color? = null,
    showChevron: Boolean = false,
    on: (() -> Unit)? = null,
) {
    // onClick wins over on; when both are null, the row takes no clicks.
    val click = onClick ?: on
    // This one colour tints the icon and is also the fallback for the icon disc and the highlight
    // background.
    val ink = tint ?: iconColor ?: accent ?: O.text
    // The first non-null of subtitle, sub, caption and center is joined with meta. For example, "5
    // km" and "32 min" give "5 km · 32 min". With all of them null the join is empty, ifEmpty
    // turns it into null, and no second line is drawn.
    val line2 = listOfNotNull(subtitle ?: sub ?: caption ?: center, meta).joinToString(" · ").ifEmpty { null }
    // Clipping first keeps the highlight and the touch feedback inside the 18dp rounded corners.
    var m = modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp))
    if (highlight) m = m.background(ink.copy(alpha = 0.10f))
    if (click != null) m = m.coachClickable(onClick = click)
    Row(m.padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        // A leading slot takes the place of the icon disc; icon is ignored when both are given.
        if (leading != null) {
            leading(); Spacer(Modifier.width(12.dp))
        } else if (icon != null) {
            // The disc is 44 or 36 dp, and the glyph inside is half of that: 22 or 18 dp.
            val side = if (orbLarge) 44.dp else 36.dp
            // The disc fill is iconContainer, else accentSoft, else ink at 16% alpha.
            Box(
                Modifier.size(side).clip(CircleShape).background(iconContainer ?: accentSoft ?: ink.copy(alpha = 0.16f)),
                contentAlignment = Alignment.Center,
            ) { Icon(icon, null, Modifier.size(side * 0.5f), tint = ink) }
            Spacer(Modifier.width(12.dp))
        }
        if (left != null) {
            Text(left, style = OType.numberSmall); Spacer(Modifier.width(12.dp))
        }
        Column(Modifier.weight(1f)) {
            // The title is name, else text, else title. It is cut at two lines with an ellipsis.
            Text(name ?: text ?: title, style = OType.bodyStrong, maxLines = 2, overflow = TextOverflow.Ellipsis)
            if (line2 != null) Text(line2, style = OType.caption)
        }
        // value wins over right; rightSub shows only under such a value.
        val v = value ?: right
        if (v != null) {
            Column(horizontalAlignment = Alignment.End) {
                Text(v, style = OType.numberSmall.copy(color = valueColor ?: O.text))
                if (rightSub != null) Text(rightSub, style = OType.micro)
            }
        }
        // Order on the right: the value column, then trailing, then the chevron.
        if (trailing != null) trailing()
        if (chevron || showChevron) Icon(Lucide.chevronRight, null, Modifier.padding(start = 6.dp).size(16.dp), tint = O.text3)
    }
    // The divider sits outside the Row and starts 60dp in: 12dp padding plus the 36dp disc plus
    // the 12dp spacer. That lines it up with the text of a row that has the small disc.
    if (!isLast) Box(Modifier.fillMaxWidth().padding(start = 60.dp).height(1.dp).background(O.line))
}

/**
 * « Orbe dit » : bulle du compagnon, un titre et une ligne secondaire, sur le dégradé
 * [O.says]. [loading]/[thinking] affichent la réflexion en cours ; [onClick], [onAction] ou
 * [onAsk] rendent la bulle touchable. [line]/[text] doublent [title], [body] double [sub].
 */
@Composable
fun OrbeSays(
    title: String = "",
    sub: String? = null,
    modifier: Modifier = Modifier,
    mood: BuddyMood = BuddyMood.NEUTRAL,
    loading: Boolean = false,
    onClick: (() -> Unit)? = null,
    persona: Persona? = null,
    line: String? = null,
    text: String? = null,
    body: String? = null,
    thinking: Boolean = false,
    onAction: (() -> Unit)? = null,
    onAsk: (() -> Unit)? = null,
) {
    // onClick, else onAction, else onAsk; with all three null, the bubble takes no clicks.
    val click = onClick ?: onAction ?: onAsk
    val shape = RoundedCornerShape(22.dp)
    // The clip comes before the gradient and the border so both keep the 22dp corners.
    var m = modifier.fillMaxWidth().clip(shape).background(Brush.linearGradient(O.says)).border(1.dp, O.border, shape)
    if (click != null) m = m.coachClickable(onClick = click)
    Row(m.padding(14.dp), verticalAlignment = Alignment.Top) {
        Box(Modifier.size(36.dp).clip(CircleShape).background(Brush.linearGradient(O.sleep)))
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            // The title line is line, else text, else title.
            Text(line ?: text ?: title, style = OType.bodyStrong)
            // While loading or thinking is true, the second line shows only "…", whatever body or
            // sub hold. Otherwise body wins over sub, and with both null no second line is drawn.
            val second = if (loading || thinking) "…" else body ?: sub
            if (second != null) Text(second, style = OType.caption, modifier = Modifier.padding(top = 4.dp))
        }
    }
}
