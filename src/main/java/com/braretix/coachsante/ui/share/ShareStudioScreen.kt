/*
 * Builds the share studio: it resolves the period and the content for the route, keeps the editing
 * state (look, background, selection, photo transform, one ElState per element), and lays the
 * story out at a fixed 1080×1920 story-pixel size that is scaled down to fit the screen. Touches
 * on an element go to shareCanvasGesture, which moves that element's ElState and reports the
 * selection and snap guides; the background takes the taps and pinches that miss the elements. The
 * strips below switch the look, the background, element visibility and the target. Picking a
 * target turns the recorded layer into a bitmap and hands it to sendStory, which writes a PNG and
 * starts a send intent. inkFor derives the palette from background and look, and every drawn
 * element uses it.
 */
package com.braretix.coachsante.ui.share

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.braretix.coachsante.AppContainer
import java.io.File
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * Studio de partage (`share/{kind}/{arg}`) : la story 1080×1920 du contenu [kind], composée
 * d'éléments déplaçables (titre, visuel, chiffres, phrase, logo), avec un style, un fond (photo
 * comprise), puis rendue en bitmap et envoyée à l'application choisie.
 */
@Composable
fun ShareStudioScreen(container: AppContainer, kind: ShareKind, argument: String, back: () -> Unit) {
    // Recomputed only when kind or argument change; an argument that is not two ordered ISO dates,
    // such as "-", gives the 28 days ending today.
    val period = remember(kind, argument) { SharePeriod.of(argument) }
    // Null until the content is ready: the story then shows a placeholder and the share strip does
    // nothing.
    val content = rememberShareContent(container, kind, argument, period)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // The editing state is remembered without keys, so it lasts across recompositions of this
    // screen.
    val look = remember { mutableStateOf(Look.CARD) }
    val bg = remember { mutableStateOf(Bg.NIGHT) }
    val sel = remember { mutableStateOf<Sel>(Sel.All) }
    val photo = remember { mutableStateOf<ImageBitmap?>(null) }
    val photoZoom = remember { mutableFloatStateOf(1f) }
    val photoPan = remember { mutableStateOf(Offset.Zero) }
    // Written by the element gesture and read by Overlay; null draws no guide lines.
    var guides by remember { mutableStateOf<Guides?>(null) }
    // Default centres are fractions of the story. The map is never replaced; its ElState entries
    // are changed in place by gestures and by the visibility strip.
    val els = remember {
        mapOf(
            El.HEAD to ElState(0.5f, 0.15f), El.VISUAL to ElState(0.5f, 0.42f),
            El.DATA to ElState(0.5f, 0.7f), El.NOTE to ElState(0.5f, 0.86f), El.LOGO to ElState(0.5f, 0.95f),
        )
    }
    // Holds what the story box drew last; sharing turns this layer into the bitmap.
    val layer = rememberGraphicsLayer()
    // A cancelled pick gives a null uri and leaves everything unchanged. Otherwise the state
    // holders are passed to loadPickedPhoto so it can set them once the image is read.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch { loadPickedPhoto(context, uri, photo, bg, photoZoom, photoPan, sel) }
    }
    // Derived again on every recomposition, so changing the background or the look recolours all
    // elements together.
    val ink = inkFor(bg.value, look.value)

    Column(Modifier.fillMaxSize().background(Color(0xFF0B0C16)).padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Chip("← Retour", false) { back() }
            Spacer(Modifier.width(8.dp))
            Text("Partager", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        }
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth().padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
            // The story is laid out at 1080×1920 px (a 360×640 dp card at density 3) and shown
            // scaled down, so the gestures and the captured bitmap both work in story pixels.
            val shown = minOf(maxWidth.value, maxHeight.value * 9f / 16f)
            // shown is the largest 9:16 width that fits: a 400×600 dp area gives min(400, 337.5) =
            // 337.5 dp. fit maps story pixels to screen pixels; 337.5 dp at density 2 is 675 px,
            // so fit = 0.625.
            val fit = with(LocalDensity.current) { shown.dp.toPx() } / 1080f
            Box(Modifier.size(shown.dp, (shown * 16f / 9f).dp), contentAlignment = Alignment.Center) {
                // Density 3 with font scale 1 makes 360×640 dp exactly 1080×1920 px whatever the
                // device density or font setting, so the capture is the same size on every phone.
                CompositionLocalProvider(LocalDensity provides Density(3f, 1f)) {
                    // requiredSize keeps the full story size even though the parent is smaller;
                    // the layer scale then shrinks only how it is drawn.
                    Box(Modifier.requiredSize(360.dp, 640.dp).graphicsLayer { scaleX = fit; scaleY = fit }) {
                        // Drawing the recorded layer, not the content directly, makes the
                        // on-screen preview and the shared bitmap come from the same recording.
                        Box(
                            Modifier.fillMaxSize()
                                .drawWithContent { layer.record { this@drawWithContent.drawContent() }; drawLayer(layer) },
                        ) {
                            // The background sits under the elements, so it only gets the touches
                            // that miss them: a tap selects all (or the photo), a pinch moves the photo.
                            Box(
                                Modifier.fillMaxSize()
                                    .pointerInput(Unit) {
                                        // On a photo background a tap selects the photo, which
                                        // enables the pinch below; on any other background it
                                        // selects all.
                                        detectTapGestures { sel.value = if (bg.value == Bg.PHOTO) Sel.Photo else Sel.All }
                                    }
                                    .pointerInput(Unit) {
                                        // Rotation is ignored. Pan adds up without bounds, while
                                        // zoom stays between 1 and 4: at 3.5 a 1.5 pinch gives
                                        // 5.25, kept at 4, so the cropped photo never shrinks
                                        // below the story.
                                        detectTransformGestures { _, pan, zoom, _ ->
                                            if (sel.value == Sel.Photo) {
                                                photoZoom.floatValue = (photoZoom.floatValue * zoom).coerceIn(1f, 4f)
                                                photoPan.value += pan
                                            }
                                        }
                                    },
                            ) { Background(bg.value, photo.value, photoZoom.floatValue, photoPan.value) }
                            // With no content no element is composed, so nothing can be moved or
                            // captured but this placeholder.
                            if (content == null) {
                                Text("…", Modifier.align(Alignment.Center), color = ink.sub, fontSize = 40.sp)
                            } else els.forEach { (e, st) ->
                                if (st.visible) Box(
                                    Modifier
                                        .onSizeChanged { st.w = it.width / 1080f; st.h = it.height / 1920f }
                                        .offset {
                                            // Turns the centre fraction into a top-left pixel: x =
                                            // 0.5 with w = 0.8 gives 540 − 432 = 108 px. w and h
                                            // are the unscaled size fractions that onSizeChanged
                                            // writes.
                                            IntOffset(
                                                (st.x * 1080f - st.w * 540f).roundToInt(),
                                                (st.y * 1920f - st.h * 960f).roundToInt(),
                                            )
                                        }
                                        .pointerInput(e) {
                                            // awaitEachGesture restarts for each new gesture. The
                                            // whole map is passed, so an element can snap to the
                                            // centres of the others.
                                            awaitEachGesture {
                                                shareCanvasGesture(e, st, els, 1f, Offset.Zero, { sel.value = it }, { guides = it })
                                            }
                                        }
                                        .graphicsLayer {
                                            // This layer comes after offset and pointerInput, so
                                            // scale and rotation change only how the element is
                                            // drawn, turning it about its centre; the measured
                                            // size and the touch coordinates stay unscaled.
                                            scaleX = st.scale; scaleY = st.scale; rotationZ = st.rotation; alpha = st.alpha
                                        },
                                ) { Element(e, content, look.value, ink) }
                            }
                        }
                        // Guides and the selection frame are drawn outside the captured layer.
                        Overlay(guides, (sel.value as? Sel.One)?.let { els[it.el] })
                    }
                }
            }
        }
        // Each strip reports an index, which works because its labels are built from entries in
        // their declared order.
        Strip(Look.entries.map { it.label to (it == look.value) }) { look.value = Look.entries[it] }
        // Once a photo is held, a tap on the photo background switches to it directly without
        // picking again.
        Strip(Bg.entries.map { it.label to (it == bg.value) }) { i ->
            val b = Bg.entries[i]
            // The photo background first asks for a photo; the background switches once it loads.
            if (b == Bg.PHOTO && photo.value == null) {
                // Only images are offered by the system picker.
                pick.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            } else bg.value = b
        }
        // Hidden elements are not composed at all, so they neither take touches nor appear in the
        // shared bitmap.
        Strip(El.entries.map { it.label to els.getValue(it).visible }) { i ->
            els.getValue(El.entries[i]).let { it.visible = !it.visible }
        }
        // The extra last chip has an index past ShareTarget.entries, so getOrNull gives null and
        // sendStory falls back to the chooser.
        Strip(ShareTarget.entries.map { it.label to false } + ("Autre…" to false)) { i ->
            if (content == null) return@Strip
            // toImageBitmap suspends, so the capture runs in the screen's coroutine scope.
            scope.launch {
                val bmp = layer.toImageBitmap().toShareBitmap()
                sendStory(context, bmp, ShareTarget.entries.getOrNull(i))
            }
        }
    }
}

/** Enregistre la story dans les exports et l'envoie à [target] s'il est installé, sinon au sélecteur. */
internal fun sendStory(context: Context, bmp: Bitmap, target: ShareTarget?) {
    // mkdirs does nothing when the folder already exists.
    val dir = File(context.filesDir, "exports").apply { mkdirs() }
    // Every share writes over this same file.
    val file = File(dir, "story.png")
    // PNG is lossless, so Android ignores the quality value here.
    file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    // The authority must match a FileProvider declared for the app, or getUriForFile throws
    // IllegalArgumentException.
    val uri = FileProvider.getUriForFile(context, context.packageName + ".files", file)
    // The read grant lets the receiving app open the content URI without storage permission.
    val send = Intent(Intent.ACTION_SEND).setType("image/png")
        .putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // getPackageInfo throws when a package is not installed, so the first installed candidate
    // wins; a null target or no installed candidate gives null.
    val pkg = target?.packages?.firstOrNull {
        runCatching { context.packageManager.getPackageInfo(it, 0) }.isSuccess
    }
    // Without a package the intent goes through the system chooser.
    val intent = if (pkg != null) send.setPackage(pkg) else Intent.createChooser(send, "Partager la story")
    // NEW_TASK lets a non-activity context start the activity; any failure to start is swallowed
    // and the user sees nothing.
    runCatching { context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}

/** Palette du fond : texte sombre sur le fond clair, ombre portée sur photo et transparent. */
internal fun inkFor(bg: Bg, look: Look): Ink {
    // The drop shadow is only used on the photo and transparent backgrounds, where the text's
    // backing is unknown.
    val shadow = if (bg == Bg.PHOTO || bg == Bg.CLEAR) Shadow(Color(0x99000000), Offset(0f, 2f), 8f) else null
    // The light background gets dark text, no shadow and its last flag set to true; every other
    // background shares the white palette.
    val base = if (bg == Bg.LIGHT) {
        Ink(Color(0xFF15172A), Color(0xFF555870), Color(0x0F000000), Color(0x1A000000), Color(0x1A000000), null, Color(0xFF5B4FD6), true)
    } else Ink(Color.White, Color(0xFFC9CBD6), Color(0x1AFFFFFF), Color(0x26FFFFFF), Color(0x26FFFFFF), shadow, Color(0xFFB9A6FF))
    // The luxe look writes its accents in gold, the high-tech one in neon.
    val accent = when (look) {
        // Any other look leaves the when through an early return of base, keeping its default
        // accent.
        Look.LUXE -> base.gold
        Look.TECH -> base.neon
        else -> return base
    }
    // Rebuilt argument by argument with only the accent replaced, so the order must follow Ink's
    // constructor.
    return Ink(base.text, base.sub, base.plate, base.plateBorder, base.track, base.shadow, accent, base.light)
}

/**
 * Fills the whole story with the chosen background; on CLEAR it draws nothing, so only the
 * elements cover the story.
 */
@Composable
private fun Background(bg: Bg, photo: ImageBitmap?, zoom: Float, pan: Offset) {
    val m = Modifier.fillMaxSize()
    when (bg) {
        Bg.NIGHT -> Box(m.background(Brush.verticalGradient(listOf(Color(0xFF05060F), Color(0xFF16193A), Color(0xFF222048)))))
        Bg.BLACK -> Box(m.background(Color.Black))
        Bg.DAWN -> Box(m.background(Brush.verticalGradient(listOf(Color(0xFF1B1B3F), Color(0xFF4A3A6E), Color(0xFFB36A7E), Color(0xFFF2A97E)))))
        Bg.LIGHT -> Box(m.background(Color(0xFFF3F1EA)))
        // The zero-radius clip keeps the scaled and panned image inside the story; without it the
        // layer scale would draw past the edges. A missing photo falls back to black.
        Bg.PHOTO -> if (photo != null) Box(m.clip(RoundedCornerShape(0.dp))) {
            Image(
                photo, null,
                Modifier.fillMaxSize().graphicsLayer { scaleX = zoom; scaleY = zoom; translationX = pan.x; translationY = pan.y },
                contentScale = ContentScale.Crop,
            )
            // A dark veil keeps white text readable on any photo.
            Box(m.background(Color(0x55000000)))
        } else Box(m.background(Color.Black))
        Bg.CLEAR -> Unit
    }
}

/**
 * Each element shares one base style: monospace for TECH, with the shadow and text colour from
 * ink.
 */
@Composable
private fun Element(e: El, c: ShareContent, look: Look, ink: Ink) {
    val text = TextStyle(color = ink.text, shadow = ink.shadow, fontFamily = if (look == Look.TECH) FontFamily.Monospace else null)
    when (e) {
        El.HEAD -> Column(Modifier.widthIn(max = 320.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(c.kicker, style = text.copy(color = ink.accent, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp))
            Text(c.title, style = text.copy(fontSize = if (look == Look.BOLD) 30.sp else 24.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center))
            if (c.subtitle.isNotBlank()) Text(c.subtitle, style = text.copy(color = ink.sub, fontSize = 13.sp, textAlign = TextAlign.Center))
        }
        // A missing visual or note becomes a 1 dp spacer, so the element still has a size to
        // measure and select.
        El.VISUAL -> c.visual?.let { Visual(it, ink, text) } ?: Spacer(Modifier.size(1.dp))
        // Only the DENSE look adds the extra metrics.
        El.DATA -> Metrics(if (look == Look.DENSE) c.metrics + c.extras else c.metrics, look, ink, text)
        El.NOTE -> c.note?.let {
            Text(it, Modifier.widthIn(max = 300.dp), style = text.copy(color = ink.sub, fontSize = 13.sp, textAlign = TextAlign.Center))
        } ?: Spacer(Modifier.size(1.dp))
        El.LOGO -> Text("Halyn", style = text.copy(fontSize = 14.sp, fontWeight = FontWeight.Bold, letterSpacing = 3.sp))
    }
}

/**
 * Lays out metric cells row by row: five metrics with two per row give rows of 2, 2 and 1.
 */
@Composable
private fun Metrics(metrics: List<ShareMetric>, look: Look, ink: Ink, text: TextStyle) {
    val perRow = if (look == Look.DENSE) 3 else 2
    Column(Modifier.width(320.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        metrics.chunked(perRow).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                row.forEach { m ->
                    val plate = look == Look.CARD || look == Look.DENSE || look == Look.TECH
                    Column(
                        Modifier.weight(1f)
                            .then(if (plate) Modifier.background(ink.plate, RoundedCornerShape(12.dp)).border(1.dp, ink.plateBorder, RoundedCornerShape(12.dp)) else Modifier)
                            .padding(8.dp),
                    ) {
                        Text(m.label, style = text.copy(color = ink.sub, fontSize = 10.sp), maxLines = 1)
                        Row(verticalAlignment = Alignment.Bottom) {
                            Text(m.value, style = text.copy(color = m.color, fontSize = if (look == Look.BOLD) 30.sp else 20.sp, fontWeight = FontWeight.Bold))
                            m.unit?.let { Text(" $it", style = text.copy(color = ink.sub, fontSize = 11.sp)) }
                        }
                        // The gauge draws the full track first, then the filled part: 0.65 of a
                        // 300 px track fills 195 px, and values outside 0..1 are clamped.
                        m.fraction?.let { f ->
                            Canvas(Modifier.fillMaxWidth().height(4.dp)) {
                                drawRoundRect(ink.track, cornerRadius = androidx.compose.ui.geometry.CornerRadius(size.height))
                                drawRoundRect(m.color, size = Size(size.width * f.coerceIn(0f, 1f), size.height),
                                    cornerRadius = androidx.compose.ui.geometry.CornerRadius(size.height))
                            }
                        }
                    }
                }
                // A short last row keeps the cell width of the full rows.
                repeat(perRow - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/**
 * Draws the visual that the content supplies, at a size fixed in dp, which means story pixels
 * here.
 */
@Composable
private fun Visual(v: ShareVisual, ink: Ink, text: TextStyle) {
    when (v) {
        is ShareVisual.Rings -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Canvas(Modifier.size(180.dp)) {
                // The stroke is 8% of the canvas: 180 dp is 540 story px, so sw = 43.2 px.
                val sw = size.minDimension * 0.08f
                v.rings.forEachIndexed { i, r ->
                    val inset = sw / 2 + i * sw * 1.4f
                    val s = Size(size.width - 2 * inset, size.height - 2 * inset)
                    drawArc(ink.track, 0f, 360f, false, Offset(inset, inset), s, style = Stroke(sw))
                    // A null value draws only the track. Otherwise the arc starts at the top and
                    // turns 3.6° per point, clockwise: 75 sweeps 270°.
                    r.value?.let {
                        drawArc(Brush.sweepGradient(r.colors, center), -90f, 3.6f * it.coerceIn(0, 100), false,
                            Offset(inset, inset), s, style = Stroke(sw, cap = StrokeCap.Round))
                    }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                v.rings.forEach { Text("${it.label} ${it.value ?: "—"}", style = text.copy(color = it.colors.first(), fontSize = 11.sp)) }
            }
        }
        is ShareVisual.Grid -> {
            // Rounds up to whole weeks: 30 days make 5 columns. Cells fill column by column, with
            // i / 7 as the week and i % 7 as the day.
            val weeks = (v.colors.size + 6) / 7
            // At least 7 columns are assumed, so cells are at most 320/7 dp wide and the height is
            // seven cells; 84 days give 12 columns of 320/12 dp. Cells are drawn at 80% to leave
            // gaps.
            Canvas(Modifier.size(320.dp, (320f / weeks.coerceAtLeast(7) * 7).dp)) {
                val cell = size.width / weeks.coerceAtLeast(7)
                v.colors.forEachIndexed { i, c ->
                    drawRoundRect(c ?: ink.track.copy(alpha = 0.08f), Offset((i / 7) * cell, (i % 7) * cell),
                        Size(cell * 0.8f, cell * 0.8f), androidx.compose.ui.geometry.CornerRadius(cell * 0.2f))
                }
            }
        }
        is ShareVisual.Dial -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Canvas(Modifier.size(220.dp, 120.dp)) {
                val sw = 16.dp.toPx()
                // The arc's square is 204 dp wide, offset by 8 dp, so its upper half ends at 110
                // dp, inside the 120 dp canvas.
                val s = Size(size.width - sw, (size.width - sw))
                // The difference is clamped to ±15 years and shown as up to 90° from the top: age
                // 41 against 45 gives −4, so the arc turns 24° back toward the left in the first
                // colour.
                val delta = (v.age - v.realAge).coerceIn(-15.0, 15.0).toFloat()
                drawArc(ink.track, 180f, 180f, false, Offset(sw / 2, sw / 2), s, style = Stroke(sw))
                drawArc(if (delta <= 0) SC.good else SC.warn, 270f, delta / 15f * 90f, false, Offset(sw / 2, sw / 2), s,
                    style = Stroke(sw, cap = StrokeCap.Round))
            }
        }
        is ShareVisual.Lines -> Column(Modifier.width(300.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            v.rows.forEach { (label, value, color) ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(8.dp).background(color, RoundedCornerShape(4.dp)))
                    Text(label, Modifier.weight(1f).padding(start = 8.dp), style = text.copy(fontSize = 13.sp), maxLines = 1)
                    Text(value, style = text.copy(color = ink.sub, fontSize = 13.sp))
                }
            }
        }
        is ShareVisual.Route -> Canvas(Modifier.size(260.dp)) {
            // Both axes share the larger span so the route keeps its shape; a span of 0, as with a
            // single point, becomes 1.0 to avoid dividing by zero.
            val lats = v.points.map { it.lat }
            val lons = v.points.map { it.lon }
            val span = maxOf(lats.max() - lats.min(), lons.max() - lons.min()).takeIf { it > 0 } ?: 1.0
            val path = Path()
            v.points.forEachIndexed { i, p ->
                val x = ((p.lon - lons.min()) / span * size.width).toFloat()
                // y is flipped so larger latitudes draw higher; with a lat spread of 0.01 and a
                // lon spread of 0.02, the route fills half the height.
                val y = (size.height - (p.lat - lats.min()) / span * size.height).toFloat()
                if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            drawPath(path, ink.accent, style = Stroke(4.dp.toPx(), cap = StrokeCap.Round))
        }
    }
}

/**
 * Sits inside the scaled story but outside the recorded layer, so fractions times size give story
 * pixels that are never shared.
 */
@Composable
private fun Overlay(guides: Guides?, selected: ElState?) {
    Canvas(Modifier.fillMaxSize()) {
        val guide = Color(0xFF5CF2FF)
        guides?.xs?.forEach { drawLine(guide, Offset(it * size.width, 0f), Offset(it * size.width, size.height), 2f) }
        guides?.ys?.forEach { drawLine(guide, Offset(0f, it * size.height), Offset(size.width, it * size.height), 2f) }
        selected?.let { st ->
            val w = st.w * st.scale * size.width
            val h = st.h * st.scale * size.height
            drawRect(Color.White.copy(alpha = 0.6f), Offset(st.x * size.width - w / 2, st.y * size.height - h / 2), Size(w, h), style = Stroke(2f))
        }
    }
    // The snap label, when present, is drawn at the top centre of the story.
    guides?.label?.let { Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) { Text(it, color = Color.White, fontSize = 12.sp) } }
}

/**
 * A scrollable row of chips that reports the picked index; the caller maps it back to its own
 * list.
 */
@Composable
private fun Strip(items: List<Pair<String, Boolean>>, onPick: (Int) -> Unit) {
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(vertical = 3.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        items.forEachIndexed { i, (label, on) -> Chip(label, on) { onPick(i) } }
    }
}

/**
 * Lit chips use the accent fill with dark text; the others get a faint fill with white text.
 */
@Composable
private fun Chip(label: String, on: Boolean, onClick: () -> Unit) {
    Text(
        label,
        Modifier.clip(RoundedCornerShape(50)).background(if (on) Color(0xFFB9A6FF) else Color(0x26FFFFFF))
            .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 6.dp),
        color = if (on) Color(0xFF15172A) else Color.White, fontSize = 13.sp,
    )
}
