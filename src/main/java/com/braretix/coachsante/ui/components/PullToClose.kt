package com.braretix.coachsante.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.max

internal class PullToClose(
    private val scope: CoroutineScope,
    private val threshold: Float,
    private val onClose: () -> Unit,
) : NestedScrollConnection {
    val offset = Animatable(0f)
    var enabled = false

    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
        // Panneau déjà tiré : un geste vers le haut le remonte d'abord, avant le contenu.
        if (!enabled || offset.value <= 0f) return Offset.Zero
        if (available.y >= 0f || source != NestedScrollSource.UserInput) return Offset.Zero
        // Capped at the current pull so it stops at zero, e.g. offset 30 with available -50
        // consumes only -30.
        val d = max(available.y, -offset.value)
        scope.launch { offset.snapTo(offset.value + d) }
        return Offset(0f, d)
    }

    override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
        if (!enabled) return Offset.Zero
        // Le geste restant vers le bas, non consommé par le contenu, tire le panneau à mi-vitesse.
        if (available.y <= 0f || source != NestedScrollSource.UserInput) return Offset.Zero
        // The panel follows at half the finger distance, yet all of available.y is reported
        // consumed.
        scope.launch { offset.snapTo(offset.value + available.y * 0.5f) }
        return Offset(0f, available.y)
    }

    override suspend fun onPreFling(available: Velocity): Velocity {
        // With no pull, the fling goes to the content. Otherwise the whole velocity is consumed.
        if (offset.value <= 0f) return Velocity.Zero
        // Ferme si tiré au-delà du seuil, ou à 40 % du seuil avec un lancer rapide vers le bas ;
        // sinon le panneau revient en place.
        if (offset.value > threshold || (offset.value > threshold * 0.4f && available.y > 1800f)) {
            onClose()
            // Reset so the next pull starts from zero.
            offset.snapTo(0f)
        } else {
            offset.animateTo(0f, spring(0.8f, 500f))
        }
        return available
    }
}
