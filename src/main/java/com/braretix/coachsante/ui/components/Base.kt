package com.braretix.coachsante.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.theme.CoachColors
import com.braretix.coachsante.ui.theme.CoachType
import com.braretix.coachsante.ui.theme.Design
import com.braretix.coachsante.ui.theme.Lucide
import com.braretix.coachsante.ui.theme.LocalTone
import com.braretix.coachsante.ui.theme.Radius
import com.braretix.coachsante.ui.theme.Space

/** Un bloc sous verre opaque, bord lumineux (verre poli). `onClick` l'active au toucher. */
@Composable
fun CoachCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    raised: Boolean = false,
    padding: Dp = Space.cardPadding,
    spacing: Dp = 10.dp,
    content: @Composable ColumnScope.() -> Unit
) {
    val tone = LocalTone.current
    // Verre opaque, teinté par le ton (raised = un cran plus clair), galbé comme les orbes.
    val base = if (raised) tone.cardRaised else tone.card
    val shape = OrbeCardShape
    // The click modifier sits before padding, so the whole card, including its inner margin,
    // reacts to touch; the padding only insets the content.
    val m = modifier.fillMaxWidth()
        .then(if (onClick != null) Modifier.coachClickable(onClick = onClick) else Modifier)
        // Même galbe que l'orbe : clair en haut, plus dense dans le bas.
        .background(
            Brush.verticalGradient(
                listOf(lerpColor(base, Color.White, 0.07f).copy(alpha = 0.7f),
                       base.copy(alpha = 0.8f), base.copy(alpha = 0.86f))
            ),
            shape)
        // Même bord lumineux que l'orbe.
        .border(1.dp, Brush.verticalGradient(listOf(
            Color.White.copy(alpha = 0.20f), O.w(Color.White.copy(alpha = 0.05f)),
            O.w(Color.White.copy(alpha = 0.02f))
        )), shape)
        .padding(padding)
    // Couleur de contenu par défaut = texte primaire.
    CompositionLocalProvider(LocalContentColor provides CoachColors.textPrimary) {
        // Any Text or Icon in `content` without its own colour inherits the primary text colour.
        Column(m, verticalArrangement = Arrangement.spacedBy(spacing),
            horizontalAlignment = Alignment.Start, content = content)
    }
}

/**
 * One shape instance is shared by the fill and the border so the stroke follows the same 26dp
 * corners.
 */
private val OrbeCardShape = RoundedCornerShape(26.dp)

/** Couleur du texte et des icônes posés sur l'accent. */
val OrbeOnAccent: Color
    get() = O.onAccent(0xFF1A1310)

/**
 * Straight per-channel blend that keeps the alpha of `a`: t = 0 gives `a`, t = 1 gives the colour
 * of `b`. A red channel of 0.2 blended towards white at t = 0.07 becomes 0.2 + 0.8 × 0.07 = 0.256.
 */
fun lerpColor(a: Color, b: Color, t: Float): Color = Color(
    red = a.red + (b.red - a.red) * t,
    green = a.green + (b.green - a.green) * t,
    blue = a.blue + (b.blue - a.blue) * t,
    alpha = a.alpha
)

/** « 5 939 pas » : nombre grand, unité plus petite et discrète. */
@Composable
fun ValueText(
    value: String,
    unit: String?,
    style: TextStyle = CoachType.tileNumber,
    color: Color = CoachColors.textPrimary,
    modifier: Modifier = Modifier
) {
    val text = buildAnnotatedString {
        withStyle(SpanStyle(color = color)) { append(value) }
        if (!unit.isNullOrBlank()) {
            withStyle(SpanStyle(color = CoachColors.textSecondary,
                                fontSize = style.fontSize * 0.5f,
                                fontWeight = CoachType.micro.fontWeight)) {
                // The space is inside the unit span, so it takes the half-size font too; a null or
                // blank unit adds neither space nor unit.
                append(" ")
                append(unit)
            }
        }
    }
    // A single line keeps number and unit together instead of wrapping the unit below.
    Text(text, modifier = modifier, maxLines = 1, style = style)
}

/**
 * Bouton d'action FORMEL (≥ 48dp) : Row centrée. `enabled=false` rend un état éteint non-cliquable.
 */
@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: ImageVector? = null
) {
    val atmosphere = LocalAtmosphere.current
    // The disabled check comes first, so a disabled button gets the flat raised-card fill in both
    // themes. In the dark branch the shadow precedes the background so the glow sits under the
    // gradient. `atmosphere.accent` must be non-empty there because `first()` and `last()` are
    // read from it.
    val m = modifier.heightIn(min = 48.dp)
        .then(if (!enabled) Modifier.background(CoachColors.cardRaised, Radius.pill)
              else if (Design.light)
                  // CLAIR : pastille d'accent plein.
                  Modifier.background(O.buttonLight, Radius.pill)
              else Modifier
                  // SOMBRE : dégradé d'accent plat + lueur douce (ambient = teinte d'ombre).
                  .shadow(18.dp, Radius.pill,
                          ambientColor = atmosphere.accent.first(), spotColor = atmosphere.accent.last())
                  .background(Brush.horizontalGradient(atmosphere.accent), Radius.pill))
        .coachClickable(enabled = enabled, onClick = onClick)
        .padding(horizontal = 20.dp, vertical = 12.dp)
    // Texte/icône : couleur sur accent quand actif, tertiaire sinon.
    val fg = if (!enabled) CoachColors.textTertiary
             else OrbeOnAccent
    Row(m, horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        // Without an icon, no spacer is added, so the text stays exactly centred.
        if (icon != null) { Icon(icon, null, Modifier.size(18.dp), fg); Spacer(Modifier.width(8.dp)) }
        Text(text, color = fg, style = CoachType.bodyStrong)
    }
}

/** Bouton secondaire (verre + bord), hauteur ≥ 44dp. */
@Composable
fun SecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: ImageVector? = null,
    tint: Color = CoachColors.textPrimary
) {
    // Fill and border stay the same when disabled; only the text and icon colour dim.
    val m = modifier.heightIn(min = 44.dp)
        .background(Color.White.copy(alpha = 0.07f), Radius.pill)
        .border(1.dp, CoachColors.border, Radius.pill)
        .coachClickable(enabled = enabled, onClick = onClick)
        .padding(horizontal = 16.dp, vertical = 10.dp)
    val content = if (enabled) tint else CoachColors.textTertiary
    Row(m, horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        if (icon != null) { Icon(icon, null, Modifier.size(18.dp), content); Spacer(Modifier.width(8.dp)) }
        Text(text, color = content, style = CoachType.bodyStrong)
    }
}

/** Ligne clé/valeur compacte. Chiffres tabulaires. */
@Composable
fun KeyValue(label: String, value: String, modifier: Modifier = Modifier, valueColor: Color = CoachColors.textPrimary) {
    Row(modifier.fillMaxWidth().padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The weighted label takes the leftover width, so a long label wraps while the value keeps
        // its natural width at the end.
        Text(label, color = CoachColors.textSecondary, style = CoachType.caption,
            modifier = Modifier.weight(1f))
        Spacer(Modifier.width(12.dp))
        // Tabular figures give every digit the same width, so values line up across stacked rows.
        Text(value, color = valueColor,
            style = CoachType.caption.copy(fontFeatureSettings = "tnum"))
    }
}

/** Texte discret muted (légendes, rangées muettes). */
@Composable
fun Caption(text: String, modifier: Modifier = Modifier, color: Color = CoachColors.textSecondary) {
    Text(text, modifier = modifier, color = color, style = CoachType.caption)
}

/** État de calibration d'une métrique : « Encore X jours de données », pas un « — ». */
@Composable
fun CalibrationState(
    collected: Int,
    needed: Int,
    what: String,
    modifier: Modifier = Modifier,
    compact: Boolean = false   // texte micro au lieu de caption
) {
    // Clamped at zero so a metric past its threshold never shows a negative count, e.g. needed 7
    // and collected 9 give 0. The gauge fraction uses the raw values: collected 3 of needed 7
    // fills 3/7 ≈ 0.43.
    val remaining = (needed - collected).coerceAtLeast(0)
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // A zero count reads as complete; the singular wording is chosen for exactly one day.
        val label = if (remaining == 0) "Calibration terminée pour $what"
                    else if (remaining == 1) "Encore 1 jour de données pour $what"
                    else "Encore $remaining jours de données pour $what"
        Text(label, color = CoachColors.textSecondary,
            style = if (compact) CoachType.micro else CoachType.caption)
        // Pas de repère de fin sur la jauge : drawStopIndicator vide.
        LinearProgressIndicator(
            progress = remember(collected, needed) { { (collected / needed.toFloat()).coerceIn(0f, 1f) } },
            modifier = Modifier.fillMaxWidth().height(4.dp),
            color = CoachColors.textPrimary,
            trackColor = CoachColors.track,
            drawStopIndicator = {}
        )
    }
}

/** Bandeau d'alerte soft (texte + teinte d'état + action optionnelle). Jamais de teinte seule. */
@Composable
fun AlertBanner(
    text: String,
    modifier: Modifier = Modifier,
    status: Status = Status.WARN,
    action: String? = null,
    onAction: (() -> Unit)? = null
) {
    Row(
        modifier
            .fillMaxWidth()
            .background(status.color.copy(alpha = 0.12f), Radius.tile)
            .border(1.dp, status.color.copy(alpha = 0.3f), Radius.tile)
            .padding(14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon is the same triangle for every status; only its colour follows `status`.
        Icon(Lucide.triangleAlert, null, Modifier.size(20.dp), status.color)
        Spacer(Modifier.width(12.dp))
        Text(text, modifier = Modifier.weight(1f), color = CoachColors.textPrimary,
            style = CoachType.caption)
        // The action appears only when both its label and its handler are given.
        if (action != null && onAction != null) {
            Spacer(Modifier.width(8.dp))
            Text(action,
                modifier = Modifier.coachClickable(onClick = onAction).padding(6.dp),
                color = status.color,
                style = CoachType.caption.copy(fontWeight = CoachType.bodyStrong.fontWeight))
        }
    }
}

/** Ligne de statut : icône + libellé (couleur de l'état, jamais seule). */
@Composable
fun StatusLine(status: Status, text: String = status.label, modifier: Modifier = Modifier) {
    // NEUTRE = métrique neutre (sans norme) : on NE montre PAS l'étiquette générique.
    // On n'affiche un libellé que si l'appelant en fournit un non vide ; sinon la ligne disparaît.
    if (status == Status.NEUTRAL && text.isBlank()) return
    // NEUTRAL gets here only with a non-blank caller text, which then shows without an icon.
    Row(modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // This `when` has no `else`, so each new `Status` value must get a branch here before this
        // compiles.
        val icon = when (status) {
            Status.NORMAL -> Lucide.circleCheck
            Status.ABOVE, Status.GOOD_HIGH -> Lucide.circleArrowUp
            Status.LOW, Status.GOOD_LOW -> Lucide.circleArrowDown
            Status.WARN, Status.ALERT -> Lucide.circleAlert
            Status.NEUTRAL -> null   // pas de pastille morte
        }
        if (icon != null) {
            Icon(icon, null, Modifier.size(14.dp), status.color)
            Spacer(Modifier.width(5.dp))
        }
        Text(text, color = status.color,
            style = CoachType.caption.copy(fontWeight = CoachType.bodyStrong.fontWeight))
    }
}
