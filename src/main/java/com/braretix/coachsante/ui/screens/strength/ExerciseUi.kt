/*
 * Shows an exercise's demonstration media in Compose, picking among a decoded remote animated
 * file, a remote thumbnail bitmap, and locally produced frame bitmaps. ExerciseAnimation sends an
 * exercise with a gif and no photo to RemoteExerciseVisual, and sends everything else to
 * LocalFrames, which the remote path also uses as its last fallback. Remote files and thumbnails
 * come from container.exercises.remote, and local frames come from container.exercises.media, each
 * loaded in a produceState coroutine. Both paths draw inside the same clipped gradient box and use
 * the exercise name as the accessibility description.
 */
package com.braretix.coachsante.ui.screens.strength

import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.graphics.drawable.AnimatedImageDrawable
import android.widget.ImageView
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.strength.LibraryExercise
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.theme.CoachColors
import com.braretix.coachsante.ui.theme.LocalReduceMotion
import com.braretix.coachsante.ui.theme.Lucide
import com.braretix.coachsante.ui.theme.Radius
import java.io.File
import kotlinx.coroutines.delay

/**
 * Shows an exercise demo. An exercise with only a remote GIF is shown through the
 * platform animator (or its thumbnail, or the local frames as fallback); otherwise
 * the locally loaded frames are cycled every 750 ms with a crossfade. A dumbbell
 * icon is shown while no frame is available.
 */
@Composable
fun ExerciseAnimation(
    container: AppContainer,
    exercise: LibraryExercise?,
    modifier: Modifier = Modifier,
    size: Int = 480,
    animate: Boolean = true,
) {
    // The null-safe check lets exercise be used as non-null below. The fallback gets the raw
    // animate flag because LocalFrames reads the reduce-motion setting itself.
    if (exercise?.gif != null && exercise.photo == null) {
        val allowMotion = animate && !LocalReduceMotion.current
        RemoteExerciseVisual(
            container = container,
            exercise = exercise,
            modifier = modifier,
            animate = allowMotion,
            fallback = { LocalFrames(container, exercise, Modifier.fillMaxSize(), size, animate) },
        )
        return
    }
    LocalFrames(container, exercise, modifier, size, animate)
}

@Composable
private fun RemoteExerciseVisual(
    container: AppContainer,
    exercise: LibraryExercise,
    modifier: Modifier,
    animate: Boolean,
    fallback: @Composable () -> Unit,
) {
    // With motion off, no file is fetched, so the thumbnail or the fallback is shown. Changing the
    // exercise id or the animate flag relaunches the load.
    val gif by produceState<File?>(null, exercise.id, animate) {
        value = if (animate) exercise.gif?.let { container.exercises.remote.file(it) } else null
    }
    // Keyed on the exercise and the file, so a new file gets a fresh decode attempt instead of
    // staying marked as failed.
    var gifFailed by remember(exercise.id, gif) { mutableStateOf(false) }
    val thumbnail by produceState<Bitmap?>(null, exercise.id) {
        value = exercise.thumb?.let { container.exercises.remote.thumb(it) }
    }
    Box(
        modifier = modifier
            .clip(Radius.small)
            .mediaBackground()
            .semantics { contentDescription = exercise.name },
        contentAlignment = Alignment.Center,
    ) {
        val movingFile = gif
        val preview = thumbnail
        when {
            // update runs on every recomposition. Comparing the view tag with the file path means
            // decoding happens only when the file actually changes.
            movingFile != null && !gifFailed -> AndroidView(
                factory = { context -> ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_CENTER } },
                modifier = Modifier.fillMaxSize(),
                update = { view ->
                    if (view.tag != movingFile.path) {
                        view.tag = movingFile.path
                        // On a decode error the thumbnail or local frames are shown instead. The tag is
                        // set before decoding, so a file that fails is not retried on later updates.
                        runCatching {
                            // decodeDrawable returns an AnimatedImageDrawable for animated
                            // sources, which needs start() to play. A still image is shown as it
                            // is.
                            val drawable = ImageDecoder.decodeDrawable(ImageDecoder.createSource(movingFile))
                            view.setImageDrawable(drawable)
                            (drawable as? AnimatedImageDrawable)?.start()
                        }.onFailure { gifFailed = true }
                    }
                },
            )
            // Reached while the file is still loading, when motion is off or there is no gif, or
            // after a decode failure.
            preview != null -> Image(
                bitmap = preview.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
            else -> fallback()
        }
    }
}

@Composable
private fun LocalFrames(
    container: AppContainer,
    exercise: LibraryExercise?,
    modifier: Modifier,
    size: Int,
    animate: Boolean,
) {
    // A null result from the media loader becomes an empty list, which shows the dumbbell icon.
    // Changing the requested size reloads the frames.
    val frames by produceState<List<Bitmap>>(emptyList(), exercise?.id, size) {
        value = if (exercise != null) container.exercises.media.frames(exercise, size) ?: emptyList() else emptyList()
    }
    val reduceMotion = LocalReduceMotion.current
    // The index resets only when the exercise changes, not when the frame list is reloaded.
    var index by remember(exercise?.id) { mutableIntStateOf(0) }
    // The effect restarts whenever the frames, animate or reduceMotion change, and it is cancelled
    // when it leaves composition. A single frame or disabled motion leaves the index where it is.
    // With 3 frames the index runs 0, 1, 2, 0, stepping every 750 ms.
    LaunchedEffect(frames, animate, reduceMotion) {
        if (frames.size > 1 && animate && !reduceMotion) {
            while (true) { delay(750); index = (index + 1) % frames.size }
        }
    }
    Box(
        modifier = modifier
            .clip(Radius.small)
            .mediaBackground()
            .semantics { contentDescription = exercise?.name ?: "Exercice" },
        contentAlignment = Alignment.Center,
    ) {
        if (frames.isEmpty()) {
            Icon(
                Lucide.dumbbell,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = CoachColors.decor,
            )
        } else {
            // The modulo keeps a stale index in range after the list shrinks. For example, index 4
            // with 3 new frames shows frame 1. Under reduced motion the crossfade lasts 0 ms, so
            // frames swap instantly.
            Crossfade(
                targetState = frames[index % frames.size],
                animationSpec = tween(if (reduceMotion) 0 else 180),
                label = "frame",
            ) { bitmap ->
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                )
            }
        }
    }
}

/**
 * This gradient backdrop is shared by both visual paths and sits behind the media, the thumbnail
 * and the placeholder icon.
 */
private fun Modifier.mediaBackground(): Modifier = background(
    Brush.linearGradient(listOf(O.w(0xFFF7F1EAL), O.w(0xFFE7DFE6L))),
)
