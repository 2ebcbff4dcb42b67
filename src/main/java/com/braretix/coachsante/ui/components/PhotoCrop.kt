/*
 * Shows a full-screen dialog in which the user pans and pinch-zooms a bitmap under a circular
 * window, then confirms to get a cropped bitmap through onDone. The window diameter, scale and
 * offset are composition state. The crop area sets the diameter from its measured size and resets
 * the other two whenever that size changes. Gestures then update scale and offset through
 * CropMath, and two stacked canvases draw the image and a dimming mask from the same values. Both
 * confirm controls pass that state to CropMath.crop, but only once ready is true.
 */
package com.braretix.coachsante.ui.components

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.theme.CoachColors
import com.braretix.coachsante.ui.theme.CoachType
import kotlin.comparisons.minOf
import kotlin.ranges.coerceIn

@Composable
fun PhotoCropDialog(src: Bitmap, onCancel: () -> Unit, onDone: (Bitmap) -> Unit) {
    // Diameter of the crop window in pixels; it stays zero until the crop area has been measured.
    var circle by remember { mutableFloatStateOf(0f) }
    // Factor from source bitmap pixels to screen pixels; zero means it has not been set yet.
    var scale by remember { mutableFloatStateOf(0f) }
    // Shift of the image center from the box center, in screen pixels.
    var offset by remember { mutableStateOf(Offset.Zero) }
    // Guards both confirm controls so no crop runs with a zero diameter or scale, as would happen
    // before the first measurement.
    val ready = circle > 0f && scale > 0f

    Dialog(
        onDismissRequest = onCancel,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        Column(
            modifier = Modifier.fillMaxSize().background(Color.Black),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Barre d'actions
            Row(
                modifier = Modifier.fillMaxWidth().statusBarsPadding()
                    .padding(horizontal = 20.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Text("Annuler", color = Color.White, style = CoachType.body.copy(fontSize = 17.sp),
                    modifier = Modifier.coachClickable(onClick = onCancel).padding(4.dp))
                Text("Recadrer", color = Color.White,
                    style = CoachType.bodyStrong.copy(fontSize = 17.sp, fontWeight = FontWeight.SemiBold),
                    textAlign = TextAlign.Center, modifier = Modifier.weight(1f))
                // A tap before ready does nothing.
                Text("Valider", color = CoachColors.effortEnd,
                    style = CoachType.bodyStrong.copy(fontSize = 17.sp, fontWeight = FontWeight.SemiBold),
                    modifier = Modifier.coachClickable { if (ready) onDone(CropMath.crop(src, scale, offset, circle)) }.padding(4.dp))
            }

            // Zone de cadrage
            BoxWithConstraints(modifier = Modifier.fillMaxWidth().weight(1f)) {
                val density = LocalDensity.current
                // The window fits the smaller side of the area, so it is always fully visible.
                val side = minOf(maxWidth, maxHeight)
                // A margin of 20dp on each side: a 400dp by 600dp area at density 2.5 gives (400 -
                // 40) × 2.5 = 900 px.
                val c = with(density) { (side - 40.dp).toPx() }
                val min = CropMath.minScale(src.width, src.height, c)
                // This writes state during composition, for example after rotation, to recenter
                // the image at the minimum scale. The comparison stops a loop, because the next
                // pass sees circle == c.
                if (circle != c) { circle = c; scale = min; offset = Offset.Zero }
                // The conversion is kept per source bitmap instead of redone on every
                // recomposition.
                val bmp = remember(src) { src.asImageBitmap() }

                Box(modifier = Modifier.fillMaxSize()
                    .pointerInput(c) {
                        detectTransformGestures { _, pan, zoom, _ ->
                            scale = (scale * zoom).coerceIn(min, min * 5f)
                            // The pan is added first, and the clamp then uses the scale just
                            // computed.
                            offset = CropMath.clamp(offset + pan, src.width, src.height, scale, c)
                        }
                    }
                ) {
                    // Image
                    Canvas(modifier = Modifier.fillMaxSize()) {
                        // The scaled image is centered, then shifted: a 1000×800 bitmap at scale
                        // 0.9 is 900×720, so with center (540, 600) and zero offset its top left
                        // lands at (90, 240).
                        val dw = src.width * scale; val dh = src.height * scale
                        val x = (center.x - dw / 2f + offset.x).toInt()
                        val y = (center.y - dh / 2f + offset.y).toInt()
                        drawImage(bmp, dstOffset = IntOffset(x, y), dstSize = IntSize(dw.toInt(), dh.toInt()))
                    }
                    // Masque (clear le disque)
                    Canvas(modifier = Modifier.fillMaxSize()
                        .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }) {
                        // Dims the whole area.
                        drawRect(Color.Black.copy(alpha = 0.62f))
                        // Cuts a disc of diameter c so the image shows undimmed inside the window.
                        drawCircle(Color.Black, radius = c / 2f, center = center, blendMode = BlendMode.Clear)
                        // Draws a thin outline on the same circle to mark the crop edge.
                        drawCircle(Color.White.copy(alpha = 0.8f), radius = c / 2f, center = center,
                            style = Stroke(width = 1.5.dp.toPx()))
                    }
                }
            }

            // Pied
            Column(
                modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("Pince pour zoomer, glisse pour cadrer", color = O.w(Color.White.copy(alpha = 0.7f)), style = CoachType.caption)
                Box(
                    modifier = Modifier.fillMaxWidth().height(52.dp)
                        .background(Color.White, RoundedCornerShape(50))
                        .coachClickable { if (ready) onDone(CropMath.crop(src, scale, offset, circle)) },
                    contentAlignment = Alignment.Center,
                ) {
                    Text("Utiliser cette photo", color = Color.Black, style = CoachType.bodyStrong.copy(fontSize = 16.sp))
                }
            }
        }
    }
}
