/*
 * Adds a reusable press effect to any modifier. While the element is pressed and enabled, it
 * springs down to 97% size. A click gives a ripple in a theme-dependent color and, if haptic is
 * set, a haptic tick before the caller's action runs.
 */
package com.braretix.coachsante.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.material3.ripple
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import com.braretix.coachsante.ui.theme.LocalReduceMotion
import com.braretix.coachsante.ui.theme.Motion
import com.braretix.coachsante.ui.theme.themed

/**
 * Press feedback: a subtle scale-down while pressed, a themed ripple and an
 * optional haptic click before [onClick] runs.
 */
fun Modifier.coachClickable(
    enabled: Boolean = true,
    role: Role = Role.Button,
    haptic: Boolean = true,
    onClick: () -> Unit,
): Modifier = composed {
    // The ripple and the press tracking share one interaction source, so both react to the same
    // gesture, and remember keeps that source across recompositions.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()

    // Respect the global reduce-motion preference.
    val reduce = LocalReduceMotion.current
    // The target is 0.97 only when the element is both pressed and enabled, and the spring spec
    // follows the reduce-motion flag.
    val scale by animateFloatAsState(
        targetValue = if (pressed && enabled) 0.97f else 1f,
        animationSpec = Motion.spring(reduce),
        label = "press",
    )
    val hf = LocalHapticFeedback.current

    // Scaling happens in the graphics layer, so the measured size stays the same and neighbouring
    // elements do not move.
    this
        .graphicsLayer { scaleX = scale; scaleY = scale }
        .clickable(
            interactionSource = interaction,
            indication = ripple(
                color = themed(Color.White, Color(0xFF15161E)),
            ),
            enabled = enabled,
            role = role,
            onClick = {
                if (haptic) hf.performHapticFeedback(HapticFeedbackType.ContextClick)
                onClick()
            },
        )
}
