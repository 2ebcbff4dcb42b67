/*
 * Builds the privacy screen: it shows the user's consents from the settings flow, links to their
 * data rights, and handles account deletion. Three boolean flags choose which dialog is shown.
 * Withdrawing health consent does not revoke anything directly; it only opens the delete dialog.
 * Deletion runs in a coroutine tied to this composition. The `busy` flag blocks a second deletion
 * while one is running. After a successful deletion the app restarts from its launcher activity.
 */
package com.braretix.coachsante.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.data.prefs.AppSettings
import com.braretix.coachsante.privacy.Privacy
import com.braretix.coachsante.ui.components.Atmosphere
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OrbeDetailHeader
import com.braretix.coachsante.ui.orbe.OrbeDialog
import com.braretix.coachsante.ui.orbe.OrbePage
import com.braretix.coachsante.ui.orbe.OrbeSwitch
import com.braretix.coachsante.ui.theme.Lucide
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch

/**
 * Écran de confidentialité : accords donnés, droits de l'utilisateur et suppression du compte.
 */
@Composable
fun PrivacySettingsScreen(container: AppContainer, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Until the stored settings emit, the rows show whatever a default `AppSettings()` holds for
    // the consent timestamps.
    val settings by container.settings.settings.collectAsStateWithLifecycle(initialValue = AppSettings())
    // The session only decides whether the delete dialog mentions erasing data on the server.
    val session by container.cloud.auth.session.collectAsStateWithLifecycle()
    val data = rememberDataActions(container)
    // Each flag opens its dialog on the next recomposition, and each dialog closes by resetting
    // its own flag.
    var askDelete by remember { mutableStateOf(false) }
    var askHealth by remember { mutableStateOf(false) }
    var askGive by remember { mutableStateOf(false) }
    // While this is true, the delete row ignores taps and shows a progress label, so
    // `deleteAccount` cannot run twice at once.
    var busy by remember { mutableStateOf(false) }

    // The dialog is told whether AI consent already exists, and it closes itself through the
    // callback that clears `askGive`.
    if (askGive) GiveHealthConsentDialog(container, settings.consentAiAt != null) { askGive = false }

    // Retirer l'accord santé passe par la suppression du compte.
    if (askHealth) {
        // The positive action clears `askHealth` and sets `askDelete` in the same step, so this
        // dialog is replaced by the delete confirmation.
        OrbeDialog(
            onDismiss = { askHealth = false },
            title = "Retirer ton accord ?",
            body = "Sans ton accord pour les données de santé, Halyn ne peut plus rien calculer. Pour le retirer, supprime ton compte : tes données sont alors effacées du serveur et de ce téléphone.",
            positiveLabel = "Supprimer mon compte",
            onPositive = { askHealth = false; askDelete = true },
            positiveAlert = true,
        )
    }

    if (askDelete) {
        // The server part is prepended only when a session exists; without one, the body is just
        // the on-device text.
        val base = "Ton compte Halyn et tout ce qu'il contient (mesures, journal, séances, dossier de santé, conversations) seront effacés du serveur. "
        val local = "Tout ce qu'Halyn garde sur ce téléphone aussi. Health Connect et Santé sur iPhone ne sont pas touchés. Irréversible."
        OrbeDialog(
            onDismiss = { askDelete = false },
            title = "Supprimer ton compte ?",
            body = (if (session != null) base else "") + local,
            positiveLabel = "Tout supprimer",
            onPositive = {
                askDelete = false
                if (busy) return@OrbeDialog
                busy = true
                scope.launch {
                    // A null result means success, and any other value is a message shown as is.
                    // `busy` is reset before either toast. The scope comes from
                    // `rememberCoroutineScope`, so leaving the screen cancels the deletion.
                    val err = Privacy.deleteAccount(container)
                    busy = false
                    if (err != null) {
                        Toast.makeText(context, err, Toast.LENGTH_LONG).show()
                    } else {
                        // The launch intent is sent with CLEAR_TASK and NEW_TASK, which drops the
                        // whole back stack and starts the app fresh. If the package has no launch
                        // intent, only the toast appears.
                        Toast.makeText(context, "Compte et données supprimés.", Toast.LENGTH_LONG).show()
                        // Page d'accueil de zéro.
                        context.packageManager.getLaunchIntentForPackage(context.packageName)
                            ?.let { it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK); context.startActivity(it) }
                    }
                }
            },
            positiveAlert = true,
        )
    }

    // Each list item has a fixed string key, so items keep their identity when `busy` or the
    // settings change.
    OrbePage(
        atmosphere = Atmosphere.JOUR,
        auroraHeight = 300.dp,
        gap = 10.dp,
        header = {
            OrbeDetailHeader(title = "Confidentialité", onBack = onBack, icon = Lucide.chevronLeft)
        },
        children = {
        item("intro") {
            OrbeStackEyebrow(text = "dans le détail")
            OrbeTitle(text = "De quoi être sûr")
            OrbeIntro(text = "Tes données de santé ne sont jamais envoyées à Halyn ni à nous. Voici précisément où elles vont.")
        }

        item("consent-t") {
            OrbeSectionLabel(text = "tes accords")
        }
        item("consent") {
            RgGroup {
                RgRow(
                    label = "Données de santé",
                    sublabel = when (settings.consentHealthAt) {
                        null -> "Pas encore donné"
                        else -> "Accord donné le ${day(settings.consentHealthAt!!)}"
                    },
                    icon = Lucide.heartPulse,
                    tint = O.accent(0xFFF2A3A0),
                    onClick = { if (settings.consentHealthAt == null) askGive = true else askHealth = true },
                )
                RgDivider()
                // The switch has no local state. It is checked exactly when `consentAiAt` is set,
                // so it flips only after `setAi` updates the settings and the flow emits again.
                RgRow(
                    label = "Coach IA",
                    sublabel = when (settings.consentAiAt) {
                        null -> "Désactivé : rien n'est envoyé à l'IA"
                        else -> "Accord donné le ${day(settings.consentAiAt!!)} · Anthropic, États-Unis"
                    },
                    icon = Lucide.sparkles,
                    tint = O.accent(0xFFB9A6FF),
                    chevron = false,
                    trailing = {
                        OrbeSwitch(
                            checked = settings.consentAiAt != null,
                            onChange = { on -> scope.launch { Privacy.setAi(container, on) } },
                            modifier = Modifier.semantics { contentDescription = "Coach IA" },
                        )
                    },
                )
            }
        }
        item("ia-n") {
            // This note points to the coach screen, so no action is wired here.
            OrbeFooterNote(text = "Tu peux à tout moment demander à voir exactement ce que le coach reçoit, dans l'écran même du coach.")
        }

        item("droits-t") { OrbeSectionLabel(text = "tes droits") }
        item("droits") {
            RgGroup {
                // The tap goes through `open`, so if no browser can take it, nothing happens.
                RgRow(
                    label = "Politique de confidentialité",
                    sublabel = "coach.example",
                    icon = Lucide.shieldCheck,
                    onClick = { open(context, "https://coach.example/confidentialite.html") },
                )
                RgDivider()
                RgRow(
                    label = "Exporter mes données",
                    sublabel = "Fichier JSON : mesures, points, journal, séances",
                    icon = Lucide.download,
                    onClick = data.export,
                )
                RgDivider()
                RgRow(
                    label = "Nous écrire",
                    sublabel = "contact@coach.example · accès, correction, question",
                    icon = Lucide.messageCircle,
                    onClick = {
                        val subject = Uri.encode("Mes données Halyn")
                        open(context, "mailto:contact@coach.example?subject=$subject")
                    },
                )
            }
        }

        item("suppr") {
            // The top padding sets the destructive row apart from the rights group above it.
            RgGroup(modifier = Modifier.padding(top = 6.dp)) {
                RgRow(
                    label = if (busy) "Suppression en cours…" else "Supprimer mon compte et mes données",
                    sublabel = "Sur le serveur et sur ce téléphone, définitivement",
                    icon = Lucide.trash2,
                    tint = O.alert,
                    iconContainer = O.accent(0x1FFF8080),
                    iconTint = O.accent(0xFFFF9C9C),
                    onClick = { if (!busy) askDelete = true },
                )
            }
        }

        item("fin") {
            // This closing text is static, and it does not depend on the session.
            OrbeEnd(text = "Toutes ces actions fonctionnent même si le compte a été créé sans adresse e-mail.")
        }
    })
}

/**
 * Formats epoch milliseconds as a day in the device time zone. For example, 0 gives 01/01/1970 in
 * UTC but 31/12/1969 in a zone west of UTC.
 */
private fun day(ms: Long): String {
    val fmt = DateTimeFormatter.ofPattern("dd/MM/yyyy")
    return Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).format(fmt)
}

/**
 * `runCatching` swallows the failure when no app can handle the URI, for example an
 * ActivityNotFoundException. The result is discarded, so the tap then has no visible effect.
 */
private fun open(context: Context, url: String) =
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
