package com.braretix.coachsante.ui.components

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.theme.CoachColors
import com.braretix.coachsante.ui.theme.Lucide

/**
 * Petit bouton micro autonome : **appui ou appui long** pour démarrer/arrêter la dictée.
 *
 *  • Appui court  → active la dictée ; un second appui court l'arrête.
 *  • Appui long   → démarre la dictée ; relâcher l'arrête (push-to-talk).
 *
 * Le texte reconnu est **ajouté** à ce qui est déjà dans la zone via [onText]. Permission
 * RECORD_AUDIO demandée si elle n'est pas encore accordée.
 */
@Composable
fun VoiceButton(
    current: String,
    onText: (String) -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = 34.dp,
) {
    var listening by remember { mutableStateOf(false) }
    // This is the text that was in the field when dictation started. Results are appended to it,
    // and blank parts are dropped from the join.
    var base by remember { mutableStateOf("") }

    // Toujours à jour (évite de capturer une valeur périmée dans les callbacks de la dictée).
    val latestOnText by rememberUpdatedState(onText)
    val context = LocalContext.current
    // Created once, with no keys. The callbacks read base and latestOnText through state, so they
    // see current values.
    val dictation = remember {
        Dictation(
            context,
            { text -> latestOnText(listOf(base, text).filter { it.isNotBlank() }.joinToString(" ")) },
            { listening = it },
        )
    }
    // Dictation is released when the button leaves composition.
    DisposableEffect(Unit) { onDispose { dictation.release() } }
    // Texte courant (lu dans la gestion du clic, qui reste à jour sans relancer le geste).
    val currentText by rememberUpdatedState(current)

    // True quand le geste courant est un appui long (démarrage au-delà du seuil) : sert à
    // éviter qu'une permission accordée TARDIVEMENT après un appui long ne redémarre un cycle.
    var pendingHold by remember { mutableStateOf(false) }

    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        // Démarre seulement si le geste n'est pas déjà un appui long (détecté entre-temps),
        // sinon l'utilisateur a relâché pendant la demande et le push-to-talk serait inversé.
        if (ok && !pendingHold) { base = currentText.trim(); dictation.start() }
    }

    // Orbe : enveloppe qui « respire » pendant l'écoute.
    val breathe = if (listening) {
        // This only exists while listening. It leaves composition when listening stops, so each
        // session starts again from 1f.
        val t = rememberInfiniteTransition(label = "micro")
        // Scale goes 1 → 1.18 → 1, at 650 ms each way, so one full breath takes 1.3 s.
        val b by t.animateFloat(
            1f, 1.18f,
            animationSpec = infiniteRepeatable(animation = tween(650), repeatMode = RepeatMode.Reverse),
            label = "pulse",
        )
        b
    } else { 1f }

    Box(
        modifier = modifier
            .size(size)
            .scale(breathe)
            .background(if (listening) CoachColors.alert else O.w(0x14FFFFFF), RoundedCornerShape(50))
            .then(if (!listening) Modifier.border(1.dp, O.w(0x29FFFFFF), RoundedCornerShape(50)) else Modifier)
            .semantics { contentDescription = if (listening) "Arrêter la dictée" else "Dicter (appui ou appui long)" }
            .pointerInput(Unit) {
                // Returns false when it only asks for permission. Starting is then left to the
                // permission callback, which skips it while pendingHold is true.
                fun begin(): Boolean {
                    if (ContextCompat.checkSelfPermission(
                            context, Manifest.permission.RECORD_AUDIO,
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        permission.launch(Manifest.permission.RECORD_AUDIO)
                        return false
                    }
                    // base is trimmed so the join adds exactly one space. For example, "Bonjour "
                    // plus "ça va" gives "Bonjour ça va".
                    base = currentText.trim(); dictation.start(); return true
                }
                awaitEachGesture {
                    awaitFirstDown()
                    // Captured at touch-down. listening can change while waiting, and the
                    // short-press choice must follow the state the press began in.
                    val wasListening = listening
                    // A null result means the long-press timeout ran out with the finger still
                    // down, or the gesture was cancelled. Either way the long-press branch runs.
                    val up = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
                        waitForUpOrCancellation()
                    }
                    if (up != null) {
                        // Appui court
                        if (wasListening) dictation.stop() else { pendingHold = false; begin() }
                    } else {
                        // Appui long : push-to-talk — on arrête seulement si on avait démarré.
                        // Si la permission n'est pas (encore) acquise, `begin()` n'a rien démarré :
                        // inutile d'envoyer un STOP qui annulerait un redémarrage légitime plus tard.
                        pendingHold = true
                        // When already listening, begin() is skipped, so a long press only stops
                        // on release. If permission is missing, started is false and no stop is
                        // sent.
                        val started = wasListening || begin()
                        waitForUpOrCancellation()
                        if (started) dictation.stop()
                        // Reset after release only if dictation started; a pending permission
                        // grant must still see the long press. A later short press resets it.
                        if (started) pendingHold = false
                    }
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        // The icon is 48% of the button, so about 16.3 dp at the default 34 dp.
        Icon(
            Lucide.mic,
            contentDescription = null,
            modifier = Modifier.size(size * 0.48f),
            tint = if (listening) CoachColors.background else CoachColors.textPrimary,
        )
    }
}
