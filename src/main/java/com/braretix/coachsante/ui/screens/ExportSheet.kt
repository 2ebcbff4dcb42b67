/*
 * Shows a sheet where the user picks an audience, a period and a format, then builds the export
 * and hands it to another app. The choices live in remembered Compose state. Pressing the button
 * sets busy and launches on container.scope, which collects data with DataExports.collect, writes
 * it on the IO dispatcher, then returns to Main to clear busy and either call deliver or show a
 * toast. For the TEXT format deliver receives the text itself; otherwise it receives a file name
 * under filesDir, which it shares through a FileProvider URI.
 */
package com.braretix.coachsante.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Parcelable
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.ai.DataExports
import com.braretix.coachsante.ai.Exports
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.orbe.OrbeChip
import com.braretix.coachsante.ui.orbe.OrbeSheet
import com.braretix.coachsante.ui.theme.Lucide
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Construction du bilan et remise à son destinataire — d'un doigt. L'export est
 * calculé ici, sur le téléphone : rien n'est envoyé tant que l'utilisateur ne le
 * partage pas.
 */
@Composable
fun ExportSheet(container: AppContainer, start: DataExports.Audience, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    var audience by remember { mutableStateOf(start) }
    // The default period depends only on the starting audience: DOCTOR opens at 90 days and COACH
    // at 30. Switching audience later leaves days unchanged.
    var days by remember { mutableStateOf(if (start == DataExports.Audience.DOCTOR) 90 else 30) }
    var format by remember { mutableStateOf(DataExports.Format.PDF) }
    // While true, it disables the button and relabels it, so a second tap cannot start another
    // export while one is running.
    var busy by remember { mutableStateOf(false) }

    OrbeSheet(
        onDismiss = onDismiss,
        title = "Exporter un bilan",
        subtitle = "Calculé sur ton téléphone à partir de tes mesures et de ton journal. " +
            "Rien n'est envoyé tant que tu ne le partages pas.",
        cta = if (busy) "Préparation…" else "Exporter",
        ctaEnabled = !busy,
        onCta = {
            busy = true
            container.scope.launch {
                // Collection and writing share one runCatching, so an exception from either
                // becomes a failure Result that ends up in the toast.
                val result = runCatching {
                    val data = DataExports.collect(container, days)
                    // Only the write runs on IO; collect runs on container.scope's own dispatcher.
                    // audience and format are read from state at the moment this line runs.
                    withContext(Dispatchers.IO) { DataExports.write(ctx, audience, format, data) }
                }
                // Returns to the main thread before changing Compose state, showing a Toast or
                // starting activities.
                withContext(Dispatchers.Main) {
                    busy = false
                    // The sheet closes only on success. On failure it stays open with busy reset,
                    // so the user can try again.
                    result.onSuccess { file -> deliver(ctx, audience, format, file); onDismiss() }
                        .onFailure {
                            Toast.makeText(ctx, "Export impossible : ${it.message}", Toast.LENGTH_LONG).show()
                        }
                }
            }
        },
    ) {
        Text("Pour qui", style = OType.sectionSmall)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            OrbeChip("Médecin", selected = audience == DataExports.Audience.DOCTOR,
                onClick = { audience = DataExports.Audience.DOCTOR }, icon = Lucide.stethoscope)
            OrbeChip("Coach sportif", selected = audience == DataExports.Audience.COACH,
                onClick = { audience = DataExports.Audience.COACH }, icon = Lucide.dumbbell)
        }
        Text(
            text = if (audience == DataExports.Audience.DOCTOR)
                "Sommeil, FC au repos et VFC, SpO2, respiration, température, activité, poids, " +
                    "périodes malade ou blessé, habitudes du journal, traitements, prises de sang. " +
                    "Des faits mesurés, sans diagnostic."
            else
                "Résumé, semaine par semaine, puis chaque séance : type, durée, FC, zones, et en " +
                    "musculation chaque série (répétitions, charge, RIR), avec ta récupération.",
            style = OType.small.copy(color = O.text2),
        )

        Text("Période", style = OType.sectionSmall, modifier = Modifier.padding(top = 6.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Each pair maps a day count to its label, and a chip is selected when days equals
            // that count. Since days starts at 30 or 90 and only these chips change it, exactly
            // one chip is always selected.
            listOf(30 to "30 jours", 90 to "3 mois", 365 to "1 an").forEach { (d, label) ->
                OrbeChip(label, selected = days == d, onClick = { days = d })
            }
        }

        Text("Format", style = OType.sectionSmall, modifier = Modifier.padding(top = 6.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            OrbeChip("PDF", selected = format == DataExports.Format.PDF,
                onClick = { format = DataExports.Format.PDF }, icon = Lucide.fileText)
            OrbeChip("CSV", selected = format == DataExports.Format.CSV,
                onClick = { format = DataExports.Format.CSV }, icon = Lucide.table)
            OrbeChip("Texte", selected = format == DataExports.Format
                .TEXT, onClick = { format = DataExports.Format.TEXT }, icon = Lucide.messageCircle)
        }
        // The CSV hint depends on the audience as well as the format, because the two audiences
        // get differently shaped tables.
        Text(
            text = when (format) {
                DataExports.Format.PDF -> "Un document mis en page, à imprimer ou à envoyer."
                DataExports.Format.CSV ->
                    if (audience == DataExports.Audience.DOCTOR)
                        "Un tableau, une ligne par jour, à ouvrir dans Excel."
                    else
                        "Un tableau de toutes les séances et de chaque série, à ouvrir dans Excel."
                DataExports.Format.TEXT ->
                    "Le bilan en texte, à coller dans WhatsApp, un e-mail ou un SMS (il est aussi copié)."
            },
            style = OType.small.copy(color = O.text3),
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/** Montre le bilan à son destinataire : partage, aperçu ou copie. */
private fun deliver(ctx: Context, audience: DataExports.Audience, format: DataExports.Format, result: String) {
    // For TEXT, result is the report body itself, not a file name.
    if (format == DataExports.Format.TEXT) {
        // If the clipboard service is unavailable, the safe call skips the copy, and the text is
        // still offered through the share chooser.
        ctx.getSystemService(ClipboardManager::class.java)
            ?.setPrimaryClip(ClipData.newPlainText("Bilan", result))
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, result)
            .putExtra(
                Intent.EXTRA_SUBJECT,
                if (audience == DataExports.Audience.DOCTOR) "Mon bilan de santé" else "Mon bilan sportif",
            )
        // runCatching silently drops a failure to start the chooser. FLAG_ACTIVITY_NEW_TASK allows
        // the start from a context that is not an Activity.
        runCatching {
            ctx.startActivity(
                Intent.createChooser(send, "Envoyer le bilan").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
        return
    }

    // For the file formats, result is a name relative to filesDir, where DataExports.write put the
    // file.
    val file = File(ctx.filesDir, result)
    // The authority is packageName plus ".files", so it must match a FileProvider declared with a
    // path that covers filesDir.
    val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".files", file)
    // The MIME type comes from the file extension and is used for both the view and send intents.
    val mime = Exports.mime(file.extension)
    // Both intents grant read access to the content URI, so the receiving app can open the file
    // without storage permission.
    val view = Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    val send = Intent(Intent.ACTION_SEND).setType(mime)
        .putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // Aperçu dans l'application d'affichage, partage à côté.
    runCatching {
        // The chooser lists share targets for send and adds view as an extra first entry, so the
        // same sheet offers both preview and sharing, titled with the file name.
        ctx.startActivity(
            Intent.createChooser(send, file.name)
                .putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf<Parcelable>(view))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}
