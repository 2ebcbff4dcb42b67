package com.braretix.coachsante.ui.theme

import android.app.Activity
import android.content.ContextWrapper
import android.graphics.drawable.ColorDrawable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import com.braretix.coachsante.data.prefs.Appearance

/**
 * Material color scheme built from the current [CoachColors] palette for the given mode.
 */
private fun scheme(light: Boolean): ColorScheme {
    val base = if (light) {
        lightColorScheme()
    } else {
        darkColorScheme()
    }
    // Roles not listed keep the light or dark Material defaults.
    return base.copy(
        primary = Color(if (light) 0xFF15161E else 0xFFFFC48A),
        onPrimary = if (light) Color.White else Color(0xFF1A1310),
        primaryContainer = CoachColors.cardRaised,
        onPrimaryContainer = CoachColors.textPrimary,
        secondary = CoachColors.sleepEnd,
        onSecondary = CoachColors.onAccent,
        secondaryContainer = CoachColors.cardRaised,
        onSecondaryContainer = CoachColors.textPrimary,
        tertiary = CoachColors.effortEnd,
        onTertiary = CoachColors.onAccent,
        tertiaryContainer = CoachColors.cardRaised,
        onTertiaryContainer = CoachColors.textPrimary,
        background = CoachColors.background,
        onBackground = CoachColors.textPrimary,
        surface = CoachColors.card,
        onSurface = CoachColors.textPrimary,
        surfaceVariant = CoachColors.cardRaised,
        onSurfaceVariant = CoachColors.textSecondary,
        surfaceTint = Color.Transparent,
        surfaceBright = CoachColors.cardRaised,
        surfaceContainer = CoachColors.background,
        surfaceDim = CoachColors.background,
        surfaceContainerLowest = CoachColors.card,
        surfaceContainerHigh = CoachColors.card,
        surfaceContainerHighest = CoachColors.cardRaised,
        surfaceContainerLow = CoachColors.cardRaised,
        inverseSurface = CoachColors.textPrimary,
        inverseOnSurface = CoachColors.background,
        inversePrimary = CoachColors.background,
        outline = if (light) Color(0x29141432) else Color.White.copy(alpha = 0.16f),
        outlineVariant = CoachColors.border,
        error = CoachColors.alert,
        onError = CoachColors.onAccent,
        errorContainer = CoachColors.cardRaised,
        onErrorContainer = CoachColors.alert,
        scrim = if (light) Color(0x5214142A) else Color.Black.copy(alpha = 0.6f),
    )
}

/** Design-system root. Wraps content in Material theme + shapes/typography. */
@Composable
fun CoachTheme(content: @Composable () -> Unit) {
    val context = LocalContext.current
    // Remembered without a key, so a later system motion change isn't picked up while this stays
    // composed.
    val reduce = remember { Motion.systemReducesMotion(context) }
    val systemDark = isSystemInDarkTheme()

    // Make sure the auto-appearance state is loaded once.
    remember {
        // The unkeyed remember runs the load once per entry into composition, not on every
        // recomposition.
        AutoAppearance.ensureLoaded(context)
        Unit
    }
    // While the appearance is AUTO, run the clock that drives it.
    if (Design.appearance == Appearance.AUTO) AutoAppearanceClock()

    // Resolve the effective appearance — SYSTEM follows the device's dark setting; AUTO uses
    // the state kept by [AutoAppearance].
    val light = when (Design.appearance) {
        Appearance.LIGHT -> true
        Appearance.DARK -> false
        Appearance.SYSTEM -> !systemDark
        // Unlike SYSTEM, this ignores the device dark setting.
        Appearance.AUTO -> AutoAppearance.state.light
    }
    // Mirror the effective mode into the design state.
    if (Design.light != light) Design.light = light

    SystemBarsFor(light = light)

    // Keyed on the light flag so the Material3 color scheme rebuilds whenever the mode flips.
    val colors = remember(light) { scheme(light) }
    val typo = remember { coachTypography }
    val shapes = remember {
        Shapes(
            small = RoundedCornerShape(14.dp),
            medium = RoundedCornerShape(20.dp),
            large = RoundedCornerShape(26.dp),
            extraLarge = RoundedCornerShape(30.dp),
        )
    }

    MaterialTheme(colorScheme = colors, shapes = shapes, typography = typo) {
        CompositionLocalProvider(
            LocalContentColor provides CoachColors.textPrimary,
            LocalReduceMotion provides reduce,
            content = content,
        )
    }
}

/**
 * Keeps the system status + navigation bars matched to the effective appearance: light bars on a
 * light background (dark icons), dark otherwise — and matches the window backdrop. Reacts live
 * to [light].
 */
@Composable
private fun SystemBarsFor(light: Boolean) {
    val view = LocalView.current
    // Preview rendering has no real window, so the bar setup is skipped there.
    if (view.isInEditMode) return
    // Runs after every successful composition, so the bars follow each flip of light.
    SideEffect {
        // Walks the ContextWrapper chain to the hosting Activity; with no Activity found, the bars
        // and backdrop are left unchanged.
        val window = (generateSequence(view.context) { (it as? ContextWrapper)?.baseContext }
            .filterIsInstance<Activity>().firstOrNull())?.window ?: return@SideEffect
        val controller = WindowCompat.getInsetsController(window, view)
        controller.isAppearanceLightStatusBars = light
        controller.isAppearanceLightNavigationBars = light
        window.setBackgroundDrawable(
            ColorDrawable(if (light) 0xFFF6F5FA.toInt() else 0xFF0B1020.toInt())
        )
    }
}
