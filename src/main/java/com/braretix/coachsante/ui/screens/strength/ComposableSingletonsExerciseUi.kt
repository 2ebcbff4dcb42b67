/*
 * Holds one reusable composable that shows a given Bitmap across the whole area it is placed in.
 */
package com.braretix.coachsante.ui.screens.strength

import android.graphics.Bitmap

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale

object ComposableSingletonsExerciseUi {
  /**
   * ContentScale.Fit keeps the aspect ratio, so a 200x100 bitmap in a 300x300 box draws at
   * 300x150; with a null contentDescription, accessibility services treat it as decorative.
   */
  internal val lambda975873469: @Composable (Bitmap) -> Unit = { bmp ->
      Image(
          bitmap = bmp.asImageBitmap(),
          contentDescription = null,
          modifier = Modifier.fillMaxSize(),
          contentScale = ContentScale.Fit
      )
    }
}
