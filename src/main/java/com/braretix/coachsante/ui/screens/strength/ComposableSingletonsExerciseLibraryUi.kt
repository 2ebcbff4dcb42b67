/*
 * Holds one reusable composable that draws a small rounded bar, 10 dp below its top edge, filled
 * with white at 18% alpha passed through Adapt.w.
 */
package com.braretix.coachsante.ui.screens.strength

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.braretix.coachsante.ui.theme.Adapt

/**
 * RoundedCornerShape(50) rounds each corner by 50 percent of the shorter side, so the 4 dp bar
 * gets a 2 dp radius and fully round ends.
 */
object ComposableSingletonsExerciseLibraryUi {
  // Poignée de la feuille : barre arrondie de 40 x 4 dp.
  internal val lambda236104760: @Composable () -> Unit = {
      Box(
          modifier = Modifier
              .padding(top = 10.dp)
              .size(
                  width = 40.dp,
                  height = 4.dp
              )
              .background(
                  color = Adapt.w(Color.White.copy(alpha = 0.18f)),
                  shape = RoundedCornerShape(50)
              )
      )
    }
}
