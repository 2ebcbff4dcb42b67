package com.braretix.coachsante.ui.orbe

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.ui.components.Atmosphere
import com.braretix.coachsante.ui.components.coachClickable
import com.braretix.coachsante.ui.theme.Lucide

/** Écho de l'insight du moment, que le bloc d'insight pose et que la bulle d'accueil lit. */
val LocalInsightEcho = compositionLocalOf<MutableState<InsightEcho?>?> { null }

/** Pilule : coins en demi-cercle. */
val pillShape: Shape = RoundedCornerShape(50)
@get:JvmName("getPillShapeCap") val PillShape: Shape get() = pillShape

/** Écarts Orbe. */
object Sp {
    val xs = 4.dp
    val sm = 8.dp
    val md = 16.dp
}

/** Marges intérieures : [md] dp à gauche et à droite, [vertical] dp en haut et en bas. */
fun Pad(md: Int = 16, vertical: Int = md): PaddingValues = PaddingValues(horizontal = md.dp, vertical = vertical.dp)

/** Icônes de navigation des feuilles Orbe. */
object OrbeIcons {
    val Prev: ImageVector get() = Lucide.chevronLeft
    val Next: ImageVector get() = Lucide.chevronRight
    val Chevron: ImageVector get() = Lucide.chevronDown
}

/** Vibration brève d'un tap confirmé. */
fun burstHaptic(context: Context) {
    val v = context.getSystemService(Vibrator::class.java) ?: return
    if (Build.VERSION.SDK_INT >= 29) v.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK))
    else v.vibrate(VibrationEffect.createOneShot(20, VibrationEffect.DEFAULT_AMPLITUDE))
}

/** Texte simple : couleur, taille en sp et graisse. */
@Composable
fun TextL(text: String, modifier: Modifier = Modifier, color: Color = O.text, size: Int = 14, weight: FontWeight = FontWeight.Normal) =
    Text(text, modifier, style = OType.body.copy(color = color, fontSize = size.sp, lineHeight = (size + 6).sp, fontWeight = weight))

/** Carte de verre simple, marges [padding]. */
@Composable
fun OrbeCard(modifier: Modifier = Modifier, padding: PaddingValues = PaddingValues(16.dp), content: @Composable ColumnScope.() -> Unit) =
    OrbePlate(modifier, padding = padding, content = content)

/** Carte de verre bordée de [borderColor], marges [pad]. */
@Composable
fun GlassCard(modifier: Modifier = Modifier, borderColor: Color? = null, pad: Dp = 16.dp, content: @Composable ColumnScope.() -> Unit) =
    OrbePlate(modifier, padding = pad, border = borderColor, content = content)

/** Rangée de puces qui défile à l'horizontale. */
@Composable
fun OrbeChipRow(modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) =
    Row(modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), content = content)

/** Pastille colorée avec icône, suivie de son contenu. */
@Composable
fun OrbeBadge(color: Color, icon: ImageVector, modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) {
    val shape = RoundedCornerShape(12.dp)
    Row(
        modifier.clip(shape).background(color.copy(alpha = 0.14f)).border(1.dp, color.copy(alpha = 0.4f), shape)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(14.dp), tint = color)
        content()
    }
}

/** Lien discret : libellé souligné de sa teinte, qui appelle [onClick]. */
@Composable
fun GhostLink(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) =
    Text(text, modifier.clip(pillShape).coachClickable(onClick = onClick).padding(vertical = 6.dp), style = OType.bodyStrong.copy(color = O.text2))

/** Filet horizontal entre deux lignes. */
@Composable
fun DividerLine(modifier: Modifier = Modifier) = Box(modifier.fillMaxWidth().height(1.dp).background(O.line))

/** Petite étiquette de section en capitales. */
@Composable
fun OrbeSlabel(text: String, modifier: Modifier = Modifier) = Text(text.uppercase(), modifier.padding(top = 6.dp), style = OType.kicker)

/** Surtitre en capitales. */
@Composable
fun OrbeKicker(text: String, modifier: Modifier = Modifier) = Text(text.uppercase(), modifier, style = OType.kicker)

/** En-tête de section : titre et, à droite, un second libellé facultatif. */
@Composable
fun OrbeSectionHeader(title: String, trailing: String? = null, modifier: Modifier = Modifier) {
    Row(modifier.fillMaxWidth().padding(top = 10.dp, bottom = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), style = OType.kicker)
        if (trailing != null) Text(trailing, style = OType.tileLabel)
    }
}

/** Titre de feuille et sa ligne d'explication. */
@Composable
fun OrbeSheetHeader(title: String, sub: String? = null, modifier: Modifier = Modifier) {
    Column(modifier.fillMaxWidth()) {
        Text(title, style = OType.sheetTitle)
        if (sub != null) Text(sub, style = OType.caption, modifier = Modifier.padding(top = 4.dp))
    }
}

/** Titre de page et son texte d'introduction. */
@Composable
fun OrbePageTitle(title: String, sub: String? = null, modifier: Modifier = Modifier) {
    Column(modifier.fillMaxWidth().padding(top = 12.dp)) {
        Text(title, style = OType.tabTitle)
        if (sub != null) Text(sub, style = OType.caption, modifier = Modifier.padding(top = 6.dp))
    }
}

/** Bouton rond d'icône, estompé quand il est inactif. */
@Composable
fun OrbeIconBtn(icon: ImageVector, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    Box(
        modifier.size(36.dp).alpha(if (enabled) 1f else 0.35f).clip(CircleShape).background(O.glass)
            .coachClickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, null, Modifier.size(16.dp), tint = O.text) }
}

/** Fabrique d'un pictogramme posé dans un bouton : reçoit le modificateur de taille. */
fun ocon(draw: @Composable (Modifier) -> Unit): @Composable (Modifier) -> Unit = draw

/** Bouton rond de verre d'une barre haute, qui dessine [glyph]. */
@Composable
fun OrbeTopButton(glyph: @Composable (Modifier) -> Unit, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Box(
        modifier.size(40.dp).clip(CircleShape).background(O.glass).border(1.dp, O.border, CircleShape)
            .coachClickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { glyph(Modifier.size(18.dp)) }
}

/** Barre haute : retour à gauche, actions [right] à droite, puis le contenu dessous. */
@Composable
fun OrbeTopBar(onBack: () -> Unit, modifier: Modifier = Modifier, right: (@Composable RowScope.() -> Unit)? = null, content: @Composable ColumnScope.() -> Unit = {}) {
    Column(modifier.fillMaxWidth().padding(top = 4.dp, bottom = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            GlassButton(Lucide.chevronLeft, "Retour", onBack)
            Spacer(Modifier.weight(1f))
            if (right != null) right()
        }
        content()
    }
}

/** En-tête d'onglet : surtitre touchable, grand titre, actions à droite. */
@Composable
fun OrbeTabHeader(kicker: String, displayName: String, onKickerClick: () -> Unit, modifier: Modifier = Modifier, actions: @Composable RowScope.() -> Unit = {}) {
    Row(modifier.fillMaxWidth().padding(top = 4.dp, bottom = 8.dp), verticalAlignment = Alignment.Bottom) {
        Column(Modifier.weight(1f)) {
            Text(kicker, style = OType.kicker, modifier = Modifier.clip(pillShape).coachClickable(onClick = onKickerClick).padding(vertical = 4.dp))
            Text(displayName, style = OType.tabTitle)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically, content = actions)
    }
}

/** Bouton plein Orbe sous un autre nom : [label] double [text]. */
@Composable
fun OrbePrimaryButton(
    text: String = "",
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    label: String? = null,
    atmosphere: Atmosphere? = null,
) = OrbeButton(label ?: text, onClick, modifier, enabled = enabled, gradient = atmosphere?.accent)

/** Pilule de verre touchable ; [label] ou [contentDescription] la décrit, [diameter] la fait ronde. */
@Composable
fun GlassPill(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    height: Dp = 34.dp,
    label: String? = null,
    contentDescription: String? = null,
    diameter: Dp? = null,
    content: @Composable RowScope.() -> Unit,
) {
    val desc = contentDescription ?: label
    var m = modifier.heightIn(min = diameter ?: height)
    if (diameter != null) m = m.width(diameter)
    Row(
        m.clip(pillShape).background(O.glass).border(1.dp, O.border, pillShape)
            .coachClickable(onClick = onClick)
            .semantics { if (desc != null) this.contentDescription = desc }
            .padding(horizontal = if (diameter != null) 0.dp else 10.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/** Tuile de chiffre : libellé, valeur, unité facultative, note dessous et icône. */
@Composable
fun OrbeStatTile(label: String, value: String, modifier: Modifier = Modifier, unit: String? = null, note: String? = null, icon: ImageVector? = null) {
    OrbePlate(modifier, radius = 20.dp, padding = 14.dp, spacing = 4.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (icon != null) {
                Icon(icon, null, Modifier.size(14.dp), tint = O.text2); Spacer(Modifier.width(6.dp))
            }
            Text(label.uppercase(), style = OType.tileLabel)
        }
        Row(verticalAlignment = Alignment.Bottom) {
            Text(value, style = OType.number)
            if (unit != null) Text(" $unit", style = OType.small, modifier = Modifier.padding(bottom = 2.dp))
        }
        if (note != null) Text(note, style = OType.micro)
    }
}

/** Barre de zone : libellé, barre remplie à [fraction] de [color], valeur et légende. */
@Composable
fun OrbeZoneBar(label: String, fraction: Float, color: Color, value: String, caption: String? = null, modifier: Modifier = Modifier) {
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, style = OType.tileLabel, modifier = Modifier.width(28.dp))
        Box(Modifier.weight(1f).height(10.dp).clip(pillShape).background(O.track)) {
            Box(Modifier.fillMaxWidth(fraction.coerceIn(0f, 1f)).height(10.dp).clip(pillShape).background(color))
        }
        Column(Modifier.padding(start = 10.dp).width(72.dp), horizontalAlignment = Alignment.End) {
            Text(value, style = OType.numberSmall)
            if (caption != null) Text(caption, style = OType.micro)
        }
    }
}

/** Ligne d'horizon : filet dégradé qui s'efface aux deux bouts. */
@Composable
fun OrbeHorizon(modifier: Modifier = Modifier) =
    Box(modifier.fillMaxWidth().height(1.dp).background(Brush.horizontalGradient(listOf(Color.Transparent, O.line, Color.Transparent))))

/** Ligne de réflexion : barre grise qui pulse pendant que le coach écrit. */
@Composable
fun ThinkingLine(modifier: Modifier = Modifier) {
    val pulse by rememberInfiniteTransition(label = "thinking").animateFloat(
        0.35f, 0.8f, infiniteRepeatable(tween(900), RepeatMode.Reverse), label = "alpha",
    )
    Box(modifier.fillMaxWidth().height(12.dp).alpha(pulse).clip(pillShape).background(O.track))
}

/** Bulle de l'écho d'insight : titre, détail, points pendant la réflexion, touchable. */
@Composable
fun SpeechBubble(echo: InsightEcho, modifier: Modifier = Modifier) =
    OrbeSays(echo.title, echo.detail, modifier, loading = echo.thinking, onClick = echo.onClick)

/** Cadre plein écran sur le fond de l'app. */
@Composable
fun OrbeFrame(modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) =
    Box(modifier.fillMaxSize().background(O.bg), content = content)

/** Page de détail : l'en-tête [header] en haut, le contenu dessous. */
@Composable
fun OrbeDetailScaffold(header: @Composable () -> Unit, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Column(modifier.fillMaxSize()) {
        Box(Modifier.padding(horizontal = 16.dp)) { header() }
        Box(Modifier.weight(1f)) { content() }
    }
}

/** Fond de ciel d'une atmosphère sur [height], puis le contenu par-dessus. */
@Composable
fun OrbeBackdrop(atmosphere: Atmosphere, modifier: Modifier = Modifier, height: Dp = 400.dp, content: @Composable BoxScope.() -> Unit) {
    Box(modifier.fillMaxSize().background(O.bg)) {
        Canvas(Modifier.fillMaxWidth().height(height)) {
            val stops = atmosphere.sky.map { (at, c) -> at * 0.8f to c } + (1f to O.bg)
            drawRect(Brush.verticalGradient(*stops.toTypedArray()))
        }
        content()
    }
}

/**
 * Jauge Orbe : anneau rempli à [value] (ou [progress]) aux teintes [colors] (ou [color]),
 * avec le contenu au centre. [animated] anime le remplissage, [glow] ajoute le halo.
 */
@Composable
fun OrbeGauge(
    modifier: Modifier = Modifier,
    value: Float = 0f,
    colors: List<Color>? = null,
    size: Dp = 120.dp,
    stroke: Dp = 10.dp,
    animated: Boolean = true,
    glow: Boolean = true,
    progress: Float? = null,
    color: List<Color>? = null,
    content: @Composable BoxScope.() -> Unit = {},
) {
    val target = (progress ?: value).coerceIn(0f, 1f)
    val shown = if (animated) animateFloatAsState(target, tween(700), label = "gauge").value else target
    val tints = (colors ?: color ?: O.recovery).let { if (it.size >= 2) it else listOf(it.first(), it.first()) }
    Box(modifier.size(size), contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            val w = stroke.toPx()
            val r = this.size.minDimension / 2f - w
            drawOrbeArc(r, w, 1f, Brush.linearGradient(listOf(O.track, O.track)), false, false)
            drawOrbeArc(r, w, shown, Brush.linearGradient(tints), glow, false, w * 0.6f)
        }
        content()
    }
}
