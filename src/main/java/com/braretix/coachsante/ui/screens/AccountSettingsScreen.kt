/*
 * Builds the account settings screen and the reusable list items of the watch-link screen, both as
 * lazy lists inside `OrbePage`. The account screen reads the session, sync status and shared
 * message flows of `container.cloud`, and shows either a Google or e-mail/password sign-in form
 * or, once a session exists, the sync status and sign-out. Account actions go through `runAccount`
 * or an inline Google handler, which share one `busy` flag to block overlapping taps and write
 * their outcome into `cloud.message`, shown as a single status line. The watch items get their
 * session and link snapshot from `rememberAppleWatchUi`, because the `LazyListScope` builder is
 * not composable and cannot collect flows itself.
 */
package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.R
import com.braretix.coachsante.cloud.OrbeCloud
import com.braretix.coachsante.ui.F
import com.braretix.coachsante.ui.components.Atmosphere
import com.braretix.coachsante.ui.components.coachClickable
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OrbeButton
import com.braretix.coachsante.ui.orbe.OrbeDetailHeader
import com.braretix.coachsante.ui.orbe.OrbeGhostButton
import com.braretix.coachsante.ui.orbe.OrbePage
import com.braretix.coachsante.ui.orbe.OrbeSwitch
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.theme.Lucide

/** Champ texte au langage Orbe (fond translucide). */
@Composable
private fun OrbeField(
    value: String,
    onChange: (String) -> Unit,
    hint: String,
    password: Boolean = false,
    email: Boolean = false,
) {
    // The same shape is used for clipping and for the border, so the fill and the 1 dp outline
    // follow the same 16 dp corners.
    val shape = RoundedCornerShape(16.dp)
    // Visibility toggle for this field only, starting at false so a password field opens masked;
    // plain `remember` keeps it only while the field stays in the composition.
    val show = remember { mutableStateOf(false) }
    // The `when` tests `password` first, so a field flagged both password and email gets the
    // password keyboard.
    val keyboard = when {
        password -> KeyboardType.Password
        email -> KeyboardType.Email
        else -> KeyboardType.Text
    }
    // The end padding (6 dp) is smaller than the start padding because the 40 dp eye button fills
    // that side on password fields.
    Row(
        Modifier
            .fillMaxWidth()
            .height(50.dp)
            .clip(shape)
            .background(O.w(0x14FFFFFF))
            .border(1.dp, O.w(0x24FFFFFF), shape)
            .padding(start = 16.dp, end = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // `weight(1f)` gives the text area all the row width the eye button does not take, so the
        // hint and the field line up at the start.
        Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            // The hint is emitted before the text field, so the `Box` draws it underneath; it
            // disappears at the first typed character, a space included.
            if (value.isEmpty()) {
                Text(hint, style = OType.body.copy(color = O.text3))
            }
            // Masking only changes what is drawn: `onChange` still receives the plain text, and
            // masking applies only while `password` is set and `show` is false.
            BasicTextField(
                value = value,
                onValueChange = onChange,
                modifier = Modifier.fillMaxWidth(),
                textStyle = OType.body.copy(color = O.text),
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = keyboard),
                visualTransformation = if (password && !show.value) {
                    PasswordVisualTransformation()
                } else {
                    VisualTransformation.None
                },
                cursorBrush = SolidColor(O.text),
            )
        }
        // The eye button exists only on password fields; tapping it flips `show`, which recomposes
        // the field with or without the mask.
        if (password) {
            Box(
                Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .coachClickable { show.value = !show.value }
                    .semantics {
                        // The description follows the current state, so a screen reader announces
                        // what the next tap will do: hide when shown, show when hidden.
                        contentDescription =
                            if (show.value) "Masquer le mot de passe" else "Afficher le mot de passe"
                    },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    if (show.value) Lucide.eyeOff else Lucide.eye,
                    contentDescription = null, // décoratif : l'action est annoncée par le Box
                    modifier = Modifier.size(19.dp),
                    tint = O.text2,
                )
            }
        }
    }
}

/** Bouton « Continuer avec Google » (fond blanc, logo Google). */
@Composable
fun GoogleButton(busy: Boolean, onClick: () -> Unit) {
    // `RoundedCornerShape(50)` is a percentage, which gives a pill-shaped button at any width.
    // Clicks are disabled while `busy`, and `mergeDescendants` makes the logo and label read as
    // one button.
    Row(
        Modifier
            .fillMaxWidth()
            .height(50.dp)
            .clip(RoundedCornerShape(50))
            .background(Color.White)
            .coachClickable(enabled = !busy, onClick = onClick)
            .semantics(mergeDescendants = true) { role = Role.Button },
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painterResource(R.drawable.ic_google),
            contentDescription = null, // décoratif : le texte donne le nom
            modifier = Modifier.size(20.dp),
        )
        Spacer(Modifier.width(10.dp))
        // While `busy`, the label changes to a progress text, so the disabled state is visible as
        // well as enforced.
        Text(
            if (busy) "Connexion…" else "Continuer avec Google",
            style = OType.bodyStrong.copy(color = Color(0xFF1F1F1F)),
        )
    }
}

/**
 * Turns an epoch-millisecond time into a relative French label. Null gives "jamais". The
 * difference is converted to whole minutes by integer division, so 59 s gives 0 and reads "à
 * l'instant". A time in the future gives a negative value and also reads "à l'instant".
 */
fun ago(ms: Long?): String {
    if (ms == null) return "jamais"
    val diff = System.currentTimeMillis() - ms
    val min = diff / 60_000
    return when {
        min < 1 -> "à l'instant"
        min < 60 -> "il y a $min min"
        // Hours are truncated as well: 200 minutes gives 200 / 60 = 3, "il y a 3 h"; from 1440
        // minutes (one day) onward the absolute time from `F.time` is shown instead.
        min < 24 * 60 -> "il y a ${min / 60} h"
        else -> "le ${F.time(ms)}"
    }
}

/** Lance une action compte en montrant l'occupation et le résultat. */
private fun runAccount(
    cloud: OrbeCloud,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    block: suspend () -> String,
) {
    // Both flags are set synchronously before the launch, so the very next recomposition shows "…"
    // and the `!busy` guards in the callers refuse a second tap.
    busy.value = true
    cloud.message.value = null
    // Which scope is passed decides the lifetime: e-mail actions pass the app's scope, while the
    // sync row passes the screen's scope, which is cancelled when the screen leaves.
    scope.launch {
        // The string returned by `block` becomes the status message; any thrown exception becomes
        // its message, or "Erreur" when it has none.
        runCatching { block() }
            .onSuccess { cloud.message.value = it }
            .onFailure { cloud.message.value = it.message ?: "Erreur" }
        // Reached after success or failure alike, so the buttons are always unlocked once the
        // block ends.
        busy.value = false
    }
}

/** Réglages → Compte Halyn : compte, sauvegarde, synchronisation. */
@Composable
fun AccountSettingsScreen(container: AppContainer, onBack: () -> Unit, onApple: () -> Unit) {
    val cloud = container.cloud
    // `google` holds the current Android context, which is only passed to `signInWithGoogle`.
    val google = LocalContext.current
    // This scope is tied to the screen's composition: coroutines launched in it, such as the
    // Google sign-in, manual sync and sign-out, are cancelled when the screen is left.
    val scope = rememberCoroutineScope()
    // Lifecycle-aware collection stops reading these flows while the screen is in the background
    // and recomposes when the session, sync status or message changes.
    val session by cloud.auth.session.collectAsStateWithLifecycle()
    val syncStatus by cloud.sync.status.collectAsStateWithLifecycle()
    val message by cloud.message.collectAsStateWithLifecycle()

    // Form state uses plain `remember`, so typed values and the create/sign-in mode are lost if
    // the activity is recreated.
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    val creating = remember { mutableStateOf(false) }
    // One flag shared by the Google button, sign-in, account creation and the sync row, so only
    // one of these actions runs at a time.
    val busy = remember { mutableStateOf(false) }

    OrbePage(
        Atmosphere.JOUR,
        heroHeight = 300.dp,
        spacing = 10.dp,
        header = { OrbeDetailHeader("Compte Halyn", onBack, chevron = Lucide.chevronLeft) },
    ) {
        // Status card whose label, title and text all switch on whether a session exists.
        item(key = "etat") {
            // État du compte, dans une carte Orbe.
            RgFeatured(
                O.above,
                glow = O.accent(0xFF8FB4FF),
                glowRadius = 30.dp,
                topColor = O.surface(0xD61E1E34),
                bottomColor = O.surface(0xF014141E),
                topAlpha = 0.18f,
                bottomAlpha = 0.18f,
                padding = 18.dp,
            ) {
                Text(
                    if (session != null) "CONNECTÉ" else "PAS DE COMPTE",
                    style = Rg.kicker.copy(
                        color = if (session != null) O.normal else O.accent(0xFF9FC8FF),
                    ),
                )
                // With a session the account e-mail is the title; without one a tagline is shown
                // instead.
                Text(
                    session?.email ?: "Retrouve Halyn partout",
                    style = Rg.sora17.copy(fontSize = 22.sp),
                    modifier = Modifier.padding(top = 4.dp),
                )
                Text(
                    if (session != null) {
                        "Tes routines, séances, journal, nuits et réglages sont sauvegardés dans ton compte et retrouvés sur tes autres appareils (Android, iPhone, Apple Watch)."
                    } else {
                        "Avec un compte, tes données Halyn sont sauvegardées en ligne : tu les retrouves sur un autre téléphone, sur l'app iPhone et sur l'Apple Watch."
                    },
                    style = OType.body.copy(color = O.textSoft),
                    modifier = Modifier.padding(top = 6.dp),
                )
                // The same `configured` flag also hides the whole sign-in form further down, so an
                // unconfigured build shows only this warning.
                if (!cloud.auth.configured) {
                    Text(
                        "Compte indisponible dans cette version (adresse du serveur absente).",
                        style = OType.small.copy(color = O.warn),
                        modifier = Modifier.padding(top = 8.dp),
                    )
                }
            }
        }
        // `message` is a delegated property and cannot be smart-cast, so it is copied into a plain
        // local first; the item then shows the non-null text.
        val shownMessage = message
        if (shownMessage != null) {
            item(key = "msg") {
                Text(
                    shownMessage, style = OType.small.copy(color = O.text(0xFF9FC8FF)),
                    modifier = Modifier.padding(horizontal = 4.dp),
                )
            }
        }
        // The sign-in form is shown only when no one is signed in and auth is configured; once
        // `session` becomes non-null, the form items drop out of the list.
        if (session == null && cloud.auth.configured) {
            item(key = "google") {
                // Handled inline rather than through `runAccount` because `signInWithGoogle`
                // returns a `Result`: success clears the message instead of showing a text,
                // failure shows its message or "Connexion impossible".
                GoogleButton(busy.value) {
                    busy.value = true
                    cloud.message.value = null
                    // Launched in the screen scope, so leaving the page during the Google flow
                    // cancels the coroutine.
                    scope.launch {
                        cloud.auth.signInWithGoogle(google).fold(
                            onSuccess = { cloud.message.value = null },
                            onFailure = { cloud.message.value = it.message ?: "Connexion impossible" },
                        )
                        busy.value = false
                    }
                }
            }
            // Separator row: two weighted 1 dp lines share the remaining width equally on each
            // side of "ou".
            item(key = "ou") {
                Row(
                    Modifier.padding(vertical = 2.dp, horizontal = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(Modifier.weight(1f).height(1.dp).background(O.hairStrong))
                    Text("ou", style = OType.small.copy(color = O.text3),
                        modifier = Modifier.padding(horizontal = 10.dp))
                    Box(Modifier.weight(1f).height(1.dp).background(O.hairStrong))
                }
            }
            item(key = "email") {
                OrbeField(
                    email.value, { email.value = it },
                    hint = "E-mail",
                    email = true,
                )
            }
            item(key = "mdp") {
                OrbeField(
                    password.value, { password.value = it },
                    hint = "Mot de passe (6 caractères au moins)",
                    password = true,
                )
            }
            // The confirmation field is only part of the list in create mode; it is cleared
            // whenever the mode changes.
            if (creating.value) {
                item(key = "mdp2") {
                    OrbeField(
                        confirm.value, { confirm.value = it },
                        hint = "Confirmer le mot de passe",
                        password = true,
                    )
                }
            }
            item(key = "actions") {
                Column(
                    Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    if (!creating.value) {
                        OrbeButton(
                            if (busy.value) "…" else "Se connecter", {
                                // A blank e-mail or password, or a tap while busy, is ignored
                                // without any message.
                                if (!busy.value && email.value.isNotBlank() && password.value.isNotBlank()) {
                                    runAccount(cloud, container.scope, busy) {
                                        // signInWithEmail ends with afterSignIn: device, AI key
                                        // and first sync, in the app's scope so that leaving the
                                        // page does not cancel it.
                                        runCatching { signInWithEmail(cloud, email, password) }
                                            .getOrElse { it.message ?: "Connexion impossible" }
                                    }
                                }
                            }, Modifier.fillMaxWidth(), height = 50.dp,
                        )
                        // Switches to create mode. Only the confirmation and the message are
                        // cleared, so the e-mail and password already typed carry over.
                        OrbeGhostButton(
                            "Créer un compte", {
                                creating.value = true
                                confirm.value = ""
                                cloud.message.value = null
                            }, Modifier.fillMaxWidth().padding(top = 10.dp), height = 50.dp,
                        )
                    } else {
                        OrbeButton(
                            if (busy.value) "…" else "Créer mon compte", {
                                // Only a non-empty e-mail is required here; the password rules
                                // below report their problem through `cloud.message` instead of
                                // silently doing nothing.
                                if (!busy.value && email.value.isNotBlank()) {
                                    // Length is checked before the match, so "abc12" with any
                                    // confirmation reports "trop court"; a 6-character password
                                    // that differs from the confirmation reports the mismatch.
                                    if (password.value.length < 6) {
                                        cloud.message.value = "Mot de passe trop court (6 caractères au moins)."
                                    } else if (password.value != confirm.value) {
                                        cloud.message.value = "Les deux mots de passe ne sont pas identiques."
                                    } else {
                                        runAccount(cloud, container.scope, busy) {
                                            // signUpWithEmail runs afterSignIn when the session
                                            // opens at once, else asks to confirm the e-mail. On
                                            // success the form returns to sign-in mode.
                                            runCatching { signUpWithEmail(cloud, email, password, confirm, creating) }
                                                .onSuccess { creating.value = false }
                                                .getOrElse { it.message ?: "Création impossible" }
                                        }
                                    }
                                }
                            }, Modifier.fillMaxWidth(), height = 50.dp,
                        )
                        // Back to sign-in mode; like the opposite switch, it keeps the e-mail and
                        // password and clears the confirmation and message.
                        OrbeGhostButton(
                            "J'ai déjà un compte", {
                                creating.value = false
                                confirm.value = ""
                                cloud.message.value = null
                            }, Modifier.fillMaxWidth().padding(top = 10.dp), height = 50.dp,
                        )
                    }
                }
            }
        }

        // Sync and watch rows and sign-out exist only while a session is open.
        if (session != null) {
            item(key = "sync-t") { RgSectionLabel("Synchronisation") }
            item(key = "sync") {
                // Priority is running, then error, then age. Example: last sync 5 minutes ago with
                // 2 pushed and 0 pulled gives "il y a 5 min · 2 envoyé(s), 0 reçu(s)"; the counts
                // are omitted when both are 0.
                val lastLine = if (syncStatus.running) "En cours…"
                else if (syncStatus.error != null) "Échec : ${syncStatus.error}"
                else ago(syncStatus.lastSync) +
                    if (syncStatus.pushed + syncStatus.pulled > 0)
                        " · ${syncStatus.pushed} envoyé(s), ${syncStatus.pulled} reçu(s)"
                    else ""
                RgGroup {
                    RgRow(
                        "Dernière synchro", icon = Lucide.refreshCw, value = lastLine,
                        chevron = false,
                        onClick = {
                            if (!busy.value && !syncStatus.running) runAccount(cloud, scope, busy) {
                                // A manual sync over `container.db`; its error text, if any,
                                // replaces the summary as the status message. The tap is refused
                                // while `busy` or while `syncStatus.running` reports a sync
                                // already in progress.
                                val r = cloud.sync.sync(container.db)
                                r.error
                                    ?: "Synchronisation terminée : ${r.pushed} envoyé(s), ${r.pulled} récupéré(s)."
                            }
                        },
                    )
                    RgDivider()
                    // This row only navigates, through `onApple`; the watch link itself is managed
                    // on that screen.
                    RgRow(
                        "Apple Watch", icon = Lucide.watch,
                        value = "Relier ta montre par l'app iPhone Halyn",
                        onClick = onApple,
                    )
                }
            }
            item(key = "out") {
                OrbeGhostButton(
                    "Se déconnecter", { scope.launch { cloud.signOut() } },
                    Modifier.fillMaxWidth().padding(top = 6.dp),
                    height = 48.dp, color = O.warn,
                )
            }
        }
    }
}

// ─── Apple Watch via iPhone Halyn ────────────────────────────────────────────

@Composable
internal fun rememberAppleWatchUi(container: AppContainer): AppleWatchUi {
    // Gathers what `appleWatchItems` needs, because that builder is not composable and cannot
    // collect flows or remember a scope itself.
    val scope = rememberCoroutineScope()
    val session by container.cloud.auth.session.collectAsStateWithLifecycle()
    val link by container.cloud.link.collectAsStateWithLifecycle()
    // A new `AppleWatchUi` is built on each recomposition, holding the latest session and link
    // values collected above.
    return AppleWatchUi(container, scope, session, link)
}

/**
 * Contenu Apple Watch (carte d'état, compte, étapes, lien, actualisation,
 * note). [keyPrefix] préfixe les clés des items.
 */
internal fun LazyListScope.appleWatchItems(
    ui: AppleWatchUi,
    onAccount: () -> Unit,
    keyPrefix: String = "",
) {
    val cloud = ui.container.cloud
    val scope = ui.scope
    val session = ui.session
    val link = ui.link
    // The link counts as active exactly when it has a start time.
    val linked = link.since != null

            // `keyPrefix` lets these items sit in another lazy list next to other items with the
            // same base keys; lazy lists reject duplicate keys.
            item(key = keyPrefix + "etat") {
                RgFeatured(
                    O.above,
                    glow = O.accent(0xFF8A98FF),
                    glowRadius = 30.dp,
                    topColor = O.surface(0xD61E1E34),
                    bottomColor = O.surface(0xF014141E),
                    topAlpha = 0.18f,
                    bottomAlpha = 0.18f,
                    padding = 18.dp,
                ) {
                    Text(
                        if (linked) "RELIÉE" else "NON RELIÉE",
                        style = Rg.kicker.copy(
                            color = if (linked) O.normal else O.accent(0xFF9FC8FF),
                        ),
                    )
                    Text(
                        if (linked) "Ton Apple Watch parle à Halyn"
                        else "Relie ton Apple Watch à Halyn",
                        style = Rg.sora17.copy(fontSize = 22.sp),
                        modifier = Modifier.padding(top = 4.dp),
                    )
                    Text(
                        if (linked) "Ses mesures arrivent par l'iPhone Halyn depuis le " +
                            F.time(link.since!!) + " : rien n'est compté deux fois."
                        else "L'Apple Watch ne se relie qu'à un iPhone. L'app iPhone Halyn lit Santé, envoie les mesures dans ton compte, et sert de pont entre la montre et ce téléphone.",
                        style = OType.body.copy(color = O.textSoft),
                        modifier = Modifier.padding(top = 6.dp),
                    )
                }
            }

            // Without a session only the account button and a section label are shown; the steps,
            // link switch and refresh need an account.
            if (session == null) {
                item(key = keyPrefix + "compte") {
                    OrbeButton(
                        "Créer un compte ou se connecter", onAccount,
                        Modifier.fillMaxWidth(), height = 50.dp,
                    )
                }
                item(key = keyPrefix + "pourquoi") { RgSectionLabel("Ce qu'elle ajoute à Halyn") }
            } else {
                item(key = keyPrefix + "etapes-t") { RgSectionLabel("Ce qu'il faut faire") }
                item(key = keyPrefix + "etapes") {
                    RgGroup {
                        RgRow(
                            "1. Installer Halyn sur l'iPhone", icon = Lucide.smartphone,
                            value = "L'iPhone auquel ta montre est jumelée ; l'app Apple Watch s'installe avec",
                            chevron = false,
                        )
                        RgDivider()
                        // Falls back to a generic wording when the session has no e-mail.
                        RgRow(
                            "2. Se connecter avec ${session.email ?: "le même compte"}", icon = Lucide.user,
                            value = "Dans l'app iPhone, même compte que sur ce téléphone",
                            chevron = false,
                        )
                        RgDivider()
                        RgRow(
                            "3. Autoriser l'accès à Santé", icon = Lucide.heartPulse,
                            value = "Fréquence cardiaque, VFC, sommeil, séances, pas…",
                            chevron = false,
                        )
                        RgDivider()
                        RgRow(
                            "4. Activer le lien ci-dessous", icon = Lucide.check,
                            value = "Les mesures arrivent alors par le serveur Halyn",
                            chevron = false,
                        )
                    }
                }
                item(key = keyPrefix + "lien-t") { RgSectionLabel("Lien avec la montre") }
                item(key = keyPrefix + "lien") {
                    RgGroup {
                        RgRow(
                            "Utiliser l'Apple Watch reliée", icon = Lucide.watch,
                            value = if (linked) "Mesures envoyées par l'iPhone et la montre au serveur Halyn"
                            else "Désactivé : Halyn lit seulement Health Connect",
                            chevron = false,
                        ) {
                            // The switch reflects `linked` from the link flow, not local state, so
                            // it visibly changes only after `setAppleLink` has updated that flow.
                            OrbeSwitch(linked, { v -> scope.launch { cloud.setAppleLink(v) } })
                        }
                        if (linked) {
                            RgDivider()
                            // Tapping asks the cloud for the watch data again; a link error takes
                            // priority over the age of the last sample.
                            RgRow(
                                "Dernières mesures reçues", icon = Lucide.refreshCw,
                                value = link.error?.let { "Échec : $it" } ?: ago(link.lastSample),
                                chevron = false,
                                onClick = { scope.launch { cloud.refreshFromWatch() } },
                            )
                            RgDivider()
                            // Shows "jamais" when no command has been recorded, because `ago` maps
                            // null to it.
                            RgRow(
                                "Dernière commande de la montre", icon = Lucide.activity,
                                value = ago(link.lastCommand),
                                chevron = false,
                            )
                        }
                    }
                }
                item(key = keyPrefix + "forcer") {
                    // These two states belong to this item only: they are independent of the
                    // account screen's `busy` and reset when the item leaves the composition.
                    var busy by remember { mutableStateOf(false) }
                    var result by remember { mutableStateOf<String?>(null) }
                    Column {
                        OrbeButton(
                            if (busy) "Actualisation…" else "Forcer l'actualisation", {
                                if (!busy) {
                                    // `busy` is set inside the coroutine; the returned string from
                                    // `forceWatchRefresh` replaces the help text below the button.
                                    scope.launch {
                                        busy = true
                                        result = cloud.forceWatchRefresh()
                                        busy = false
                                    }
                                }
                            }, Modifier.fillMaxWidth(), !busy, Lucide.refreshCw, height = 50.dp,
                        )
                        // Shows the help text until a refresh has returned. A result beginning
                        // with "Échec" is drawn in the alert colour.
                        Text(
                            result
                                ?: "Récupère tout de suite les mesures déjà envoyées par l'Apple Watch, demande à la montre d'envoyer les siennes et recalcule tes scores. Pas besoin d'ouvrir Halyn sur la montre.",
                            style = OType.small.copy(
                                color = if (result?.startsWith("Échec") == true) O.alert else O.text2,
                            ),
                            modifier = Modifier.padding(start = 4.dp, top = 6.dp, end = 4.dp),
                        )
                        // Collected inside the item content, which is composable, unlike the
                        // surrounding builder.
                        val wait = cloud.watchWait.collectAsStateWithLifecycle().value
                        // The wait status is shown only after a refresh from this item has
                        // produced a result, even if `watchWait` already holds a value.
                        if (wait != null && result != null) {
                            Text(
                                when {
                                    // Cases: done with samples reports success, done with none
                                    // reports 20 silent minutes, samples while not done means
                                    // still waiting, and otherwise the request was just sent.
                                    // Example: received 3, done false gives "3 mesures reçues,
                                    // j'attends encore…".
                                    wait.done && wait.received > 0 ->
                                        "La montre a répondu : ${wait.received} mesures reçues (dernière : ${ago(wait.lastSample)}). Tes scores sont à jour."
                                    wait.done ->
                                        "La montre n'a rien envoyé de nouveau en 20 min. Si ça dure, ouvre Halyn sur la montre une seconde : elle envoie tout à l'ouverture."
                                    wait.received > 0 ->
                                        "${wait.received} mesures reçues, j'attends encore celles de la montre…"
                                    else ->
                                        "Demande envoyée à la montre. Elle envoie ses mesures toute seule à son prochain réveil (souvent sous 15 min) : cette page se met à jour toute seule."
                                },
                                style = OType.small.copy(
                                    color = if (wait.done && wait.received > 0) O.normal else O.text2,
                                ),
                                modifier = Modifier.padding(start = 4.dp, top = 4.dp, end = 4.dp),
                            )
                        }
                    }
                }
                item(key = keyPrefix + "note") {
                    Text(
                        "Les mesures de la montre passent par l'iPhone et ton compte Halyn.",
                        style = OType.small.copy(color = O.text3),
                        modifier = Modifier.padding(horizontal = 4.dp),
                    )
                }
    }

}

/** Écran Réglages → Apple Watch. */
@Composable
fun AppleWatchSettingsScreen(container: AppContainer, onBack: () -> Unit, onAccount: () -> Unit) {
    // The session and link state are collected here, once per screen, and shared by every item.
    val ui = rememberAppleWatchUi(container)
    OrbePage(
        Atmosphere.NUIT,
        heroHeight = 300.dp,
        spacing = 10.dp,
        header = { OrbeDetailHeader("Apple Watch", onBack, chevron = Lucide.chevronLeft) },
    ) {
        // Called without a prefix, so the items keep their base keys; "copie" does not clash with
        // any of them.
        appleWatchItems(ui, onAccount)
        // The copy row is added only while a session exists, like the steps and link items above
        // it.
        if (ui.session != null) item(key = "copie") { AppleHcCopyRow(container) }
    }
}
