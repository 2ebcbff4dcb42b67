/*
 * Shows the Orbe bottom sheet and the centred Orbe dialog, each inside its own Compose Dialog
 * window. Both resolve their many caller aliases with elvis chains, so the first non-null name in
 * each chain wins. In the sheet, the close action and the pull connection share the `closing`,
 * `visible` and `drag` states and the resolved dismiss callback. `visible` feeds one transition
 * state that animates the scrim and the panel together, while `drag` moves the panel as it is
 * pulled. The dialog keeps no state of its own; `dismissible` decides whether outside taps and
 * dismiss requests close it.
 */
package com.braretix.coachsante.ui.orbe

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlin.math.roundToInt

/**
 * Feuille du bas Orbe : voile, coulisse arrondie qui monte, poignée, titre et sous-titre, contenu
 * défilant, puis un bouton d'action facultatif. Un tiré vers le bas, un toucher sur le voile ou
 * le retour la ferment en l'animant, puis appellent [onDismiss].
 *
 * Autres noms des appelants : [onDismissRequest]/[onClose] pour [onDismiss] ; [sub]/[lede]/[body] pour
 * [subtitle] ; [confirm]/[confirmLabel]/[primary]/[primaryLabel]/[cta]/[ctaLabel] pour le libellé
 * d'action, [onPrimary]/[onCta] pour [onConfirm], [primaryEnabled]/[ctaEnabled] pour
 * [confirmEnabled] ; [footer] remplace ce bouton.
 */
@Composable
fun OrbeSheet(
    onDismiss: () -> Unit = {},
    title: String? = null,
    subtitle: String? = null,
    showDragHandle: Boolean = true,
    forceDarkStatusBarIcons: Boolean = false,
    onConfirm: (() -> Unit)? = null,
    confirm: String? = null,
    confirmEnabled: Boolean = true,
    footer: (@Composable () -> Unit)? = null,
    onDismissRequest: (() -> Unit)? = null,
    sub: String? = null,
    lede: String? = null,
    body: String? = null,
    confirmLabel: String? = null,
    primary: String? = null,
    primaryLabel: String? = null,
    onPrimary: (() -> Unit)? = null,
    primaryEnabled: Boolean = true,
    cta: String? = null,
    ctaLabel: String? = null,
    onCta: (() -> Unit)? = null,
    ctaEnabled: Boolean = true,
    onClose: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit = {},
) {
    // `onDismissRequest` wins over `onClose`, which wins over `onDismiss`. The default `onDismiss`
    // is an empty lambda, so `dismiss` is never null.
    val dismiss = onDismissRequest ?: onClose ?: onDismiss
    val scope = rememberCoroutineScope()
    // `visible` starts true and is the value the close paths can change. `shown` below is what the
    // animations actually read.
    val visible = remember { mutableStateOf(true) }
    val closing = remember { mutableStateOf(false) }
    val drag = remember { mutableFloatStateOf(0f) }
    // This starts false so that the first effect run, setting the target to true, plays the enter
    // fade and slide instead of showing the sheet already open.
    val shown = remember { MutableTransitionState(false) }
    // Keyed on `visible.value`, this copies every change into the transition target, so `shown`
    // lags `visible` by one effect run.
    LaunchedEffect(visible.value) { shown.targetState = visible.value }
    // This is remembered per `dismiss`, so a new callback rebuilds the action with the same shared
    // states. The Dialog's back or outside request, the scrim tap and the pull all route through
    // these shared objects rather than calling `dismiss` directly.
    val close = remember(dismiss) { OrbeSheetCloseAction(scope, closing, dismiss, visible) }
    // The pull threshold is 120 dp converted for the current density. For example, at density 3 it
    // is 360 px of pull.
    val threshold = with(LocalDensity.current) { 120.dp.toPx() }
    // It is rebuilt when either `dismiss` or the pixel threshold changes, for instance after a
    // density change.
    val pull = remember(dismiss, threshold) { OrbeSheetPullConnection(drag, threshold, scope, closing, dismiss, visible) }
    // The first non-null label is used. If both `confirm` and `cta` are given, `confirm` is shown.
    val actionLabel = confirm ?: confirmLabel ?: primary ?: primaryLabel ?: cta ?: ctaLabel
    val action = onConfirm ?: onPrimary ?: onCta
    // All three flags must be true. Any one alias set to false disables the action button.
    val enabled = confirmEnabled && primaryEnabled && ctaEnabled
    val shape = RoundedCornerShape(topStart = 30.dp, topEnd = 30.dp)

    // `usePlatformDefaultWidth` is false so the window can span the screen width. With
    // `decorFitsSystemWindows` false, the sheet pads itself for the navigation bar below.
    Dialog(onDismissRequest = close, properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
        Box(Modifier.fillMaxSize()) {
            // The scrim and the panel read the same `shown` state and the same duration, so they
            // appear and leave together.
            AnimatedVisibility(shown, enter = fadeIn(tween(ORBE_SHEET_EXIT_MS)), exit = fadeOut(tween(ORBE_SHEET_EXIT_MS))) {
                // The scrim has no ripple indication, and a tap on it runs the same `close` as a
                // dialog dismiss request.
                Box(
                    Modifier.fillMaxSize().background(O.scrim(0x99000000))
                        .clickable(remember { MutableInteractionSource() }, null, onClick = close)
                )
            }
            // The panel slides by its own full height, measured from the bottom edge.
            AnimatedVisibility(
                shown, Modifier.align(Alignment.BottomCenter),
                enter = slideInVertically(tween(ORBE_SHEET_EXIT_MS)) { it },
                exit = slideOutVertically(tween(ORBE_SHEET_EXIT_MS)) { it },
            ) {
                // The panel is capped at 640 dp wide. The offset is read inside a layout lambda,
                // so changing `drag` moves the panel without recomposing it.
                Column(
                    Modifier.fillMaxWidth().widthIn(max = 640.dp)
                        .offset { IntOffset(0, drag.floatValue.roundToInt()) }
                        .clip(shape).background(O.plateStrong).background(O.bg.copy(alpha = 0.6f))
                        .border(1.dp, O.border, shape)
                        .nestedScroll(pull)
                        .windowInsetsPadding(WindowInsets.navigationBars)
                        .padding(horizontal = 20.dp, vertical = 12.dp),
                ) {
                    // This is a drag handle drawn at 40 by 4 dp.
                    if (showDragHandle) {
                        Box(
                            Modifier.align(Alignment.CenterHorizontally).size(40.dp, 4.dp)
                                .clip(RoundedCornerShape(2.dp)).background(O.line)
                        )
                    }
                    if (title != null) Text(title, style = OType.sheetTitle, modifier = Modifier.padding(top = 14.dp))
                    // The first non-null of these is shown: `subtitle`, then `sub`, `lede` and
                    // `body`.
                    val lead = subtitle ?: sub ?: lede ?: body
                    if (lead != null) Text(lead, style = OType.caption, modifier = Modifier.padding(top = 6.dp))
                    // `weight(1f, fill = false)` lets this scroll area shrink when space is short,
                    // up to a 620 dp cap. This keeps the footer or action button on screen. Its
                    // scroll deltas reach the `pull` connection on the panel above.
                    Column(
                        Modifier.weight(1f, fill = false).heightIn(max = 620.dp).verticalScroll(rememberScrollState())
                            .padding(top = 14.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        content = content,
                    )
                    // A footer takes the place of the action button even when a label and an
                    // action are given.
                    if (footer != null) {
                        Box(Modifier.padding(top = 12.dp)) { footer() }
                    } else if (actionLabel != null && action != null) {
                        // The action button appears only when both a label and an action resolve
                        // to non-null values.
                        OrbeButton(actionLabel, action, Modifier.fillMaxWidth().padding(top = 12.dp), enabled = enabled, height = 52.dp)
                    }
                }
            }
        }
    }
}

/**
 * Boîte de dialogue Orbe : carte centrée avec surtitre, titre, texte, action principale et
 * action secondaire. Toucher dehors ferme si [dismissible].
 *
 * Autres noms des appelants : [onDismissRequest]/[onClose] pour [onDismiss] ; [message]/[text] pour [body] ;
 * [confirm]/[confirmLabel]/[positiveLabel]/[cta] et [onPositive]/[onCta] pour l'action
 * principale ; [dismiss]/[dismissLabel]/[secondary] et [onDismiss2]/[onDismissAction] pour la
 * secondaire (sans action propre, elle ferme) ; [positiveAlert]/[destructive] teintent l'action
 * principale en alerte ; [secondaryContent] s'ajoute sous les actions.
 */
@Composable
fun OrbeDialog(
    onDismiss: () -> Unit = {},
    title: String? = null,
    body: String? = null,
    confirm: String? = null,
    onConfirm: (() -> Unit)? = null,
    dismiss: String? = null,
    onDismiss2: (() -> Unit)? = null,
    eyebrow: String? = null,
    dismissible: Boolean = true,
    destructive: Boolean = false,
    onDismissRequest: (() -> Unit)? = null,
    message: String? = null,
    text: String? = null,
    confirmLabel: String? = null,
    positiveLabel: String? = null,
    onPositive: (() -> Unit)? = null,
    positiveAlert: Boolean = false,
    cta: String? = null,
    onCta: (() -> Unit)? = null,
    dismissLabel: String? = null,
    secondary: String? = null,
    onDismissAction: (() -> Unit)? = null,
    secondaryContent: (@Composable () -> Unit)? = null,
) {
    // With neither dismiss callback given, `close` is the default empty lambda.
    val close = onDismissRequest ?: onDismiss
    val mainLabel = confirm ?: confirmLabel ?: positiveLabel ?: cta
    // `onConfirm` wins over `onPositive`, which wins over `onCta`.
    val main = onConfirm ?: onPositive ?: onCta
    val otherLabel = dismiss ?: dismissLabel ?: secondary
    // Without its own action, the secondary button falls back to `close`.
    val other = onDismiss2 ?: onDismissAction ?: close
    val alert = destructive || positiveAlert
    val shape = RoundedCornerShape(26.dp)
    // `dismissible` gates both the outside-tap property and the request callback, so a request
    // from back does nothing when the dialog is not dismissible.
    Dialog(onDismissRequest = { if (dismissible) close() }, properties = DialogProperties(dismissOnClickOutside = dismissible)) {
        Column(
            Modifier.fillMaxWidth().clip(shape).background(O.plateStrong).background(O.bg.copy(alpha = 0.7f))
                .border(1.dp, O.border, shape).padding(22.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Without a title, the eyebrow takes the title style and stands in for it.
            if (eyebrow != null) Text(eyebrow, style = if (title == null) OType.sheetTitle else OType.kicker)
            if (title != null) Text(title, style = OType.sheetTitle)
            val words = body ?: message ?: text
            if (words != null) Text(words, style = OType.body.copy(color = O.textSoft))
            Column(Modifier.padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (mainLabel != null) {
                    // When there is no main action, the main button calls `close`. `destructive`
                    // or `positiveAlert` switches its gradient to the danger and alert colours.
                    if (alert) OrbeButton(mainLabel, main ?: close, Modifier.fillMaxWidth(), gradient = listOf(O.danger, O.alert))
                    else OrbeButton(mainLabel, main ?: close, Modifier.fillMaxWidth())
                }
                // This button always has an action, because `other` ends in `close`.
                if (otherLabel != null) OrbeGhostButton(otherLabel, other, Modifier.fillMaxWidth())
                // Extra content is placed under both buttons, inside the same 8 dp spaced column.
                if (secondaryContent != null) secondaryContent()
            }
        }
    }
}
