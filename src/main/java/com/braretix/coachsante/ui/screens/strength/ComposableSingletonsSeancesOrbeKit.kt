/*
 * Wraps ThinkingLine in one shared, argument-free composable lambda that callers can pass as
 * content.
 */
package com.braretix.coachsante.ui.screens.strength

import androidx.compose.runtime.Composable

import com.braretix.coachsante.ui.orbe.ThinkingLine

object ComposableSingletonsSeancesOrbeKit {
  internal val lambda539584367: @Composable () -> Unit = {
    ThinkingLine()
  }
}
