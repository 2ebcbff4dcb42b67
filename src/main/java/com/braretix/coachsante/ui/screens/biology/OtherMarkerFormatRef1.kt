/*
 * Exposes the held OtherMarker's format as a (Double) -> String function value.
 */
package com.braretix.coachsante.ui.screens.biology

private class OtherMarkerFormatRef1(private val target: OtherMarker) : (Double) -> String {
  override fun invoke(value: Double): String = target.format(value)
}
