package com.braretix.coachsante.ui.screens.strength

import androidx.compose.runtime.DisposableEffectResult
import com.braretix.coachsante.ui.components.DragReorderState

/**
 * Retire la poignée de glisser enregistrée sous [key] quand elle quitte
 * la composition.
 */
private class DragHandleDisposable(
    private val state: DragReorderState,
    private val key: Any,
) : DisposableEffectResult {
    /**
     * Removes only this key's entry, so handles still in composition stay registered.
     */
    override fun dispose() { state.handles.remove(key) }
}
