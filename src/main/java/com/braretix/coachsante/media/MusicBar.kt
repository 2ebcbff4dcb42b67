/*
 * Shows a bar with the phone's active music and previous, play/pause and next buttons. Remembered
 * state holders keep the access flag, the now-playing data, the playing flag and a tick counter.
 * An effect keyed on access and tick polls MediaControl every 1.5 s. It reads full track info only
 * when access is granted, and otherwise only whether music is active. Each resume and each
 * previous or next tap bumps the tick, which restarts polling at once so the bar updates without
 * waiting for the next cycle.
 */
package com.braretix.coachsante.media

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.braretix.coachsante.ui.components.coachClickable
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.theme.Lucide
import com.braretix.coachsante.ui.theme.lucideIcon
import kotlinx.coroutines.delay

/**
 * Contrôles du lecteur de musique actif du téléphone. Titre et artiste si
 * l'accès est accordé, sinon contrôles seuls + invitation à l'activer.
 */
// Icône skip-back tracée ici, créée paresseusement.
private val SkipBack: ImageVector by lazy {
    lucideIcon(
        "skip-back",
        "M17.971 4.285A2 2 0 0 1 21 6v12a2 2 0 0 1-3.029 1.715l-9.997-5.998a2 2 0 0 1-.003-3.432z",
        "M3 20V4")
}

@Composable
fun MusicBar(modifier: Modifier = Modifier) {
    val app = LocalContext.current.applicationContext
    // Read once at first composition, then read again on each resume by the effect below.
    val hasAccess = remember { mutableStateOf(MediaControl.hasAccess(app)) }
    val np = remember { mutableStateOf<MediaControl.NowPlaying?>(null) }
    // Seeded from isMusicActive so the play/pause icon is correct before the first poll finishes.
    val playing = remember { mutableStateOf(MediaControl.isMusicActive(app)) }
    // Used only as an effect key: incrementing it cancels the polling loop and starts a fresh one.
    val tick = remember { mutableStateOf(0) }

    // À chaque retour au premier plan : relit l'accès (il a pu être accordé
    // entre-temps) et relance le rafraîchissement.
    LifecycleResumeEffect(Unit) {
        hasAccess.value = MediaControl.hasAccess(app)
        tick.value++
        onPauseOrDispose {}
    }
    // A change to either key cancels the current loop and starts a new one, which polls
    // immediately. For example, a tap on next 0.7 s into a wait triggers a poll right away, and
    // the following poll comes 1.5 s later.
    LaunchedEffect(hasAccess.value, tick.value) {
        while (true) {
            val state = if (hasAccess.value) MediaControl.nowPlaying(app) else null
            np.value = state
            // When nowPlaying gives null, either without access or with no track info, the flag
            // falls back to isMusicActive. Otherwise the session's own playing flag is used.
            playing.value = state?.playing ?: MediaControl.isMusicActive(app)
            delay(1_500)
        }
    }

    // Sends the command, then bumps the tick so the title and artwork are read again right away.
    fun act(action: MediaControl.Action) {
        MediaControl.send(app, action)
        tick.value++
    }

    val shape = RoundedCornerShape(22.dp)
    Column(
        modifier
            .fillMaxWidth()
            .clip(shape)
            .background(Brush.linearGradient(
                listOf(O.surface(0x332E2C72), O.accent(0x1AFF8A3D))))
            .border(1.dp, O.w(0x24FFFFFF), shape)
            .padding(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(44.dp).clip(RoundedCornerShape(12.dp)).background(O.w(0x1FFFFFFF)),
                contentAlignment = Alignment.Center,
            ) {
                // Without artwork, a music icon is drawn in the same 44 dp tile instead.
                val art = np.value?.art
                if (art != null) {
                    Image(art.asImageBitmap(), null, Modifier.size(44.dp), contentScale = ContentScale.Crop)
                } else {
                    Icon(Lucide.music, null, Modifier.size(20.dp), tint = O.sleepSoft)
                }
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                // Title fallback: the track title if known, else a label that depends on whether
                // music is active.
                Text(
                    np.value?.title ?: if (playing.value) "Musique en cours" else "Musique du téléphone",
                    color = O.text, style = OType.bodyStrong, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // Nulls are dropped before joining. Artist "A" with app "B" gives "A · B", and
                // artist alone gives just "A". With both missing the result is empty, and the
                // fallback text below is shown.
                val sub = listOfNotNull(np.value?.artist, np.value?.app).joinToString(" · ")
                Text(
                    sub.ifBlank { if (playing.value) "Lecture" else "Lecture relance ta dernière musique" },
                    color = O.text2, style = OType.small, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            MediaButton(SkipBack, "Musique précédente") { act(MediaControl.Action.PREVIOUS) }
            Spacer(Modifier.width(6.dp))
            MediaButton(
                icon = if (playing.value) Lucide.pause else Lucide.play,
                description = if (playing.value) "Pause" else "Lecture",
                primary = true,
            ) {
                // Unlike act, this does not bump the tick. The icon is flipped at once, and the
                // next regular poll replaces it with the real state, up to 1.5 s later.
                MediaControl.send(app, if (playing.value) MediaControl.Action.PAUSE else MediaControl.Action.PLAY)
                playing.value = !playing.value
            }
            Spacer(Modifier.width(6.dp))
            MediaButton(Lucide.skipForward, "Musique suivante") { act(MediaControl.Action.NEXT) }
        }
        // The link to the access settings appears only while access is missing. Granting it takes
        // effect on the next resume.
        if (!hasAccess.value) {
            Text(
                "Afficher le titre en cours",
                color = O.effortSoft,
                style = OType.small.copy(fontWeight = FontWeight.SemiBold),
                modifier = Modifier
                    .padding(start = 56.dp, top = 8.dp)
                    .coachClickable { MediaControl.openAccessSettings(app) },
            )
        }
    }
}

/**
 * Draws a round button. The primary one is 44 dp with the O.effort gradient and a dark icon. The
 * others are 38 dp on a faint translucent fill. The spoken label comes from the description set on
 * the box, because the icon itself has no content description.
 */
@Composable
private fun MediaButton(
    icon: ImageVector,
    description: String,
    primary: Boolean = false,
    onClick: () -> Unit,
) {
    val brush = Brush.linearGradient(
        if (primary) O.effort
        else listOf(O.w(0x14FFFFFF), O.w(0x14FFFFFF)),
    )
    Box(
        Modifier
            .size(if (primary) 44.dp else 38.dp)
            .clip(CircleShape)
            .background(brush)
            .coachClickable(onClick = onClick)
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            icon, null, Modifier.size(if (primary) 20.dp else 17.dp),
            tint = if (primary) O.surface(0xFF14110F) else O.text,
        )
    }
}
