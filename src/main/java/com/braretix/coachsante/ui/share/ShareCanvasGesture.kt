/*
 * Drives one touch gesture on a story element. The first press selects it, then each pointer event
 * adds pan, pinch and twist to running raw values, snaps them, and writes the snapped values into
 * st. It reports guide lines and a hint through onGuides, and clears them once every pointer is
 * lifted.
 */
package com.braretix.coachsante.ui.share

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateRotation
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChanged
import kotlin.math.max

// Geste sur le canvas : glisser, pincer, rotation, magnétisme avec guides, taille d'origine.
internal suspend fun AwaitPointerEventScope.shareCanvasGesture(
    e: El,
    st: ElState,
    els: Map<El, ElState>,
    gScale: Float,
    gPan: Offset,
    onSelect: (Sel) -> Unit,
    onGuides: (Guides?) -> Unit,
) {
    // Premier appui : sélectionne l'élément.
    awaitFirstDown(requireUnconsumed = false)
    onSelect(Sel.One(e))
    // The raw values start from the element's stored state.
    var rx = st.x;
    var ry = st.y;
    var rs = st.scale;
    var rr = st.rotation
    var ev = awaitPointerEvent()
    while (true) {
        val pan = ev.calculatePan(); val zoom = ev.calculateZoom(); val rot = ev.calculateRotation()
        if (pan != Offset.Zero || zoom != 1f || rot != 0f) {
            // rx, ry, rs, rr restent les valeurs brutes ; seules les valeurs aimantées vont dans st.
            rx = (rx + pan.x / 1080f).coerceIn(0f, 1f)
            ry = (ry + pan.y / 1920f).coerceIn(0f, 1f)
            rs = (rs * zoom).coerceIn(0.3f, 3f); rr += rot
            val (sn, atOr) = snapScale(rs, st.base); st.scale = sn
            val (rn, quarter) = snapRotation(rr); st.rotation = rn
            // Only other visible elements serve as alignment targets.
            val others = els.filter { it.key != e && it.value.visible }.values
            val hw = st.w * st.scale / 2f; val hh = st.h * st.scale / 2f
            // The half extent lets edges align as well as centres. The other targets are the card
            // centre and margins at 6%/94% across and 4%/96% down.
            val (cx, sx) = snapAxis(rx, hw, cardCenterX(gScale, gPan), others.map { it.x }, listOf(cardEdgeX(0.06f, gScale, gPan), cardEdgeX(0.94f, gScale, gPan)))
            val (cy, sy) = snapAxis(ry, hh, cardCenterY(gScale, gPan), others.map { it.y }, listOf(cardEdgeY(0.04f, gScale, gPan), cardEdgeY(0.96f, gScale, gPan)))
            st.x = cx; st.y = cy
            // The angle hint shows only while rotating, and the original-size hint only while
            // zooming.
            val hint = when {
                quarter != null && rot != 0f -> "$quarter°"
                atOr && zoom != 1f -> "Taille d'origine"
                else -> null
            }
            onGuides(
                Guides(sx, sy, Offset(cx, cy), if (quarter != null) rn else null, max(st.w, st.h) * st.scale, hint)
            )
            // Moved changes are consumed so enclosing handlers ignore them.
            ev.changes.forEach { if (it.positionChanged()) it.consume() }
        }
        val up = ev.changes.none { it.pressed }
        if (up) break
        ev = awaitPointerEvent()
    }
    onGuides(null)
}
