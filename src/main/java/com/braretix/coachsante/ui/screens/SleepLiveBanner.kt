/*
 * Draws a collapsed night-tracking banner under the status bar that can be pulled down to reveal a
 * full-screen page behind it. One Animatable, `extra`, holds how many pixels the banner has been
 * stretched, and the height, corner radius, header fade and whether the page is composed all
 * follow from it. A tap, or a drag released past the threshold, runs one shared open sequence:
 * stretch to full height, call onOpen, then snap back. A clock state updates every 30 seconds to
 * refresh the elapsed sleep time.
 */
package com.braretix.coachsante.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.alarm.NightState
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.screens.strength.LiveSessionBannerHeight
import com.braretix.coachsante.ui.theme.Lucide
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Bandeau « nuit en cours » : tap = ouvre la page live, drag vertical = déroule [page] en
 * suivant le doigt, relâchement = ouverture au-delà de 30 % de l'écran, sinon retour.
 */
@Composable
fun SleepLiveBanner(
    night: NightState,
    onOpen: () -> Unit,
    onAwake: () -> Unit,
    modifier: Modifier = Modifier,
    page: @Composable () -> Unit,
) {
    // The loop runs while the banner stays in composition and is cancelled when it leaves, so the
    // shown duration can lag the real minute by up to 30 s.
    val now by produceState(System.currentTimeMillis()) {
        while (true) { value = System.currentTimeMillis(); delay(30_000) }
    }
    val density = LocalDensity.current
    val topInset = WindowInsets.statusBars.getTop(density).toFloat()
    // Collapsed height in pixels includes the status bar inset, so the content sits below the
    // status bar while the background reaches the top edge.
    val basePx = with(density) { LiveSessionBannerHeight.toPx() } + topInset
    val screenDp = LocalConfiguration.current.screenHeightDp.dp
    val screenPx = with(density) { screenDp.toPx() }

    val extra = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    val openPx = screenPx * 0.3f
    // Stretch progress, e.g. a 2000 px screen gives openPx 600, so extra 300 gives f 0.5, a 13 dp
    // corner and a header at half opacity.
    val f = (extra.value / openPx).coerceIn(0f, 1f) // 0 = bandeau, 1 = à-plat

    // Bedtime is shown as local wall-clock time in the device zone; a null bedtime hides both this
    // prefix and the elapsed figure.
    val since = night.bedtime?.let {
        val t = Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()).toLocalTime()
        "%02d:%02d".format(t.hour, t.minute)
    }
    // For example, now minus bed of 7,500,000 ms gives 125 min and "2 h 05"; clamping at zero
    // keeps a bedtime set in the future from showing a negative value.
    val elapsed = night.bedtime?.let { bed ->
        val m = ((now - bed) / 60000L).coerceAtLeast(0L)
        "${m / 60} h ${"%02d".format(m % 60)}"
    }

    // The target screenPx - basePx makes the total height equal the screen height; onOpen runs
    // only after the animation ends, and the 400 ms pause lets the opened page cover the banner
    // before the snap back to 0, so the collapse is not seen.
    fun openPage(): Job = scope.launch {
        // Déroule jusqu'en bas, ouvre la page, puis replie le bandeau sans animation.
        extra.animateTo(screenPx - basePx, tween(300, easing = FastOutSlowInEasing))
        onOpen()
        delay(400)
        extra.snapTo(0f)
    }

    val corner = 26.dp * (1f - f)
    Box(
        modifier
            .fillMaxWidth()
            .height(with(density) { (basePx + extra.value).toDp() })
            .clip(RoundedCornerShape(bottomStart = corner, bottomEnd = corner)),
    ) {
        // The page is composed only once the banner is stretched by more than a pixel, so the idle
        // banner never builds it.
        if (extra.value > 1f) {
            // Unbounded wrapContentHeight lets the page lay out at full screen height, anchored to
            // the top, while the outer clip shows only the revealed part.
            Box(Modifier.fillMaxWidth().wrapContentHeight(Alignment.Top, unbounded = true).height(screenDp)) { page() }
        }

        Box(
            Modifier.matchParentSize()
                .pointerInput(Unit) {
                    // Both a tap and a successful drag release go through openPage.
                    detectTapGestures(onTap = { openPage() })
                }
                .pointerInput(Unit) {
                    // On release, a stretch past 30 % of the screen opens the page; a shorter
                    // stretch or a cancelled drag springs back over 220 ms.
                    detectVerticalDragGestures(
                        onDragEnd = { if (extra.value > openPx) openPage() else scope.launch { extra.animateTo(0f, tween(220)) } },
                        onDragCancel = { scope.launch { extra.animateTo(0f, tween(220)) } },
                        onVerticalDrag = { change, dy ->
                            change.consume()
                            scope.launch { extra.snapTo((extra.value + dy).coerceIn(0f, screenPx)) }
                        },
                    )
                },
        ) {
            // The header keeps its fixed collapsed height and fades out as f rises, while the page
            // below shows through.
            Box(
                Modifier.fillMaxWidth().height(with(density) { basePx.toDp() })
                    .alpha(1f - f)
                    .background(Brush.verticalGradient(listOf(Color(0xFF1B1A3A), Color(0xFF121128), Color(0xFF0C0B1C))))
                    .border(1.dp, Color(0x24FFFFFF), RoundedCornerShape(bottomStart = 26.dp, bottomEnd = 26.dp)),
            ) {
                Row(
                    Modifier.fillMaxWidth().padding(start = 16.dp, top = with(density) { topInset.toDp() } + 8.dp, end = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        Modifier.size(10.dp).clip(CircleShape)
                            .background(Brush.linearGradient(listOf(Color(0xFFB9A6FF), Color(0xFF7C8CFF)))),
                    )
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text("Nuit en cours", style = OType.bodyStrong.copy(color = Color(0xFFF3F2F7)), maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // The subtitle gets the "since" prefix only when a bedtime exists.
                        Text(
                            buildString { if (since != null) append("Suivi depuis $since · ") ; append("Halyn veille") },
                            style = OType.small.copy(color = Color(0xB8E2DEFF)), maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                    }
                    Spacer(Modifier.width(8.dp))
                    if (elapsed != null) Text(elapsed, style = OType.bodyStrong.copy(color = Color(0xFFF3F2F7), fontSize = 17.sp))
                    Spacer(Modifier.width(8.dp))
                    Box(
                        Modifier.size(36.dp).clip(CircleShape)
                            .background(Brush.linearGradient(listOf(Color(0xFFFFC94A), Color(0xFFFF8A3D))))
                            .clickable(onClick = onAwake)
                            .semantics { contentDescription = "Je suis réveillé" },
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(Lucide.sun, contentDescription = null, modifier = Modifier.size(17.dp), tint = Color(0xFF14110F))
                    }
                }
                // Petite barre de « poignée ».
                Box(
                    Modifier.align(Alignment.BottomCenter).padding(bottom = 5.dp).width(36.dp).height(4.dp)
                        .clip(CircleShape).background(Color(0x40FFFFFF)),
                )
            }
        }
    }
}
