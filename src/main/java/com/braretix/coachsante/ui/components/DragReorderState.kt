package com.braretix.coachsante.ui.components

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

/**
 * Réordonnancement au glissé d'une [androidx.compose.foundation.lazy.LazyColumn].
 *
 * La translation de l'élément glissé est la position de départ plus l'écart du doigt, moins sa position
 * actuelle dans la liste.
 */
class DragReorderState(
  val list: LazyListState,
) {
  /** Clé de l'élément en cours de déplacement, null au repos. */
  var dragging: Any? by mutableStateOf(null)
    internal set

  private var initialOffset = 0
  private var distance by mutableFloatStateOf(0f)

  /** Décalage vertical de l'élément glissé, 0f pour les autres ou s'il n'est pas visible. */
  fun translation(key: Any): Float {
    if (key != dragging) return 0f
    val current = list.layoutInfo.visibleItemsInfo.firstOrNull { it.key == key } ?: return 0f
    // Example: start offset 100, finger moved 80, list reordered so the item now sits at 160: 180
    // - 160 = 20 px.
    return (initialOffset + distance) - current.offset
  }

  /** Rectangles des poignées, par clé d'élément. */
  internal val handles: SnapshotStateMap<Any, Rect> = mutableStateMapOf()

  /** Origine de la liste, pour convertir les `handles`. */
  internal var listOrigin = Offset.Zero

  internal fun start(key: Any): Boolean {
    // Returns false without dragging when the item is not visible, since its start offset is
    // unknown.
    val current = list.layoutInfo.visibleItemsInfo.firstOrNull { it.key == key } ?: return false
    dragging = key
    initialOffset = current.offset
    distance = 0f
    return true
  }

  /** Appelé quand le centre de l'élément glissé passe sur un autre élément déplaçable. */
  internal var onMove: (moved: Any, over: Any) -> Unit = { _, _ -> }
  internal var movable: (Any) -> Boolean = { true }

  internal fun by(deltaY: Float) {
    distance += deltaY
    swapIfNeeded()
  }

  /** Signale au plus un échange : le premier élément déplaçable visible qui contient le centre de l'élément glissé. */
  internal fun swapIfNeeded() {
    val moved = dragging ?: return
    val info = list.layoutInfo.visibleItemsInfo
    val source = info.firstOrNull { it.key == moved } ?: return
    val top = initialOffset + distance
    // Based on start offset plus distance, not the current offset, so a reorder does not shift the
    // centre.
    val centre = top + source.size / 2f
    val target = info.firstOrNull { item ->
      item.key != moved && movable(item.key) && centre.toInt() in item.offset..(item.offset + item.size)
    } ?: return
    onMove(moved, target.key)
  }

  /** Défilement automatique en bordure : pas de défilement proportionnel à la pénétration dans la marge
   *  de bord (22 px au plus). 0f si rien n'est glissé, ou si l'élément ne tient pas dans la vue. */
  internal fun overscroll(): Float {
    val moved = dragging ?: return 0f
    val source = list.layoutInfo.visibleItemsInfo.firstOrNull { it.key == moved } ?: return 0f
    val top = initialOffset + distance
    val bottom = top + source.size
    val start = list.layoutInfo.viewportStartOffset
    val end = list.layoutInfo.viewportEndOffset
    val edge = 120f  // largeur de la marge de bord
    return when {
      // Example: viewport start 0, top at 60 while moving up: -(60 / 120) * 22 = -11.
      top < start + edge && distance < 0 -> -((start + edge - top) / edge).coerceIn(0f, 1f) * 22f
      // Items at least as tall as the viewport never trigger downward scrolling.
      bottom > end - edge && distance > 0 && source.size < (end - start) -> ((bottom - (end - edge)) / edge).coerceIn(0f, 1f) * 22f
      else -> 0f
    }
  }

  internal fun stop() {
    // initialOffset is left as is; start sets it again.
    dragging = null
    distance = 0f
  }
}
