/*
 * Exposes the held F's n1 as a plain (Number) -> String function value.
 */
package com.braretix.coachsante.ui.screens.biology

import com.braretix.coachsante.ui.F

private class FormatOneDecimalRef1(private val target: F) : (Number) -> String {
  override fun invoke(value: Number): String = target.n1(value)
}
